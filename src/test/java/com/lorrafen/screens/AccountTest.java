/*
 * Checks the input rules of the login, registration, reset and password screens without starting
 * any server. Each case types values, presses a button and compares the toast with the screen's
 * tip string. Buttons must stay enabled after a refused input so the user can try again.
 */
package com.lorrafen.screens;

import com.lorrafen.AppRig;

import static com.lorrafen.AppRig.LOGIN;
import static com.lorrafen.AppRig.text;
import static com.lorrafen.AppRig.toast;
import static com.lorrafen.AppRig.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lorrafen.aiyuntui.R;
import com.lorrafen.aiyuntui.RegiActivity;
import com.lorrafen.aiyuntui.ResetActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest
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
	
	/**
	 * Resetting first keeps a toast from an earlier click from being read. The pump lets the
	 * click's effects run before the toast is returned.
	 */
	private String click(Activity screen, int nId)
	{
		ShadowToast.reset();
		screen.findViewById(nId).performClick();
		rig.pump();
		return toast();
	}
	
	@Test
	public void loginWithAnEmptyFieldShowsItsTip()
	{
		Activity login = rig.screen();
		type(login, R.id.txtaccount, "");
		type(login, R.id.txtpassword, "secret");
		// An empty account is refused even with a password. Next, an 11-digit account with an
		// empty password gives the password tip.
		assertEquals(text(R.string.accounttips_activity_login), click(login, R.id.btnlogin));
		type(login, R.id.txtaccount, "13800000000");
		type(login, R.id.txtpassword, "");
		assertEquals(text(R.string.passwordtips_activity_login), click(login, R.id.btnlogin));
		assertTrue(login.findViewById(R.id.btnlogin).isEnabled());
	}
	
	@Test
	public void registrationWantsElevenDigitsStartingWithOne()
	{
		rig.screen().findViewById(R.id.lbregister).performClick();
		rig.pump();
		RegiActivity regi = (RegiActivity)rig.screen();
		String strTip = text(R.string.regitips1_activity_regi);
		TextView lbTips = (TextView)regi.findViewById(R.id.lbregitips);
		// Each account breaks one rule: ten digits, eleven digits starting with 2, and a letter as
		// the last character.
		for (String strAcco : new String[] {"1380000000", "23800000000", "1380000000a"})
		{
			type(regi, R.id.edtregiacco, strAcco);
			// The account is the assertion message, so a failing case names its input.
			assertEquals(strAcco, strTip, click(regi, R.id.btncode));
			assertEquals(View.VISIBLE, lbTips.getVisibility());
			assertEquals(strTip, lbTips.getText().toString());
			assertTrue(regi.findViewById(R.id.btncode).isEnabled());
			// The register button applies the same check as the code button.
			assertEquals(strAcco, strTip, click(regi, R.id.btnregi));
		}
	}
	
	@Test
	public void resetWithAShortAccountShowsItsTip()
	{
		rig.screen().findViewById(R.id.lbreset).performClick();
		rig.pump();
		Activity reset = rig.screen();
		assertTrue(reset instanceof ResetActivity);
		// Five digits is too short for the reset screen. The tip appears both as a toast and in
		// the tips label.
		type(reset, R.id.edtacco, "12345");
		assertEquals(text(R.string.inacco_activity_reset), click(reset, R.id.btnreset));
		assertEquals(text(R.string.inacco_activity_reset), ((TextView)reset.findViewById(R.id.lbresettips)).getText().toString());
		assertTrue(reset.findViewById(R.id.btnreset).isEnabled());
	}
	
	@Test
	public void passwordScreenChecksEachFieldBeforeSending()
	{
		Activity pswd = rig.show("android.intent.action.PSWD_BROADCAST", LOGIN);
		// Each row holds the old, new and confirm passwords and the expected tip: empty old, empty
		// new, and a confirm that differs from the new one.
		String[][] cases = {
			{"", "new1", "new1", text(R.string.tipsold_activity_pswd)},
			{"old1", "", "", text(R.string.tipsnew_activity_pswd)},
			{"old1", "new1", "new2", text(R.string.tipschk_activity_pswd)},
		};
		for (String[] c : cases)
		{
			type(pswd, R.id.oldpswd, c[0]);
			type(pswd, R.id.newpswd, c[1]);
			type(pswd, R.id.chkpswd, c[2]);
			ShadowToast.reset();
			// The header's right button submits the password screen.
			rig.clickRight();
			assertEquals(c[3], toast());
		}
	}
}
