package com.lorrafen.account;

import com.lorrafen.AppRig;

import static com.lorrafen.AppRig.ACCO;
import static com.lorrafen.AppRig.text;
import static com.lorrafen.AppRig.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorrafen.aiyuntui.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest
{
	private static final String NEWACCO = "13900000009";
	
	private final AppRig rig = new AppRig();
	
	@After
	public void tearDown()
	{
		rig.close();
	}
	
	@Test
	public void registrationWithTheSmsCodeReturnsToLoginWithTheAccount() throws Exception
	{
		rig.startServer();
		Activity login = rig.startApp();
		login.findViewById(R.id.lbregister).performClick();
		rig.host.pump();
		Activity regi = rig.screen();
		assertEquals(rig.screen("android.intent.action.REGI_BROADCAST"), regi);
		
		type(regi, R.id.edtregiacco, NEWACCO);
		regi.findViewById(R.id.btncode).performClick();
		rig.waitFor(() -> AppRig.text(regi, R.id.lbregitips).equals(text(R.string.coderet1_activity_regi)), 10000);
		Matcher matcher = Pattern.compile("SMS to " + NEWACCO + ": code (\\d{6})").matcher(rig.baOut.toString("UTF-8"));
		assertTrue(matcher.find());
		String strCode = matcher.group(1);
		
		type(regi, R.id.edtregipswd, "abc123");
		type(regi, R.id.edtreginick, "小新");
		type(regi, R.id.edtregiqq, "10009");
		type(regi, R.id.edtregiweixin, "xiaoxin");
		type(regi, R.id.edtregiboss, ACCO);
		// The wrong code is the real one plus one, wrapped to six digits: 123456 gives 123457, and
		// 999999 gives 000000.
		type(regi, R.id.edtregicode, String.format("%06d", (Integer.parseInt(strCode) + 1) % 1000000));
		regi.findViewById(R.id.btnregi).performClick();
		rig.waitFor(() -> AppRig.text(regi, R.id.lbregitips).equals(text(R.string.regiret3_activity_regi)), 10000);
		assertTrue(rig.screen() == regi);
		
		type(regi, R.id.edtregicode, strCode);
		regi.findViewById(R.id.btnregi).performClick();
		// Registration succeeds only when the login screen is current and shows the new account.
		rig.waitFor(() -> rig.screen() == login && AppRig.text(login, R.id.txtaccount).equals(NEWACCO), 10000);
		assertEquals("abc123", AppRig.text(login, R.id.txtpassword));
	}
	
	@Test
	public void resetShowsTheMaskedMobile() throws Exception
	{
		rig.startServer();
		rig.startApp().findViewById(R.id.lbreset).performClick();
		rig.host.pump();
		Activity reset = rig.screen();
		assertEquals(rig.screen("android.intent.action.RESET_BROADCAST"), reset);
		type(reset, R.id.edtacco, ACCO);
		reset.findViewById(R.id.btnreset).performClick();
		// ACCO 13800000001 keeps its first three and last four digits, which gives 138****0001
		// between the two tip texts.
		String strTips = text(R.string.res1beg_activity_reset) + "138****0001" + text(R.string.res1end_activity_reset);
		rig.waitFor(() -> AppRig.text(reset, R.id.lbresettips).equals(strTips), 10000);
		assertTrue(rig.baOut.toString("UTF-8").contains("SMS to " + ACCO + ": password "));
	}
}
