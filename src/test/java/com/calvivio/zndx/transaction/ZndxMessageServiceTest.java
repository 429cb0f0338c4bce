package com.calvivio.zndx.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.provider.Telephony;

import com.calvivio.zndx.ServiceTransaction;
import com.calvivio.zndx.TestCrashApplication;
import com.calvivio.zndx.data.MessageUtility;
import com.calvivio.zndx.data.ThreadClass;
import com.calvivio.zndx.data.ThreadList;

@RunWith(RobolectricTestRunner.class)
public class ZndxMessageServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the service on the next intent the app started. */
	private void runStartedService() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(ZndxMessageService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(ZndxMessageService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void startLoadsContactsAndThreadsFromThePhone() throws Exception {
		int id = TestCrashApplication.addContact("张三", "13800138000");
		TestCrashApplication.addSms(Telephony.Sms.Inbox.CONTENT_URI, "+8613800138000", "在吗", 1000L);
		ServiceTransaction.startInit(app);
		runStartedService();
		for (int i = 0; i < 100 && !ThreadList.IsReadFinsh; i++) {
			Thread.sleep(50);
		}
		assertTrue(ThreadList.IsReadFinsh);
		assertEquals("张三", MessageUtility.contactsList.getContactByContactId(id).contactName);
		ThreadClass thread = MessageUtility.threadsList.list.get(0);
		assertEquals(String.valueOf(id), thread.contactIds);
		assertEquals("在吗", thread.content);
		assertEquals(1, thread.unreadCount);
	}
}
