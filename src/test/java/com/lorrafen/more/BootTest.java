/*
 * Checks that a saved login takes the app straight to the home screen on restart, and that a
 * boot-completed broadcast starts the service and logs in only while TIPS_CHECKAUTO is true.
 * closeApp tears down the activity and the service between phases. sockThread reads MainService's
 * private socket client by reflection, so the test can poll its login state.
 */
package com.lorrafen.more;

import com.lorrafen.AppRig;

import static com.lorrafen.AppRig.HOME;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import com.lorrafen.aiyuntui.MainActivity;
import com.lorrafen.aiyuntui.MainService;
import com.lorrafen.sock.SockThread;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest
{
	private final AppRig rig = new AppRig();
	
	@After
	public void tearDown()
	{
		rig.close();
	}
	
	/** The app closed and its service stopped, as after leaving it or a restart. */
	private void closeApp()
	{
		// The activity goes through pause, stop and destroy in lifecycle order before the
		// controller is dropped. The pump lets queued work run before the service host is shut
		// down.
		rig.controller.pause().stop().destroy();
		rig.controller = null;
		rig.host.pump();
		rig.host.shutdown();
	}
	
	/** MainService's socket client, null while no service runs. */
	static SockThread sockThread(AppRig rig)
	{
		try
		{
			Field field = MainService.class.getDeclaredField("sockThread");
			field.setAccessible(true);
			// The service is checked first because Field.get on a null instance throws instead of
			// reporting that no service runs.
			return rig.host.getService() == null ? null : (SockThread)field.get(rig.host.getService());
		}
		catch (ReflectiveOperationException e)
		{
			// A missing or unreadable field fails the test instead of passing as a null client.
			throw new AssertionError(e);
		}
	}
	
	@Test
	public void savedLoginLogsInOnStartAndAtBootWithAutoLogin() throws Exception
	{
		rig.startServer();
		rig.login();
		closeApp();
		
		// 记住登录（TIPS_CHECKLOGIN 默认开）：再次启动时登录页自己登录
		rig.startApp();
		rig.waitFor(() -> rig.screen() == rig.screen(HOME), 10000);
		closeApp();
		
		Context app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the boot receiver already sees auto-login off. Two pumps
		// must then still leave no service.
		MainActivity.mSpConfig.edit().putBoolean("TIPS_CHECKAUTO", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		rig.host.pump();
		rig.host.pump();
		assertNull(rig.host.getService());
		
		MainActivity.mSpConfig.edit().putBoolean("TIPS_CHECKAUTO", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// With auto-login on, the same broadcast must bring up a service whose client ends up
		// logged in.
		rig.waitFor(() -> sockThread(rig) != null && sockThread(rig).isLogin(), 10000);
	}
}
