package com.calvivio.zndx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.calvivio.zndx.data.MyDbFactory;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrivateAreaTest {
	private static final int[] KEYS = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
			R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine };
	private static final int[] KEYS_1 = { R.id.zero_1, R.id.one_1, R.id.two_1, R.id.three_1,
			R.id.four_1, R.id.five_1, R.id.six_1, R.id.seven_1, R.id.eight_1, R.id.nine_1 };

	@Before
	public void freshDatabase() throws Exception {
		Field db = MyDbFactory.class.getDeclaredField("_db");
		db.setAccessible(true);
		db.set(null, null);
	}

	private static void type(Activity a, int[] keys, String digits, int ok) {
		for (char c : digits.toCharArray()) {
			a.findViewById(keys[c - '0']).performClick();
		}
		a.findViewById(ok).performClick();
	}

	/** Sets the password through IntoPasswordActivity (typed twice), returns what it hands back. */
	private static Intent setPassword(String pw) {
		IntoPasswordActivity into = Robolectric.setupActivity(IntoPasswordActivity.class);
		type(into, KEYS, pw, R.id.makesure_1);
		type(into, KEYS, pw, R.id.makesure_1);
		assertTrue(into.isFinishing());
		return shadowOf(into).getResultIntent();
	}

	private static RegisterView enter(String pw) {
		RegisterView reg = Robolectric.setupActivity(RegisterView.class);
		type(reg, KEYS_1, pw, R.id.makesure_2);
		return reg;
	}

	@Test
	public void passwordSetOnceOpensRegisterViewOnlyWithIt() {
		assertEquals(1234, setPassword("1234").getIntExtra("setkey", -1));

		RegisterView wrong = enter("4321");
		assertFalse(wrong.isFinishing());
		assertEquals("密码错误，请重新输入！", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) wrong.findViewById(R.id.inputpassword)).getText().toString());

		RegisterView right = enter("1234");
		assertTrue(right.isFinishing());
		assertTrue(shadowOf(right).getResultIntent().getBooleanExtra("isin", false));
	}

	@Test
	public void confirmationMismatchStoresNothing() {
		IntoPasswordActivity into = Robolectric.setupActivity(IntoPasswordActivity.class);
		type(into, KEYS, "12", R.id.makesure_1);
		type(into, KEYS, "13", R.id.makesure_1);
		assertFalse(into.isFinishing());
		assertEquals("", MyDbFactory.getDBAdapter(into).getPrivatePassword());
		// 未设置密码时空输入也不能进入
		RegisterView reg = enter("5");
		assertFalse(reg.isFinishing());
	}

	@Test
	public void changedPasswordIsReturnedAndOldOneNoLongerOpens() {
		setPassword("1234");
		IschedanChange change = Robolectric.setupActivity(IschedanChange.class);
		type(change, KEYS, "1111", R.id.makesure_1);
		assertEquals("原始密码输入错误", ShadowToast.getTextOfLatestToast());
		type(change, KEYS, "1234", R.id.makesure_1);
		type(change, KEYS, "5678", R.id.makesure_1);
		type(change, KEYS, "5678", R.id.makesure_1);
		assertTrue(change.isFinishing());
		assertEquals(5678, shadowOf(change).getResultIntent().getIntExtra("setkey", -1));
		assertFalse(enter("1234").isFinishing());
		assertTrue(enter("5678").isFinishing());
	}

	@Test
	public void recoveryAnswerReturnsThePasswordAndAWrongOneDoesNot() {
		setPassword("2468");
		SpinnerActivity sp = Robolectric.setupActivity(SpinnerActivity.class);
		((Spinner) sp.findViewById(R.id.Spinner)).setSelection(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((EditText) sp.findViewById(R.id.answer)).setText("西安");
		sp.findViewById(R.id.findyes).performClick();
		assertTrue(sp.isFinishing());

		FindPassword find = Robolectric.setupActivity(FindPassword.class);
		assertEquals(sp.getResources().getStringArray(R.array.question)[1],
				((android.widget.TextView) find.findViewById(R.id.findword)).getText().toString());
		((EditText) find.findViewById(R.id.myanswer)).setText("北京");
		find.findViewById(R.id.yes).performClick();
		assertFalse(find.isFinishing());
		((EditText) find.findViewById(R.id.myanswer)).setText("西安");
		find.findViewById(R.id.yes).performClick();
		assertTrue(find.isFinishing());
		assertEquals("2468", shadowOf(find).getResultIntent().getStringExtra("isok"));
	}
}
