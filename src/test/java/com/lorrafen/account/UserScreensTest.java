/*
 * Runs the user centre and its record and password screens after a login. It checks the figures
 * shown, saving a nick, the list of each record screen within and beyond thirty days, and that a
 * password change is refused with a wrong old password.
 */
package com.lorrafen.account;

import com.lorrafen.AppRig;

import static com.lorrafen.AppRig.HOME;
import static com.lorrafen.AppRig.PSWD;
import static com.lorrafen.AppRig.day;
import static com.lorrafen.AppRig.text;
import static com.lorrafen.AppRig.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lorrafen.aiyuntui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UserScreensTest
{
	private static final String USER = "android.intent.action.USER_BROADCAST";
	
	private final AppRig rig = new AppRig();
	
	@After
	public void tearDown()
	{
		rig.close();
	}
	
	@Test
	public void userCentreShowsTheFiguresAndSavesANewNick() throws Exception
	{
		rig.startServer();
		rig.login();
		Activity user = rig.show(USER, HOME);
		rig.waitFor(() -> AppRig.text(user, R.id.txtacco).equals(AppRig.ACCO), 5000);
		assertEquals("小明", AppRig.text(user, R.id.txtnick));
		// usepoint 12345 in the data file is shown divided by 100 with two decimals, and wbprice 5
		// as 0.050 with three.
		assertEquals("123.45", AppRig.text(user, R.id.txtusepoint));
		assertEquals("0.050", AppRig.text(user, R.id.txtwbprice));
		
		user.findViewById(R.id.laynick).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)shadowOf(dialog).getView()).setText("大明");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		rig.waitToast(text(R.string.savesucc_activity_user), 5000);
		assertEquals("大明", AppRig.text(user, R.id.txtnick));
	}
	
	@Test
	public void recordScreensListTheRowsOfTheirRangeAndKeepThirtyDays() throws Exception
	{
		rig.startServer();
		rig.login();
		Activity user = rig.show(USER, HOME);
		// 入口、起始日期、列表、一行中要看的两格及其文字
		int[][] screens = {
			{R.id.layrecharge, R.id.rechbegdate, R.id.rechlistview, R.id.rechpoint, R.id.usepoint},
			{R.id.laytaskpay, R.id.paybegdate, R.id.paylistview, R.id.paytype, R.id.paypoint},
			{R.id.laypenalty, R.id.penabegdate, R.id.penalistview, R.id.penapoint, R.id.penamemo},
		};
		// The expected cells come from the 1-day-old rows. rechpoint 10000 gives 100.00 and
		// usepoint 12345 gives 123.45. Pay type 1 shows its text, and paypoint 250 gives 2.50.
		// penapoint 150 gives 1.50, shown with its memo.
		String[][] cells = {{"100.00", "123.45"}, {text(R.string.paytype1_activity_taskpay), "2.50"}, {"1.50", "评论不符"}};
		for (int i = 0; i < screens.length; i++)
		{
			user.findViewById(screens[i][0]).performClick();
			rig.host.pump();
			Activity screen = rig.screen();
			ListView list = (ListView)screen.findViewById(screens[i][2]);
			String strBegin = AppRig.text(screen, screens[i][1]);
			
			// A start 40 days back is more than thirty days, so the thirty_long toast must appear
			// and the list must stay empty.
			type(screen, screens[i][1], day(40));
			rig.clickRight();
			rig.waitToast(text(R.string.thirty_long), 1000);
			assertEquals(0, list.getAdapter().getCount());
			
			// With the screen's own start date back, only the 1-day-old row is listed. The
			// 20-day-old row falls outside the range.
			type(screen, screens[i][1], strBegin);
			rig.clickRight();
			rig.waitFor(() -> list.getAdapter().getCount() > 0, 5000);
			assertEquals(1, list.getAdapter().getCount());
			View row = list.getAdapter().getView(0, null, list);
			assertEquals(cells[i][0], AppRig.text(row, screens[i][3]));
			assertEquals(cells[i][1], AppRig.text(row, screens[i][4]));
			
			// The header's left button must lead back to the user centre before the next record
			// screen is tried.
			rig.controller.get().findViewById(R.id.btnheadleft).performClick();
			rig.host.pump();
			assertEquals(user, rig.screen());
		}
	}
	
	@Test
	public void passwordChangeWantsTheOldPassword() throws Exception
	{
		rig.startServer();
		rig.login();
		Activity pswd = rig.show("android.intent.action.PSWD_BROADCAST", HOME);
		type(pswd, R.id.oldpswd, "000000");
		type(pswd, R.id.newpswd, "abc123");
		type(pswd, R.id.chkpswd, "abc123");
		rig.clickRight();
		rig.waitToast(text(R.string.fail_activity_pswd), 5000);
		
		type(pswd, R.id.oldpswd, PSWD);
		rig.clickRight();
		rig.waitToast(text(R.string.succ_activity_pswd), 5000);
	}
}
