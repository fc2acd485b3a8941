package com.lorrafen.screens;

import static org.junit.Assert.assertEquals;

import com.lorrafen.aiyuntui.R;
import com.lorrafen.host.ShadowSdkSandboxActivityAuthority;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The header's right button on the new screens reaches MainService's branch for them: with no
 * connection the service answers with its network tip, which it shows only there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class RecordsTest
{
	private AppRun app;
	
	@Before
	public void start()
	{
		app = new AppRun();
	}
	
	@After
	public void stop()
	{
		app.close();
	}
	
	private String right()
	{
		ShadowToast.reset();
		app.clickRight();
		return AppRun.toast();
	}
	
	@Test
	public void taskPayQueryWaitsFiveMinutes()
	{
		app.show("android.intent.action.PAY_BROADCAST");
		assertEquals(AppRun.text(R.string.neterror_tips), right());
		assertEquals(AppRun.text(R.string.query_tips), right());
	}
	
	@Test
	public void userRefreshAsksTheService()
	{
		app.show("android.intent.action.USER_BROADCAST");
		assertEquals(AppRun.text(R.string.neterror_tips), right());
	}
}
