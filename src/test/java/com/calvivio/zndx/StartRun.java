package com.calvivio.zndx;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvivio.zndx.data.ThreadList;
import com.calvivio.zndx.transaction.ZndxMessageService;

/**
 * The start command (mvn -B -q test -Dtest=StartRun): launches the app from its launcher activity,
 * lets it route on, prints the activity showing and its texts, and writes target/start.png.
 * Not a test by name, so a plain mvn test leaves it out; the tests use its launch().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

	/** Names of the activities the last launch() went through. */
	public static List<String> route = new ArrayList<String>();

	@Test
	public void run() throws Exception {
		Activity shown = launch();
		System.out.println("Activity: " + shown.getClass().getName() + " (route " + route + ")");
		for (String text : texts(shown.getWindow().getDecorView(), new ArrayList<String>())) {
			System.out.println("  " + text);
		}
		View decor = shown.getWindow().getDecorView();
		// The decor must already be laid out: a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality of 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/** Starts the launcher activity as the phone's launcher would and follows it until one stays. */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Cleared on every launch, so route only ever holds the last launch's hops.
		route.clear();
		return follow(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
	}

	/** While the activity has finished for another, that one is started in its place. */
	public static Activity follow(Activity activity) throws Exception {
		// Start polls for the lists the service loads on its worker thread
		for (int i = 0; i < 500 && !activity.isFinishing() && !ThreadList.IsReadFinsh; i++) {
			settle();
			Thread.sleep(10);
		}
		// This settle runs even when the loop stopped at its cap of 500 rounds (about 5 s of
		// sleeps), so a finish posted in the last round is still seen.
		settle();
		Intent next;
		// Only a finishing activity that started another is followed; one that finished without
		// starting anything is returned as it is.
		if (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
			return follow(start(next));
		}
		return activity;
	}

	public static Activity start(Intent intent) throws Exception {
		// The intent must name its component; an implicit one has none and fails here.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		route.add(type.getSimpleName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** The app's service: created on its first start, it takes every later one, as on a phone. */
	static ServiceController<ZndxMessageService> running;

	/** Waits for the threads of that class's own Thread subclasses (its new Thread() { ... }). */
	public static void join(Class<?> owner) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only threads whose class is nested in owner, by the "$" in its name, are waited for.
			// join has no timeout, so one that never ends blocks the run.
			if (t.getClass().getName().startsWith(owner.getName() + "$")) {
				t.join();
			}
		}
	}

	/** Runs the services the app started, then the main looper's due work. */
	public static void settle() {
		Application app = RuntimeEnvironment.getApplication();
		Intent service;
		// Every queued service start is taken off the queue; only ZndxMessageService is run, and
		// the others are dropped.
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			if (service.getComponent().getClassName().equals(ZndxMessageService.class.getName())) {
				if (running == null)
					running = Robolectric.buildService(ZndxMessageService.class, service).create();
				// Every start uses flags 0 and start id 1.
				running.withIntent(service).startCommand(0, 1);
			}
		}
		// Moves the main looper's clock 100 ms on, so delayed posts due in that window run too.
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
	}

	/** Texts of the text views that are on screen. */
	private static List<String> texts(View view, List<String> out) {
		// A view that is hidden or fully clipped is skipped along with its whole subtree.
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
			return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString().replace('\n', ' '));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		}
		return out;
	}
}
