/*
 * Checks screen switching inside MainActivity. Each screen is reached through rig.show with its
 * broadcast action, and back or the header's left button must lead to a fixed parent screen. The
 * first test covers the login screen with its header hidden. The second opens the user, record,
 * password and list screens and checks their titles and key views. The third walks back and left
 * from each screen to its parent.
 */
package com.lorrafen.screens;

import com.lorrafen.AppRig;

import static com.lorrafen.AppRig.LOGIN;
import static com.lorrafen.AppRig.text;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest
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
	
	@Test
	public void startsOnLoginScreenWithoutHeader()
	{
		assertTrue(rig.screen() instanceof LoginActivity);
		// The login screen hides the shared header, which the other screens show.
		assertEquals(View.GONE, rig.controller.get().findViewById(R.id.headlayout).getVisibility());
	}
	
	@Test
	public void fiveNewScreensOpenWithTheirLayouts()
	{
		UserActivity user = (UserActivity)rig.show("android.intent.action.USER_BROADCAST", LOGIN);
		assertEquals(text(R.string.title_activity_user), rig.title());
		assertEquals(View.VISIBLE, rig.controller.get().findViewById(R.id.headlayout).getVisibility());
		assertNotNull(user.findViewById(R.id.txtusepoint));
		
		// the user centre's rows open the record screens
		user.findViewById(R.id.layrecharge).performClick();
		rig.pump();
		assertTrue(rig.screen() instanceof RechargeActivity);
		// Back from the recharge records returns to the user centre, where the next row is
		// clicked.
		rig.back();
		assertTrue(rig.screen() instanceof UserActivity);
		rig.screen().findViewById(R.id.laytaskpay).performClick();
		rig.pump();
		TaskpayActivity pay = (TaskpayActivity)rig.screen();
		assertEquals(text(R.string.title_activity_taskpay), rig.title());
		// The date range covers whole days: it begins at 00:00:00 and ends at 23:59:59.
		assertTrue(((EditText)pay.findViewById(R.id.paybegdate)).getText().toString().endsWith(" 00:00:00"));
		assertTrue(((EditText)pay.findViewById(R.id.payenddate)).getText().toString().endsWith(" 23:59:59"));
		assertNotNull(pay.findViewById(R.id.paylistview));
		rig.back();
		rig.screen().findViewById(R.id.laypenalty).performClick();
		rig.pump();
		PenaltyActivity pena = (PenaltyActivity)rig.screen();
		assertEquals(text(R.string.title_activity_penalty), rig.title());
		assertNotNull(pena.findViewById(R.id.penalistview));
		
		PswdActivity pswd = (PswdActivity)rig.show("android.intent.action.PSWD_BROADCAST", LOGIN);
		assertEquals(text(R.string.title_activity_pswd), rig.title());
		assertNotNull(pswd.findViewById(R.id.chkpswd));
		
		ListActivity list = (ListActivity)rig.show("android.intent.action.LIST_BROADCAST", LOGIN);
		assertEquals(text(R.string.title_activity_list), rig.title());
		// The list screen starts with its waiting tip visible.
		assertEquals(View.VISIBLE, list.findViewById(R.id.votewaittips).getVisibility());
		assertNotNull(list.findViewById(R.id.votelistview));
	}
	
	@Test
	public void backKeyAndLeftButtonFollowMainTables()
	{
		rig.show("android.intent.action.REGI_BROADCAST", LOGIN);
		rig.back();
		assertTrue(rig.screen() instanceof LoginActivity);
		
		// The pay records screen backs out two levels, first to the user centre and then to home.
		rig.show("android.intent.action.PAY_BROADCAST", LOGIN);
		rig.back();
		assertTrue(rig.screen() instanceof UserActivity);
		rig.back();
		assertTrue(rig.screen() instanceof HomeActivity);
		
		rig.show("android.intent.action.PENA_BROADCAST", LOGIN);
		// On the penalty screen the left button follows the same path as back: user centre, then
		// home.
		rig.clickLeft();
		assertTrue(rig.screen() instanceof UserActivity);
		rig.clickLeft();
		assertTrue(rig.screen() instanceof HomeActivity);
		
		// The list screen's parent is the task screen, for back and the left button alike.
		rig.show("android.intent.action.LIST_BROADCAST", LOGIN);
		rig.back();
		assertTrue(rig.screen() instanceof TaskActivity);
		rig.show("android.intent.action.LIST_BROADCAST", LOGIN);
		rig.clickLeft();
		assertTrue(rig.screen() instanceof TaskActivity);
		
		// The password and settings screens both return straight to home.
		rig.show("android.intent.action.PSWD_BROADCAST", LOGIN);
		rig.back();
		assertTrue(rig.screen() instanceof HomeActivity);
		rig.show("android.intent.action.CONF_BROADCAST", LOGIN);
		assertTrue(rig.screen() instanceof ConfActivity);
		rig.clickLeft();
		assertTrue(rig.screen() instanceof HomeActivity);
		
		// The reset screen returns to login, and the registration screen can still be opened after
		// that.
		rig.show("android.intent.action.RESET_BROADCAST", LOGIN);
		rig.clickLeft();
		assertTrue(rig.screen() instanceof LoginActivity);
		assertTrue(rig.show("android.intent.action.REGI_BROADCAST", LOGIN) instanceof RegiActivity);
	}
}
