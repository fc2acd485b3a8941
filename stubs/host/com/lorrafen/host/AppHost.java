/*
 * Part of the stand-in device: Robolectric records startService and stopService but runs no
 * service, so this host hands every started intent to one MainService, destroys it on stop, and
 * lets the main looper run while the app's background threads work.
 */
package com.lorrafen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorrafen.aiyuntui.MainService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppHost
{
	private final Application app = RuntimeEnvironment.getApplication();
	private MainService service = null;
	
	/** Runs what is pending: started and stopped services, then the main looper. */
	public void pump()
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if (service == null)
			{
				service = Robolectric.buildService(MainService.class).create().get();
			}
			service.onStartCommand(intent, 0, 1);
		}
		if (shadowOf(app).getNextStoppedService() != null && service != null)
		{
			service.onDestroy();
			service = null;
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/** Pumps until the condition holds or the time is up; tells which. */
	public boolean waitFor(BooleanSupplier condition, long lMillis)
	{
		long lEnd = System.currentTimeMillis() + lMillis;
		while (true)
		{
			pump();
			if (condition.getAsBoolean())
			{
				return true;
			}
			if (System.currentTimeMillis() > lEnd)
			{
				return false;
			}
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
	}
	
	/** Destroys the service, which logs its socket out, so no thread outlives the test. */
	public void shutdown()
	{
		if (service != null)
		{
			service.onDestroy();
			service = null;
		}
	}
	
	public MainService getService()
	{
		return service;
	}
}
