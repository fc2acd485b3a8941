/*
 * Runs session events on a logged-in app. A second client logs in with the same account, and the
 * app must post notification 1, fall back to the login screen and drop its login. Messages fetched
 * by the service must be stored, and the message screen must filter them by date.
 */
package com.lorrafen.account;

import com.lorrafen.AppRig;

import static com.lorrafen.AppRig.ACCO;
import static com.lorrafen.AppRig.HOME;
import static com.lorrafen.AppRig.LOGIN;
import static com.lorrafen.AppRig.PSWD;
import static com.lorrafen.AppRig.day;
import static com.lorrafen.AppRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorrafen.aiyuntui.MainActivity;
import com.lorrafen.aiyuntui.MainService;
import com.lorrafen.aiyuntui.R;
import com.lorrafen.sock.SockThread;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
	private final AppRig rig = new AppRig();
	
	@After
	public void tearDown()
	{
		rig.close();
	}
	
	@Test
	public void loginElsewhereLogsOutAndPostsNotificationOne() throws Exception
	{
		rig.startServer();
		rig.login();
		// 不让登录页恢复时自动再登录，停在登录页
		MainActivity.mSpConfig.edit().putBoolean("TIPS_CHECKLOGIN", false).commit();
		// A second socket client logs in with the same account and password from the same server,
		// with "other" as its last argument.
		SockThread other = new SockThread();
		other.setImDemain("127.0.0.1", 8100);
		other.userLogin(new Handler(Looper.getMainLooper()), ACCO, PSWD, "other");
		try
		{
			NotificationManager nm = (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			rig.waitFor(() -> shadowOf(nm).getNotification(1) != null, 10000);
			Notification noti = shadowOf(nm).getNotification(1);
			assertEquals(text(R.string.otherlogin_service_main), noti.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			rig.waitFor(() -> rig.screen() == rig.screen(LOGIN), 5000);
			assertEquals(text(R.string.login5_activity_login), AppRig.text(rig.screen(), R.id.lberror));
			assertFalse(sockThread().isLogin());
		}
		finally
		{
			// The second client logs out whether the checks pass or fail.
			other.userLogout();
		}
	}
	
	@Test
	public void systemMessagesAreSavedAndListedByDateRange() throws Exception
	{
		rig.startServer();
		rig.login();
		// sysMessage is called on the service's own client, read by reflection, and both messages
		// of user 1 in the data file must land in the database.
		sockThread().sysMessage();
		rig.waitFor(() -> MainActivity.mDBase.readSysMessage(1, 0, Integer.MAX_VALUE).length() == 2, 10000);
		
		Activity mesg = rig.show("android.intent.action.MESG_BROADCAST", HOME);
		// The screen's default range must take in the message from 1 day ago but not the one from
		// 20 days ago.
		rig.waitFor(() -> AppRig.text(mesg, R.id.sysmesg).contains("新消息"), 5000);
		String strList = AppRig.text(mesg, R.id.sysmesg);
		assertTrue(strList.contains("本周活动"));
		assertFalse(strList.contains("旧消息"));
		
		// A start date 30 days back covers both messages once the header's right button applies
		// it.
		AppRig.type(mesg, R.id.begdate, day(30));
		rig.clickRight();
		strList = AppRig.text(mesg, R.id.sysmesg);
		assertTrue(strList.contains("新消息") && strList.contains("旧消息"));
	}
	
	private SockThread sockThread() throws Exception
	{
		Field field = MainService.class.getDeclaredField("sockThread");
		field.setAccessible(true);
		return (SockThread)field.get(rig.host.getService());
	}
}
