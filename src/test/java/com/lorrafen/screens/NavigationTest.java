package com.lorrafen.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.lorrafen.aiyuntui.ConfActivity;
import com.lorrafen.aiyuntui.HomeActivity;
import com.lorrafen.aiyuntui.ListActivity;
import com.lorrafen.aiyuntui.LoginActivity;
import com.lorrafen.aiyuntui.PenaltyActivity;
import com.lorrafen.aiyuntui.PswdActivity;
import com.lorrafen.aiyuntui.R;
import com.lorrafen.aiyuntui.RechargeActivity;
import com.lorrafen.aiyuntui.RegiActivity;
import com.lorrafen.aiyuntui.TaskActivity;
import com.lorrafen.aiyuntui.TaskpayActivity;
import com.lorrafen.aiyuntui.UserActivity;
import com.lorrafen.host.ShadowSdkSandboxActivityAuthority;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class NavigationTest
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
	
	@Test
	public void startsOnLoginScreenWithoutHeader()
	{
		assertTrue(app.screen() instanceof LoginActivity);
		assertEquals(View.GONE, app.main.findViewById(R.id.headlayout).getVisibility());
	}
	
	@Test
	public void fiveNewScreensOpenWithTheirLayouts()
	{
		UserActivity user = (UserActivity)app.show("android.intent.action.USER_BROADCAST");
		assertEquals(AppRun.text(R.string.title_activity_user), app.title());
		assertEquals(View.VISIBLE, app.main.findViewById(R.id.headlayout).getVisibility());
		assertNotNull(user.findViewById(R.id.txtusepoint));
		
		// the user centre's rows open the record screens
		user.findViewById(R.id.layrecharge).performClick();
		app.pump();
		assertTrue(app.screen() instanceof RechargeActivity);
		app.back();
		assertTrue(app.screen() instanceof UserActivity);
		app.screen().findViewById(R.id.laytaskpay).performClick();
		app.pump();
		TaskpayActivity pay = (TaskpayActivity)app.screen();
		assertEquals(AppRun.text(R.string.title_activity_taskpay), app.title());
		assertTrue(((EditText)pay.findViewById(R.id.paybegdate)).getText().toString().endsWith(" 00:00:00"));
		assertTrue(((EditText)pay.findViewById(R.id.payenddate)).getText().toString().endsWith(" 23:59:59"));
		assertNotNull(pay.findViewById(R.id.paylistview));
		app.back();
		app.screen().findViewById(R.id.laypenalty).performClick();
		app.pump();
		PenaltyActivity pena = (PenaltyActivity)app.screen();
		assertEquals(AppRun.text(R.string.title_activity_penalty), app.title());
		assertNotNull(pena.findViewById(R.id.penalistview));
		
		PswdActivity pswd = (PswdActivity)app.show("android.intent.action.PSWD_BROADCAST");
		assertEquals(AppRun.text(R.string.title_activity_pswd), app.title());
		assertNotNull(pswd.findViewById(R.id.chkpswd));
		
		ListActivity list = (ListActivity)app.show("android.intent.action.LIST_BROADCAST");
		assertEquals(AppRun.text(R.string.title_activity_list), app.title());
		assertEquals(View.VISIBLE, list.findViewById(R.id.votewaittips).getVisibility());
		assertNotNull(list.findViewById(R.id.votelistview));
	}
	
	@Test
	public void backKeyAndLeftButtonFollowMainTables()
	{
		app.show("android.intent.action.REGI_BROADCAST");
		app.back();
		assertTrue(app.screen() instanceof LoginActivity);
		
		app.show("android.intent.action.PAY_BROADCAST");
		app.back();
		assertTrue(app.screen() instanceof UserActivity);
		app.back();
		assertTrue(app.screen() instanceof HomeActivity);
		
		app.show("android.intent.action.PENA_BROADCAST");
		app.clickLeft();
		assertTrue(app.screen() instanceof UserActivity);
		app.clickLeft();
		assertTrue(app.screen() instanceof HomeActivity);
		
		app.show("android.intent.action.LIST_BROADCAST");
		app.back();
		assertTrue(app.screen() instanceof TaskActivity);
		app.show("android.intent.action.LIST_BROADCAST");
		app.clickLeft();
		assertTrue(app.screen() instanceof TaskActivity);
		
		app.show("android.intent.action.PSWD_BROADCAST");
		app.back();
		assertTrue(app.screen() instanceof HomeActivity);
		app.show("android.intent.action.CONF_BROADCAST");
		assertTrue(app.screen() instanceof ConfActivity);
		app.clickLeft();
		assertTrue(app.screen() instanceof HomeActivity);
		
		app.show("android.intent.action.RESET_BROADCAST");
		app.clickLeft();
		assertTrue(app.screen() instanceof LoginActivity);
		assertTrue(app.show("android.intent.action.REGI_BROADCAST") instanceof RegiActivity);
	}
}
