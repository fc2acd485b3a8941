package com.lorrafen;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrafen.aiyuntui.MainActivity;
import com.lorrafen.aiyuntui.R;
import com.lorrafen.host.AppHost;
import com.lorrafen.stub.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The stand-in server on 127.0.0.1:8100 with a small data file, and the app started from MainActivity. */
public class AppRig
{
	public static final String LOGIN = "android.intent.action.LOGIN_BROADCAST";
	public static final String HOME = "android.intent.action.HOME_BROADCAST";
	public static final String ACCO = "13800000001";
	public static final String PSWD = "123456";
	
	public final AppHost host = new AppHost();
	public final ByteArrayOutputStream baOut = new ByteArrayOutputStream();
	public StubServer server = null;
	public ActivityController<MainActivity> controller = null;
	
	/** A date nDays before now, as the server and the screens write dates. */
	public static String day(int nDays)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - nDays * 86400000L));
	}
	
	/** Starts the stand-in with one user (ACCO/PSWD) and rows 1 and 20 days old in each record list. */
	public void startServer() throws Exception
	{
		startServer("");
	}
	
	/** As startServer(), with more lists of the data file in front ("'tasks':[..],'comments':[..],"). */
	public void startServer(String strMore) throws Exception
	{
		String strData = "{" + strMore + "'minver':8,'url':'http://127.0.0.1/a.apk','users':[{'userid':1,'account':'" + ACCO + "','password':'" + PSWD
				+ "','nick':'小明','mobile':'" + ACCO + "','usepoint':12345,'useprice':10,'wbprice':5}],"
				+ "'recharges':[{'userid':1,'rechdate':'" + day(1) + "','rechpoint':10000,'usepoint':12345},"
				+ "{'userid':1,'rechdate':'" + day(20) + "','rechpoint':5000,'usepoint':2345}],"
				+ "'taskpays':[{'userid':1,'paydate':'" + day(1) + "','paytype':1,'paypoint':250,'usepoint':12345},"
				+ "{'userid':1,'paydate':'" + day(20) + "','paytype':1,'paypoint':100,'usepoint':2595}],"
				+ "'penalties':[{'userid':1,'penadate':'" + day(1) + "','penatype':1,'penapoint':150,'penamemo':'评论不符'},"
				+ "{'userid':1,'penadate':'" + day(20) + "','penatype':1,'penapoint':50,'penamemo':'重复评论'}],"
				+ "'messages':[{'userid':1,'type':1,'sysdate':'" + day(1) + "','title':'新消息','message':'本周活动','url':''},"
				+ "{'userid':1,'type':1,'sysdate':'" + day(20) + "','title':'旧消息','message':'上月活动','url':''}]}";
		startData(strData);
	}
	
	/** Starts the stand-in with the whole data file given (single quotes for double quotes). */
	public void startData(String strData) throws Exception
	{
		File file = File.createTempFile("account", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), strData.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		for (int i = 0; server == null; i++)
		{
			try
			{
				server = new StubServer(8100, file.getPath(), new PrintStream(baOut, true, "UTF-8"));
			}
			catch (BindException e)
			{
				// 另一个构建的替身服务器还占着端口
				assertTrue(i < 400);
				Thread.sleep(300);
			}
		}
		server.start();
	}
	
	/** MainActivity started; the service sends it to the login screen, which is returned. */
	public Activity startApp()
	{
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> screen() != null, 5000);
		return screen(LOGIN);
	}
	
	/** Types the account and password on the login screen and presses its button. */
	public void enter(Activity login, String strAcco, String strPswd)
	{
		type(login, R.id.txtaccount, strAcco);
		type(login, R.id.txtpassword, strPswd);
		login.findViewById(R.id.btnlogin).performClick();
		host.pump();
	}
	
	/** Logs in through the login screen and waits for the home screen. */
	public void login()
	{
		enter(startApp(), ACCO, PSWD);
		waitFor(() -> screen(HOME) != null && screen() == screen(HOME), 10000);
	}
	
	public Activity screen()
	{
		return controller.get().getLocalActivityManager().getCurrentActivity();
	}
	
	public Activity screen(String strTab)
	{
		return controller.get().getLocalActivityManager().getActivity(strTab);
	}
	
	/** Switches as the screens do: SOFT_BROADCAST 10002 with a tab name. */
	public Activity show(String strTab, String strBack)
	{
		Intent it = new Intent("android.intent.action.SOFT_BROADCAST");
		it.putExtra("INTMSG", 10002);
		it.putExtra("TABNAME", strTab);
		it.putExtra("BCKNAME", strBack);
		controller.get().sendBroadcast(it);
		pump();
		return screen(strTab);
	}
	
	/** Lets broadcasts, the service and the broadcasts it answers with run. */
	public void pump()
	{
		for (int i = 0; i < 3; i++)
		{
			host.pump();
		}
	}
	
	/** The back key as the hosted screen gets it. */
	public void back()
	{
		long lNow = SystemClock.uptimeMillis();
		screen().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(lNow, lNow, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		pump();
	}
	
	public void clickLeft()
	{
		controller.get().findViewById(R.id.btnheadleft).performClick();
		pump();
	}
	
	public void clickRight()
	{
		controller.get().findViewById(R.id.btnheadright).performClick();
		pump();
	}
	
	/** The header's title. */
	public String title()
	{
		return text(controller.get(), R.id.txttitle);
	}
	
	public static String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}
	
	public void waitFor(BooleanSupplier condition, long lMillis)
	{
		assertTrue(host.waitFor(condition, lMillis));
	}
	
	/** Waits until the latest toast is the given text. */
	public void waitToast(String strText, long lMillis)
	{
		waitFor(() -> strText.equals(ShadowToast.getTextOfLatestToast()), lMillis);
	}
	
	public static String text(int nId)
	{
		return RuntimeEnvironment.getApplication().getString(nId);
	}
	
	public static String text(Activity act, int nId)
	{
		return text(act.getWindow().getDecorView(), nId);
	}
	
	public static String text(View view, int nId)
	{
		return ((TextView)view.findViewById(nId)).getText().toString();
	}
	
	public static void type(Activity act, int nId, String strText)
	{
		((EditText)act.findViewById(nId)).setText(strText);
	}
	
	public void close()
	{
		if (controller != null)
		{
			controller.pause().stop().destroy();
			pump();
		}
		host.shutdown();
		if (server != null)
		{
			server.close();
		}
	}
}
