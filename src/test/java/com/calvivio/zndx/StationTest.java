/*
 * Exercises the favourites screen MessageStationActivity and its full-message view.
 * saveFromConversation builds the common start: one contact and SMS, the activated main screen, a
 * long-press save in the conversation, and the favourites screen opened from the main screen's
 * button. Helpers read the left column as "name count" strings and the list as "name|text" rows.
 * menu, newStation and ok drive the screen's menu and dialogs, and ok idles the main looper so
 * queued updates land before the asserts. The private-messages test seeds MyDbAdapter directly and
 * passes the RegisterView password screen.
 */
package com.calvivio.zndx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivio.zndx.data.MyDbAdapter;
import com.calvivio.zndx.data.MyDbFactory;

/** 收藏: 会话里长按收藏, 收藏夹的新建、移动、删除, 全文. */
@RunWith(RobolectricTestRunner.class)
public class StationTest {

	/** 张三的会话里长按那条短信选"收藏", 再从主界面打开收藏. */
	private MessageStationActivity saveFromConversation() throws Exception {
		TestCrashApplication.addContact("张三", "13800138000");
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, "13800138000", "周六十点东门见", System.currentTimeMillis());
		ZndxGroups main = ContactsTest.activated();
		ListView threads = (ListView) main.findViewById(R.id.lstThread);
		threads.performItemClick(threads.getAdapter().getView(0, null, threads), 0, 0);
		// Robolectric only records the conversation intent, so the conversation activity is built
		// from it by hand.
		ZndxMessages chat = Robolectric.buildActivity(ZndxMessages.class, shadowOf(main).getNextStartedActivity()).setup().get();
		MessageView mv = (MessageView) chat.findViewById(R.id.messageView);
		mv.showLongMenu(mv.textViews.get(0));
		// Item 2 of the long-press menu on the first message is the save entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		main.findViewById(R.id.btnMessageStation).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(MessageStationActivity.class, open).setup().get();
	}

	@Test
	public void savedMessageIsUnderAllAndTheStationItIsMovedToAndOpensInFull() throws Exception {
		MessageStationActivity st = saveFromConversation();
		// A fresh screen lists "全部收藏" with count 1 and the private entry with an empty count,
		// which leaves the trailing space.
		assertEquals(list("全部收藏 1", "私密信息 "), left(st));
		assertEquals(list("张三|周六十点东门见"), rows(st));

		newStation(st, "约会");
		// A new station is placed before the private entry and becomes the selected one, as the
		// title shows.
		assertEquals(list("全部收藏 1", "约会 0", "私密信息 "), left(st));
		assertEquals("约会", text(st, R.id.txtCollTitle));

		station(st, 0).performClick();
		st.findViewById(R.id.MutiMode).performClick();
		((ListView) st.findViewById(R.id.CollList)).performItemClick(null, 0, 0);
		assertEquals("已选1条", text(st, R.id.messageCount));
		st.findViewById(R.id.StationChan).performClick();
		// In the move dialog, item 1 is the new station. The count moves to it while "全部收藏" keeps
		// 1, and the multi-select bar hides.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(list("全部收藏 1", "约会 1", "私密信息 "), left(st));
		assertEquals(View.GONE, st.findViewById(R.id.Layout_Bu).getVisibility());

		station(st, 1).performClick();
		assertEquals(list("张三|周六十点东门见"), rows(st));
		((ListView) st.findViewById(R.id.CollList)).performItemClick(null, 0, 0);
		Intent full = shadowOf(st).getNextStartedActivity();
		MessageStationFullActivity f = Robolectric.buildActivity(MessageStationFullActivity.class, full).setup().get();
		assertEquals("张三", text(f, R.id.ContentName));
		assertEquals("周六十点东门见", ((TextView) ((ViewGroup) f.findViewById(R.id.MessageInfo)).getChildAt(0)).getText().toString());
		f.findViewById(R.id.clickNewStation).performClick();
		// The full view's button passes the text on with the "[zndx.copy]" prefix.
		assertEquals("[zndx.copy]周六十点东门见", shadowOf(f).getNextStartedActivity().getStringExtra("txtMessage"));
	}

	/** 全文里的语音: 停了再放, 旧的播放器放掉; 关掉全文, 正在放的也放掉. */
	@Test
	public void fullViewFreesItsAudioPlayersOnReplayAndWhenClosed() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File amr = new File(app.getFilesDir(), "a.amr");
		amr.createNewFile();
		// MessageView.ctt is a static context that the voice view reads, so it is set before any
		// view is built.
		MessageView.ctt = app;
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every data source reports a 5000 ms duration, so even the empty .amr file can be
				// prepared and started.
				return new ShadowMediaPlayer.MediaInfo(5000, 0);
			}
		});
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Each MediaPlayer created is recorded in order, so the first and second players can be
		// checked separately.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		Intent intent = new Intent(app, MessageStationFullActivity.class).putExtra("ContentName", "张三")
				.putExtra("Message", "audio:local://" + amr.getPath() + "[tymx.zndx]");
		ActivityController<MessageStationFullActivity> full = Robolectric.buildActivity(MessageStationFullActivity.class, intent).setup();
		View play = ((ViewGroup) full.get().findViewById(R.id.MessageInfo)).getChildAt(0);
		play.performClick();
		play.performClick();
		play.performClick();
		// Three clicks play, stop, then play again. This makes two players: the first is released
		// when replay starts, and the second is playing.
		assertEquals(2, players.size());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
		full.pause().stop().destroy();
		// Destroying the full view must release the player that is still playing.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
	}

	@Test
	public void deletingAStationRemovesItButKeepsItsMessagesUnderAll() throws Exception {
		MessageStationActivity st = saveFromConversation();
		newStation(st, "约会");
		// 全部收藏不能删
		station(st, 0).performClick();
		// Menu item 2 is delete; on "全部收藏" it does nothing and no dialog needs answering.
		menu(st, 2);
		assertEquals(list("全部收藏 1", "约会 0", "私密信息 "), left(st));

		station(st, 1).performClick();
		menu(st, 2);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(list("全部收藏 1", "私密信息 "), left(st));
		// After the selected station is deleted, selection falls back to "全部收藏", which still holds
		// the one saved message.
		assertEquals("全部收藏", text(st, R.id.txtCollTitle));
		assertEquals(1, rows(st).size());
	}

	@Test
	public void privateConversationsShowOnlyAfterThePasswordAndAreChosenAndDeletedThere() throws Exception {
		MessageStationActivity st = Robolectric.setupActivity(MessageStationActivity.class);
		MyDbAdapter db = MyDbFactory.getDBAdapter(st);
		db.InsertIntoPassword("1234");
		// With no user station, left index 1 is the private entry, and opening it first starts the
		// password activity.
		db.InsertTextMessage2Sm(db.checkSThread("13900139000", st), st, "13900139000", "私密的话", 0, 0, 2, System.currentTimeMillis());
		station(st, 1).performClick();
		Intent ask = shadowOf(st).getNextStartedActivity();
		// A cancelled password result must leave the selection on "全部收藏".
		shadowOf(st).receiveResult(ask, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("全部收藏", text(st, R.id.txtCollTitle));
		RegisterView reg = Robolectric.buildActivity(RegisterView.class, ask).setup().get();
		// RegisterView is built from the same intent, and keys 1, 2, 3, 4 plus confirm match the
		// stored password. Its result intent is then handed back as RESULT_OK.
		for (int key : new int[] { R.id.one_1, R.id.two_1, R.id.three_1, R.id.four_1, R.id.makesure_2 }) {
			reg.findViewById(key).performClick();
		}
		shadowOf(st).receiveResult(ask, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("私密信息", text(st, R.id.txtCollTitle));
		ListView l = (ListView) st.findViewById(R.id.CollList);
		View row = l.getAdapter().getView(0, null, l);
		// The private row shows the raw number, because no contact exists for it.
		assertEquals("13900139000", text(row, R.id.t_names));
		assertEquals("私密的话", text(row, R.id.t_texts));
		// 长按只出菜单
		assertTrue(row.performLongClick());
		// A plain click opens the conversation.
		row.performClick();
		assertEquals(ZndxMessages.class.getName(), shadowOf(st).getNextStartedActivity().getComponent().getClassName());

		st.findViewById(R.id.MutiMode).performClick();
		l.getAdapter().getView(0, null, l).performClick();
		assertEquals("已选1条", text(st, R.id.messageCount));
		// The only row being chosen also ticks choose-all.
		assertTrue(((CheckBox) st.findViewById(R.id.cbxChooseAll)).isChecked());
		st.findViewById(R.id.btnChooseDelete).performClick();
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, l.getAdapter().getCount());
		// Confirming the delete empties both the list and the private-message table.
		assertEquals(0, db.selectS_Messages().size());
	}

	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the button click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void newStation(MessageStationActivity st, String name) {
		menu(st, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.EditStation)).setText(name);
		ok(d);
	}

	/**
	 * CollMenu opens the screen's menu dialog; item 0 is new station and item 2 is delete.
	 */
	private static void menu(MessageStationActivity st, int item) {
		st.findViewById(R.id.CollMenu).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static View station(MessageStationActivity st, int i) {
		// Children of stationLeft are the left-column entries in shown order.
		return ((LinearLayout) st.findViewById(R.id.stationLeft)).getChildAt(i);
	}

	private static List<String> left(MessageStationActivity st) {
		List<String> names = new ArrayList<String>();
		LinearLayout left = (LinearLayout) st.findViewById(R.id.stationLeft);
		for (int i = 0; i < left.getChildCount(); i++) {
			names.add(text(left.getChildAt(i), R.id.station_select) + " " + text(left.getChildAt(i), R.id.station_count));
		}
		return names;
	}

	private static List<String> rows(MessageStationActivity st) {
		ListView l = (ListView) st.findViewById(R.id.CollList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View row = l.getAdapter().getView(i, null, l);
			rows.add(text(row, R.id.ContentName) + "|" + text(row, R.id.MessageInfo));
		}
		return rows;
	}

	private static String text(Object v, int id) {
		// Accepts a row view or an activity; for an activity, the search starts at its window's
		// decor view.
		View root = v instanceof View ? (View) v : ((Activity) v).getWindow().getDecorView();
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static List<String> list(String... s) {
		return java.util.Arrays.asList(s);
	}
}
