/*
 * Drives the slide-out menu from the header's left button and from a rightward swipe, and checks
 * where each entry leads. pick asserts that the popup is showing with seven entries, clicks one
 * and expects the popup to close. flingRight feeds a down, move and up sequence to the current
 * activity. The test confirms that the task screen ignores the swipe, visits the other screens
 * through the menu, and ends with the last entry, which finishes the activity and stops the
 * service.
 */
package com.lorrafen.more;

import com.lorrafen.AppRig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lorrafen.aiyuntui.ConfActivity;
import com.lorrafen.aiyuntui.HomeActivity;
import com.lorrafen.aiyuntui.MesgActivity;
import com.lorrafen.aiyuntui.PswdActivity;
import com.lorrafen.aiyuntui.R;
import com.lorrafen.aiyuntui.TaskActivity;
import com.lorrafen.aiyuntui.UserActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	private final AppRig rig = new AppRig();
	
	@After
	public void tearDown()
	{
		rig.close();
	}
	
	private PopupWindow menu()
	{
		// Returns the popup Robolectric recorded last for the application, so it always refers to
		// the most recently opened menu.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}
	
	/** Picks an entry of the shown menu. */
	private void pick(int nPosition)
	{
		assertTrue(menu().isShowing());
		ListView list = (ListView)menu().getContentView().findViewById(R.id.menulistview);
		assertEquals(7, list.getAdapter().getCount());
		// The position is passed as both position and row id, with no view.
		list.performItemClick(null, nPosition, nPosition);
		rig.host.pump();
		assertFalse(menu().isShowing());
	}
	
	/** A finger moved 200 pixels to the right across the screen. */
	private void flingRight()
	{
		long lNow = SystemClock.uptimeMillis();
		// All three events share one down time. x moves 40, 140, 240 at a fixed y of 300, which is
		// 200 pixels over 40 ms.
		rig.controller.get().dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 40, 300, 0));
		rig.controller.get().dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 20, MotionEvent.ACTION_MOVE, 140, 300, 0));
		rig.controller.get().dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 40, MotionEvent.ACTION_UP, 240, 300, 0));
		rig.host.pump();
	}
	
	@Test
	public void menuFromLeftButtonOrFlingSwitchesScreensAndExits() throws Exception
	{
		rig.startServer();
		rig.login();
		rig.controller.get().findViewById(R.id.btnheadleft).performClick();
		pick(1);
		assertTrue(rig.screen() instanceof TaskActivity);
		// 任务页上右划不出菜单
		flingRight();
		assertFalse(menu().isShowing());
		
		// On the task screen the left button returns to home instead of opening the menu.
		rig.controller.get().findViewById(R.id.btnheadleft).performClick();
		assertTrue(rig.screen() instanceof HomeActivity);
		Class<?>[] screens = {UserActivity.class, MesgActivity.class, ConfActivity.class, PswdActivity.class, HomeActivity.class};
		for (int i = 0; i < screens.length; i++)
		{
			flingRight();
			// (i + 2) % 6 gives positions 2, 3, 4 and 5, then 0 when i is 4, so the last round
			// picks the first entry and lands on HomeActivity.
			pick((i + 2) % 6);
			assertEquals(screens[i], rig.screen().getClass());
		}
		
		rig.controller.get().findViewById(R.id.btnheadleft).performClick();
		// Position 6 is the last of the seven entries. Picking it finishes the activity and leaves
		// no service running.
		pick(6);
		assertTrue(rig.controller.get().isFinishing());
		assertNull(rig.host.getService());
	}
}
