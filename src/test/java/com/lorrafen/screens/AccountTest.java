package com.lorrafen.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lorrafen.aiyuntui.R;
import com.lorrafen.aiyuntui.RegiActivity;
import com.lorrafen.aiyuntui.ResetActivity;
import com.lorrafen.host.ShadowSdkSandboxActivityAuthority;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class AccountTest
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
	
	private void type(Activity screen, int nId, String strText)
	{
		((TextView)screen.findViewById(nId)).setText(strText);
	}
	
	private String click(Activity screen, int nId)
	{
		ShadowToast.reset();
		screen.findViewById(nId).performClick();
		app.pump();
		return AppRun.toast();
	}
	
	@Test
	public void loginWithAnEmptyFieldShowsItsTip()
	{
		Activity login = app.screen();
		type(login, R.id.txtaccount, "");
		type(login, R.id.txtpassword, "secret");
		assertEquals(AppRun.text(R.string.accounttips_activity_login), click(login, R.id.btnlogin));
		type(login, R.id.txtaccount, "13800000000");
		type(login, R.id.txtpassword, "");
		assertEquals(AppRun.text(R.string.passwordtips_activity_login), click(login, R.id.btnlogin));
		assertTrue(login.findViewById(R.id.btnlogin).isEnabled());
	}
	
	@Test
	public void registrationWantsElevenDigitsStartingWithOne()
	{
		app.screen().findViewById(R.id.lbregister).performClick();
		app.pump();
		RegiActivity regi = (RegiActivity)app.screen();
		String strTip = AppRun.text(R.string.regitips1_activity_regi);
		TextView lbTips = (TextView)regi.findViewById(R.id.lbregitips);
		for (String strAcco : new String[] {"1380000000", "23800000000", "1380000000a"})
		{
			type(regi, R.id.edtregiacco, strAcco);
			assertEquals(strAcco, strTip, click(regi, R.id.btncode));
			assertEquals(View.VISIBLE, lbTips.getVisibility());
			assertEquals(strTip, lbTips.getText().toString());
			assertTrue(regi.findViewById(R.id.btncode).isEnabled());
			assertEquals(strAcco, strTip, click(regi, R.id.btnregi));
		}
	}
	
	@Test
	public void resetWithAShortAccountShowsItsTip()
	{
		app.screen().findViewById(R.id.lbreset).performClick();
		app.pump();
		Activity reset = app.screen();
		assertTrue(reset instanceof ResetActivity);
		type(reset, R.id.edtacco, "12345");
		assertEquals(AppRun.text(R.string.inacco_activity_reset), click(reset, R.id.btnreset));
		assertEquals(AppRun.text(R.string.inacco_activity_reset), ((TextView)reset.findViewById(R.id.lbresettips)).getText().toString());
		assertTrue(reset.findViewById(R.id.btnreset).isEnabled());
	}
	
	@Test
	public void passwordScreenChecksEachFieldBeforeSending()
	{
		Activity pswd = app.show("android.intent.action.PSWD_BROADCAST");
		String[][] cases = {
			{"", "new1", "new1", AppRun.text(R.string.tipsold_activity_pswd)},
			{"old1", "", "", AppRun.text(R.string.tipsnew_activity_pswd)},
			{"old1", "new1", "new2", AppRun.text(R.string.tipschk_activity_pswd)},
		};
		for (String[] c : cases)
		{
			type(pswd, R.id.oldpswd, c[0]);
			type(pswd, R.id.newpswd, c[1]);
			type(pswd, R.id.chkpswd, c[2]);
			ShadowToast.reset();
			app.clickRight();
			assertEquals(c[3], AppRun.toast());
		}
	}
}
