/*
 * Checks the update path against a local HTTP server that serves the same 3000 bytes for every
 * path. When newver is above minver, logging in shows the update dialog, and accepting it
 * downloads the file. When both are 9, the login fails with the login4 tip and the download starts
 * without asking, here with no length header. assertInstallAsked waits for the install intent and
 * compares the written file byte for byte.
 */
package com.lorrafen.more;

import com.lorrafen.AppRig;

import static com.lorrafen.AppRig.ACCO;
import static com.lorrafen.AppRig.HOME;
import static com.lorrafen.AppRig.PSWD;
import static com.lorrafen.AppRig.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.lorrafen.aiyuntui.R;
import com.lorrafen.util.QRCode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VersionTest
{
	private final AppRig rig = new AppRig();
	private final byte[] bApk = new byte[3000];
	private HttpServer http;
	
	@Before
	public void setUp() throws Exception
	{
		for (int i = 0; i < bApk.length; i++)
		{
			// i * 7 cut to a byte gives a repeating pattern, so a truncated or shifted copy cannot
			// match.
			bApk[i] = (byte)(i * 7);
		}
		// Port 0 lets the system choose a free port, which is read back later through getAddress.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// tt.apk with its length, chunked.apk without one
		http.createContext("/", ex -> {
			// A length of 0 means chunked encoding with no Content-Length, so only /tt.apk reports
			// its size.
			ex.sendResponseHeaders(200, ex.getRequestURI().getPath().equals("/tt.apk") ? bApk.length : 0);
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(bApk);
			}
		});
		http.start();
	}
	
	@After
	public void tearDown()
	{
		rig.close();
		http.stop(0);
	}
	
	/** The stand-in with one user, the given version limits and the .apk's address on the test's HTTP server. */
	private void startServer(int nMinVer, int nNewVer, String strApk) throws Exception
	{
		// The JSON uses single quotes. The url points at this test's HTTP server on the port it
		// was given.
		rig.startData("{'minver':" + nMinVer + ",'newver':" + nNewVer + ",'url':'http://127.0.0.1:" + http.getAddress().getPort()
				+ "/" + strApk + "','users':[{'userid':1,'account':'" + ACCO + "','password':'" + PSWD + "','usepoint':100}]}");
	}
	
	/** The download wrote the .apk and MainActivity asked to install it (10016). */
	private void assertInstallAsked() throws Exception
	{
		// peek leaves the intent queued so that the next line can take it.
		rig.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The expected file lies under QRCode's base files path for the current activity.
		String strPath = QRCode.getBaseFilesPath(rig.controller.get()) + "/Aiyuntui.apk";
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("application/vnd.android.package-archive", it.getType());
		assertEquals(Uri.fromFile(new File(strPath)), it.getData());
		assertArrayEquals(bApk, Files.readAllBytes(new File(strPath).toPath()));
	}
	
	@Test
	public void newerVersionAfterLoginOffersTheDownload() throws Exception
	{
		startServer(8, 9, "tt.apk");
		rig.login();
		rig.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
		// Accepting the dialog starts the download while the app stays on the home screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertInstallAsked();
		assertEquals(rig.screen(HOME), rig.screen());
	}
	
	@Test
	public void versionTooLowAtLoginDownloadsTheApkOfUnknownLength() throws Exception
	{
		startServer(9, 9, "chunked.apk");
		Activity login = rig.startApp();
		rig.enter(login, ACCO, PSWD);
		assertInstallAsked();
		// The download starts even though the login is refused with its version tip.
		assertEquals(text(R.string.login4_activity_login), AppRig.text(login, R.id.lberror));
	}
}
