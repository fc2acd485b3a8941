package com.lorrafen.account;

import com.lorrafen.AppRig;

import static com.lorrafen.AppRig.ACCO;
import static com.lorrafen.AppRig.HOME;
import static com.lorrafen.AppRig.PSWD;
import static com.lorrafen.AppRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.lorrafen.aiyuntui.MainActivity;
import com.lorrafen.aiyuntui.R;
import com.lorrafen.util.FileProperties;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	private final AppRig rig = new AppRig();
	
	@After
	public void tearDown()
	{
		rig.close();
	}
	
	@Test
	public void loginShowsProgressSavesItAndShowsHome() throws Exception
	{
		rig.startServer();
		Activity login = rig.startApp();
		rig.enter(login, ACCO, PSWD);
		rig.waitFor(() -> login.findViewById(R.id.layprog).getVisibility() == View.VISIBLE, 5000);
		rig.waitFor(() -> rig.screen() == rig.screen(HOME), 10000);
		assertTrue(AppRig.text(login, R.id.lbprogess).matches("1[01]0%"));
		
		JSONObject jsnInfo = MainActivity.mDBase.readUserInfo();
		assertEquals(ACCO, jsnInfo.getString("account"));
		assertEquals(PSWD, jsnInfo.getString("password"));
		JSONObject jsnLogin = MainActivity.mDBase.readUserLogin("").getJSONObject(0);
		assertEquals(1, jsnLogin.getInt("userid"));
		assertEquals(ACCO, jsnLogin.getString("account"));
		Field fPath = login.getClass().getDeclaredField("strConfigPath");
		fPath.setAccessible(true);
		assertEquals(ACCO, FileProperties.getStringValue((String)fPath.get(login), "acco"));
		assertEquals(PSWD, FileProperties.getStringValue((String)fPath.get(login), "pswd"));
	}
	
	@Test
	public void wrongPasswordAndUnreachableServerShowTheirTexts() throws Exception
	{
		rig.startServer();
		Activity login = rig.startApp();
		rig.enter(login, ACCO, "654321");
		rig.waitFor(() -> AppRig.text(login, R.id.lberror).equals(text(R.string.login0_activity_login)), 10000);
		assertEquals(View.VISIBLE, login.findViewById(R.id.lberror).getVisibility());
		rig.waitFor(() -> login.findViewById(R.id.btnlogin).isEnabled(), 5000);
		
		rig.server.close();
		rig.enter(login, ACCO, PSWD);
		rig.waitToast(text(R.string.sockerr_activity_login), 10000);
		assertTrue(login.findViewById(R.id.btnlogin).isEnabled());
		assertTrue(rig.screen() == login);
	}
}
