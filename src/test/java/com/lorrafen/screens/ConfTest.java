/*
 * Exercises the settings screen, opened from the login screen through its broadcast, in three
 * parts. Each check box and the day spinner write MainActivity.mSpConfig and are read back when
 * the screen opens again. Weibo desktop addresses convert to mobile form and back, and the copy
 * button fills the clipboard. Malformed or missing addresses give their error toasts. convert runs
 * one address through both directions and the copy.
 */
package com.lorrafen.screens;

import com.lorrafen.AppRig;

import static com.lorrafen.AppRig.LOGIN;
import static com.lorrafen.AppRig.text;
import static com.lorrafen.AppRig.toast;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorrafen.aiyuntui.MainActivity;
import com.lorrafen.aiyuntui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfTest
{
	private final AppRig rig = new AppRig();
	private Activity conf;
	
	@Before
	public void start()
	{
		rig.startApp();
		conf = rig.show("android.intent.action.CONF_BROADCAST", LOGIN);
	}
	
	@After
	public void stop()
	{
		rig.close();
	}
	
	@Test
	public void eachSwitchIsKeptInThePreferences()
	{
		// ids and keys are parallel arrays: the box at index i writes the key at the same index.
		int[] ids = {R.id.checkmedia, R.id.checkvibrate, R.id.checkstatus, R.id.checkauto, R.id.checklogin};
		String[] keys = {"TIPS_CHECKMEDIA", "TIPS_CHECKVIBRATE", "TIPS_CHECKSTATUS", "TIPS_CHECKAUTO", "TIPS_CHECKLOGIN"};
		for (int i = 0; i < ids.length; i++)
		{
			CheckBox check = (CheckBox)conf.findViewById(ids[i]);
			check.performClick();
			// Reading with true as the default counts an unwritten key as still on, so only a
			// written false passes.
			assertEquals(keys[i], false, MainActivity.mSpConfig.getBoolean(keys[i], true));
			// the other switches keep their value
			for (int k = i + 1; k < ids.length; k++)
			{
				// Only the boxes after i are checked, since those before it were already turned
				// off.
				assertEquals(keys[k], true, MainActivity.mSpConfig.getBoolean(keys[k], true));
			}
		}
		((Spinner)conf.findViewById(R.id.lastdate)).setSelection(4);
		// The pump lets the spinner's selection listener run before the preference is read.
		rig.pump();
		assertEquals(4, MainActivity.mSpConfig.getInt("TIPS_LASTDATE", 0));
		
		// shown again, the screen reads them back
		rig.show("android.intent.action.HOME_BROADCAST", LOGIN);
		conf = rig.show("android.intent.action.CONF_BROADCAST", LOGIN);
		for (int id : ids)
		{
			assertEquals(false, ((CheckBox)conf.findViewById(id)).isChecked());
		}
		((CheckBox)conf.findViewById(R.id.checkauto)).performClick();
		// A default of false here proves that the click wrote true back.
		assertEquals(true, MainActivity.mSpConfig.getBoolean("TIPS_CHECKAUTO", false));
	}
	
	/**
	 * Clicks a settings button and returns its toast. Toasts are cleared first so a stale one is
	 * not read.
	 */
	private String click(int nId)
	{
		ShadowToast.reset();
		conf.findViewById(nId).performClick();
		return toast();
	}
	
	private void convert(String strDesktop, String strCleaned, String strMobile)
	{
		EditText edtComputer = (EditText)conf.findViewById(R.id.edtcomputer);
		EditText edtMobile = (EditText)conf.findViewById(R.id.edtmobile);
		edtComputer.setText(strDesktop);
		// Clearing the mobile field shows that this conversion wrote the result.
		edtMobile.setText("");
		click(R.id.btntomobile);
		assertEquals(strCleaned, edtComputer.getText().toString());
		assertEquals(strMobile, edtMobile.getText().toString());
		
		// With the desktop field empty, converting back must rebuild the cleaned address from the
		// mobile one alone.
		edtComputer.setText("");
		click(R.id.btntocomputer);
		assertEquals(strCleaned, edtComputer.getText().toString());
		
		// The mobile copy button puts the mobile address on the clipboard as its first item.
		assertEquals(text(R.string.copysucc_activity_conf), click(R.id.btnmobile));
		ClipboardManager clip = (ClipboardManager)conf.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(strMobile, clip.getPrimaryClip().getItemAt(0).getText().toString());
	}
	
	@Test
	public void weiboAddressTurnsMobileAndBack()
	{
		// base 62 in groups of four from the right, each group seven decimal digits
		convert("http://weibo.com/1234567890/Hq4ZUcLkz?type=comment",
				"http://weibo.com/1234567890/Hq4ZUcLkz",
				"http://m.weibo.cn/1234567890/4362157423041879");
		// an inner group keeps its leading zeros both ways
		convert("https://www.weibo.com/2000000000/Hq0001#comment",
				"https://weibo.com/2000000000/Hq0001",
				"https://m.weibo.cn/2000000000/26920000001");
	}
	
	@Test
	public void wrongAddressesShowTheirErrors()
	{
		EditText edtComputer = (EditText)conf.findViewById(R.id.edtcomputer);
		EditText edtMobile = (EditText)conf.findViewById(R.id.edtmobile);
		edtComputer.setText("http://example.com/1234567890/Hq4ZUcLkz");
		// An address on a host other than weibo.com is refused before any conversion.
		assertEquals("新浪微博的电脑网址有误，请重新输入！", click(R.id.btntomobile));
		// An id part this short fails the conversion and leaves the mobile field empty.
		edtComputer.setText("http://weibo.com/1234567890/Hq4Z");
		assertEquals("网址有误，转换失败！", click(R.id.btntomobile));
		assertEquals("", edtMobile.getText().toString());
		// A mobile field whose host is not m.weibo.cn is refused.
		edtMobile.setText("http://weibo.com/1234567890/4362157423041879");
		assertEquals("新浪微博的手机网址有误，请重新输入！", click(R.id.btntocomputer));
		edtComputer.setText("");
		assertEquals("请先输入新浪微博的电脑网址！", click(R.id.btntomobile));
		// Copying the desktop field, emptied above, fails with the copy-failure tip.
		assertEquals(text(R.string.copyfail_activity_conf), click(R.id.btncomputer));
	}
}
