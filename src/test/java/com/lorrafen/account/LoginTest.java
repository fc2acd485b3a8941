package com.lorrafen.account;

import com.lorrafen.AppRig;

import static com.lorrafen.AppRig.ACCO;
import static com.lorrafen.AppRig.HOME;
import static com.lorrafen.AppRig.PSWD;
import static com.lorrafen.AppRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.lorrafen.aiyuntui.MainActivity;
import com.lorrafen.aiyuntui.R;
import com.lorrafen.util.FileProperties;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		rig.startServer();
		Activity login = rig.startApp();
		// The start screen's and the login screen's receivers take no other app's broadcasts
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
		{
			// A receiver passes if its filter lacks SOFT_BROADCAST or it was registered with
			// RECEIVER_NOT_EXPORTED. The message names the receiver's context and first action.
			assertTrue(wrapper.context.toString() + wrapper.intentFilter.getAction(0), !wrapper.intentFilter.hasAction("android.intent.action.SOFT_BROADCAST")
					|| (wrapper.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
		}
		rig.enter(login, ACCO, PSWD);
		rig.waitFor(() -> login.findViewById(R.id.layprog).getVisibility() == View.VISIBLE, 5000);
		rig.waitFor(() -> rig.screen() == rig.screen(HOME), 10000);
		// The progress label must read "100%" or "110%" by the time the home screen shows.
		assertTrue(AppRig.text(login, R.id.lbprogess).matches("1[01]0%"));
		
		JSONObject jsnInfo = MainActivity.mDBase.readUserInfo();
		assertEquals(ACCO, jsnInfo.getString("account"));
		assertEquals(PSWD, jsnInfo.getString("password"));
		JSONObject jsnLogin = MainActivity.mDBase.readUserLogin("").getJSONObject(0);
		assertEquals(1, jsnLogin.getInt("userid"));
		assertEquals(ACCO, jsnLogin.getString("account"));
		// The config file path is a private field of the login activity, so it is read by
		// reflection.
		Field fPath = login.getClass().getDeclaredField("strConfigPath");
		fPath.setAccessible(true);
		assertEquals(ACCO, FileProperties.getStringValue((String)fPath.get(login), "acco"));
		assertEquals(PSWD, FileProperties.getStringValue((String)fPath.get(login), "pswd"));
		// The saved password stays off shared storage
		for (Path path : (Iterable<Path>)Files.walk(Environment.getExternalStorageDirectory().toPath())::iterator)
		{
			// Each file is read as ISO-8859-1, which decodes any byte sequence, and the ASCII
			// password matches its own bytes there.
			assertFalse(path.toString(), Files.isRegularFile(path) && new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1).contains(PSWD));
		}
	}
	
	@Test
	public void wrongPasswordAndUnreachableServerShowTheirTexts() throws Exception
	{
		rig.startServer();
		Activity login = rig.startApp();
		rig.enter(login, ACCO, "654321");
		// The wrong password must bring up the login0 text in the error label.
		rig.waitFor(() -> AppRig.text(login, R.id.lberror).equals(text(R.string.login0_activity_login)), 10000);
		assertEquals(View.VISIBLE, login.findViewById(R.id.lberror).getVisibility());
		rig.waitFor(() -> login.findViewById(R.id.btnlogin).isEnabled(), 5000);
		
		// With the server closed, the next login must fail with the socket-error toast. The button
		// must be enabled again, and the screen must stay on login.
		rig.server.close();
		rig.enter(login, ACCO, PSWD);
		rig.waitToast(text(R.string.sockerr_activity_login), 10000);
		assertTrue(login.findViewById(R.id.btnlogin).isEnabled());
		assertTrue(rig.screen() == login);
	}
}
