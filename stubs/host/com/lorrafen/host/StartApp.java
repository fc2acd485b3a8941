/*
 * Part of the stand-in device: starts the app the way Android starts it, MainActivity under
 * Robolectric, with the stand-in server on 127.0.0.1:8100 loaded from a data file. It logs in with
 * the data file's first user through the login screen and writes a picture of the screen it
 * reaches. Run it with the README's start command; -Ddata=FILE and -Dpng=FILE choose the files.
 */
package com.lorrafen.host;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.lorrafen.aiyuntui.MainActivity;
import com.lorrafen.aiyuntui.R;
import com.lorrafen.stub.StubServer;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		String strData = System.getProperty("data", "stubs/data/demo.json");
		String strPng = System.getProperty("png", "target/start.png");
		JSONObject jsnUser = new JSONObject(new String(Files.readAllBytes(Paths.get(strData)), StandardCharsets.UTF_8))
				.getJSONArray("users").getJSONObject(0);
		StubServer server = new StubServer(8100, strData, System.out);
		server.start();
		AppHost host = new AppHost();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		try
		{
			assertTrue(host.waitFor(() -> current(controller) != null, 5000));
			Activity login = current(controller);
			((EditText)login.findViewById(R.id.txtaccount)).setText(jsnUser.getString("account"));
			((EditText)login.findViewById(R.id.txtpassword)).setText(jsnUser.getString("password"));
			login.findViewById(R.id.btnlogin).performClick();
			host.waitFor(() -> current(controller) != login, 10000);
			host.waitFor(() -> false, 1000);
			
			View decor = controller.get().getWindow().getDecorView();
			decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try (FileOutputStream fos = new FileOutputStream(strPng))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
			System.out.println("screen " + current(controller).getClass().getSimpleName() + " written to " + strPng);
		}
		finally
		{
			controller.pause().stop().destroy();
			host.pump();
			host.shutdown();
			server.close();
		}
	}
	
	private static Activity current(ActivityController<MainActivity> controller)
	{
		return controller.get().getLocalActivityManager().getCurrentActivity();
	}
}
