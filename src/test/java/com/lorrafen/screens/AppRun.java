package com.lorrafen.screens;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lorrafen.aiyuntui.MainActivity;
import com.lorrafen.aiyuntui.R;
import com.lorrafen.host.AppHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The app started as Android starts it: MainActivity, its service through the host, the screen it hosts. */
class AppRun
{
	static final String LOGIN = "android.intent.action.LOGIN_BROADCAST";
	
	final AppHost host = new AppHost();
	final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	final MainActivity main = controller.get();
	
	AppRun()
	{
		assertTrue(host.waitFor(() -> screen() != null, 5000));
	}
	
	/** Lets broadcasts, the service and the broadcasts it answers with run. */
	void pump()
	{
		for (int i = 0; i < 3; i++)
		{
			host.pump();
		}
	}
	
	/** The screen MainActivity shows now. */
	Activity screen()
	{
		return main.getLocalActivityManager().getCurrentActivity();
	}
	
	/** Switches the way the screens ask MainActivity to: SOFT_BROADCAST 10002 with a tab name. */
	Activity show(String strTabName)
	{
		Intent it = new Intent("android.intent.action.SOFT_BROADCAST");
		it.putExtra("INTMSG", 10002);
		it.putExtra("TABNAME", strTabName);
		it.putExtra("BCKNAME", LOGIN);
		main.sendBroadcast(it);
		pump();
		return main.getLocalActivityManager().getActivity(strTabName);
	}
	
	/** The back key as the hosted screen gets it. */
	void back()
	{
		long lNow = SystemClock.uptimeMillis();
		screen().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(lNow, lNow, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		pump();
	}
	
	void clickLeft()
	{
		main.findViewById(R.id.btnheadleft).performClick();
		pump();
	}
	
	void clickRight()
	{
		main.findViewById(R.id.btnheadright).performClick();
		pump();
	}
	
	String title()
	{
		return ((TextView)main.findViewById(R.id.txttitle)).getText().toString();
	}
	
	static String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}
	
	static String text(int nId)
	{
		return RuntimeEnvironment.getApplication().getString(nId);
	}
	
	void close()
	{
		controller.pause().stop().destroy();
		pump();
		host.shutdown();
	}
}
