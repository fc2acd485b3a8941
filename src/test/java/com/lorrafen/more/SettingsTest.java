/*
 * Checks that the sound, vibration and recent-days settings change how MainService reacts to
 * server messages. With both switches clicked and the fifth day range chosen, a system message
 * must raise notification 2 while the player stays prepared and nothing vibrates. Tapping that
 * notification must start MainActivity with its id. A second SockThread then logs in to the same
 * account to raise notification 1, which must start the player and vibrate in a set pattern once
 * both switches are clicked again. playerState reads MainService's private player by reflection.
 */
package com.lorrafen.more;

import com.lorrafen.AppRig;

import static com.lorrafen.AppRig.ACCO;
import static com.lorrafen.AppRig.HOME;
import static com.lorrafen.AppRig.PSWD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Spinner;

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
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	private final AppRig rig = new AppRig();
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
	
	@After
	public void tearDown()
	{
		rig.close();
	}
	
	private ShadowMediaPlayer.State playerState() throws Exception
	{
		Field field = MainService.class.getDeclaredField("mPlayer");
		field.setAccessible(true);
		return shadowOf((MediaPlayer)field.get(rig.host.getService())).getState();
	}
	
	private long[] vibration()
	{
		return shadowOf((Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
	}
	
	@Test
	public void soundVibrationAndRecentDaysTakeEffectAndNotificationOpensMain() throws Exception
	{
		// Every data source gets empty media info, so the shadow player can be prepared without
		// real media.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		rig.startServer();
		rig.login();
		Activity conf = rig.show("android.intent.action.CONF_BROADCAST", HOME);
		conf.findViewById(R.id.checkmedia).performClick();
		conf.findViewById(R.id.checkvibrate).performClick();
		((Spinner)conf.findViewById(R.id.lastdate)).setSelection(4);
		rig.host.pump();
		
		// 声音、震动关：系统消息只发通知
		BootTest.sockThread(rig).sysMessage();
		rig.waitFor(() -> shadowOf(nm).getNotification(2) != null, 10000);
		assertEquals(ShadowMediaPlayer.State.PREPARED, playerState());
		assertNull(vibration());
		
		// 点通知：打开主界面
		shadowOf(nm).getNotification(2).contentIntent.send();
		rig.host.pump();
		Intent it = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
		// The default of 0 makes a missing extra fail the comparison with 2.
		assertEquals(2, it.getIntExtra("NOTI_ID", 0));
		
		// 最近 5 天：任务页的默认起始日期是 4 天前
		Activity task = rig.show("android.intent.action.TASK_BROADCAST", HOME);
		// Only the first ten characters, the date, are taken from the helper; the time part must
		// be midnight.
		assertEquals(AppRig.day(4).substring(0, 10) + " 00:00:00", AppRig.text(task, R.id.nowbegdate));
		
		// 声音、震动开：别处登录的通知响铃并震动
		conf = rig.show("android.intent.action.CONF_BROADCAST", HOME);
		conf.findViewById(R.id.checkmedia).performClick();
		conf.findViewById(R.id.checkvibrate).performClick();
		// This separate client on the local port logs in with the same account and password, which
		// must raise notification 1 in the app's service.
		SockThread other = new SockThread();
		other.setImDemain("127.0.0.1", 8100);
		other.userLogin(new Handler(Looper.getMainLooper()), ACCO, PSWD, "other");
		try
		{
			rig.waitFor(() -> shadowOf(nm).getNotification(1) != null, 10000);
			assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
			// Alternating waits and buzzes in milliseconds, as the Vibrator shadow recorded them.
			assertArrayEquals(new long[]{1000, 100, 1000, 500, 1000}, vibration());
		}
		finally
		{
			// Logs the second client out even when an assertion fails, so it does not stay
			// connected after the test.
			other.userLogout();
		}
	}
}
