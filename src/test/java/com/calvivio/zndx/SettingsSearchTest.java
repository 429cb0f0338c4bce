package com.calvivio.zndx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.pm.ActivityInfo;
import android.widget.CheckBox;

import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.transaction.ZndxMessageService;

@RunWith(RobolectricTestRunner.class)
public class SettingsSearchTest {

	@Test
	public void orientationLockFromSettingsLocksTheNextScreen() {
		ActivityController<ZndxSettings> c = Robolectric.buildActivity(ZndxSettings.class).setup();
		boolean before = ((CheckBox) c.get().findViewById(R.id.portCheck)).isChecked();
		c.get().findViewById(R.id.port).performClick();
		assertTrue(((CheckBox) c.get().findViewById(R.id.portCheck)).isChecked() != before);
		c.pause().stop().destroy();
		try {
			assertEquals(!before, MyDbFactory.getDBAdapter(c.get()).queryNotifySetting().orientationLock);
			ZndxAbout main = Robolectric.buildActivity(ZndxAbout.class).setup().get();
			assertEquals(before ? ActivityInfo.SCREEN_ORIENTATION_USER : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
					main.getRequestedOrientation());
		} finally {
			ZndxMessageService.getSetting(c.get()).orientationLock = before;
			MyDbFactory.getDBAdapter(c.get()).updateNotifySetting(ZndxMessageService.getSetting(c.get()), 3);
		}
	}
}
