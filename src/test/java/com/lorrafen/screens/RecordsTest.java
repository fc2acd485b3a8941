package com.lorrafen.screens;

import com.lorrafen.AppRig;

import static com.lorrafen.AppRig.LOGIN;
import static com.lorrafen.AppRig.text;
import static com.lorrafen.AppRig.toast;
import static org.junit.Assert.assertEquals;

import com.lorrafen.aiyuntui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The header's right button on the new screens reaches MainService's branch for them: with no
 * connection the service answers with its network tip, which it shows only there.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest
{
	private final AppRig rig = new AppRig();
	
	@Before
	public void start()
	{
		rig.startApp();
	}
	
	@After
	public void stop()
	{
		rig.close();
	}
	
	private String right()
	{
		ShadowToast.reset();
		rig.clickRight();
		return toast();
	}
	
	@Test
	public void taskPayQueryWaitsFiveMinutes()
	{
		rig.show("android.intent.action.PAY_BROADCAST", LOGIN);
		assertEquals(text(R.string.neterror_tips), right());
		assertEquals(text(R.string.query_tips), right());
	}
	
	@Test
	public void userRefreshAsksTheService()
	{
		rig.show("android.intent.action.USER_BROADCAST", LOGIN);
		assertEquals(text(R.string.neterror_tips), right());
	}
}
