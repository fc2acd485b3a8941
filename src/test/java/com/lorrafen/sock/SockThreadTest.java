/*
 * Drives SockThread against a local ServerSocket on a free port that reads GBK JSON lines and
 * answers only the login command, putting a blank line before its reply. Messages posted to the
 * caller's main-looper Handler are copied into listMsg, and waitFor idles the Robolectric main
 * looper until a given what/arg1 pair shows up or its time runs out. The test logs in first, then
 * sends two queries the server never answers and expects each to end with result 987654321.
 */
package com.lorrafen.sock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SockThread against a server that answers only the login, after an empty line. */
@RunWith(RobolectricTestRunner.class)
public class SockThreadTest
{
	/**
	 * Copies of every message the handler got; got scans them all, so order and repeats do not
	 * matter.
	 */
	private final List<Message> listMsg = new ArrayList<Message>();
	
	private boolean got(int nWhat, int nResult)
	{
		for (Message msg : listMsg)
		{
			if (nWhat == msg.what && nResult == msg.arg1)
			{
				return true;
			}
		}
		return false;
	}
	
	private void waitFor(int nWhat, int nResult, long lMillis) throws Exception
	{
		long lEnd = System.currentTimeMillis() + lMillis;
		// Posted messages are only delivered when the paused main looper is idled, so without the
		// idle call got would never see them.
		while (!got(nWhat, nResult) && System.currentTimeMillis() < lEnd)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Checked once more after the loop so that a timeout fails with the command and result in
		// its text.
		assertTrue("no message " + nWhat + "/" + nResult, got(nWhat, nResult));
	}
	
	@Test
	public void emptyLineIsSkippedAndUnansweredListQueriesTimeOut() throws Exception
	{
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			try (Socket sock = server.accept())
			{
				BufferedReader inReader = new BufferedReader(new InputStreamReader(sock.getInputStream(), "GBK"));
				PrintWriter outWriter = new PrintWriter(new OutputStreamWriter(sock.getOutputStream(), "GBK"), true);
				String strLine;
				while ((strLine = inReader.readLine()) != null)
				{
					JSONObject jsnCmd = new JSONObject(strLine);
					if (SockThread.CMD_USERLOGIN == jsnCmd.getInt("cmd"))
					{
						// The reply echoes the command object with rst and val added, and the
						// leading CRLF makes the client read an empty line first.
						outWriter.print("\r\n" + jsnCmd.put("rst", 1).put("val", new JSONObject().put("userid", 1)) + "\r\n");
						outWriter.flush();
					}
				}
			}
			catch (Exception e)
			{
				// the test ends the connection
			}
		}).start();
		SockThread sockThread = new SockThread();
		sockThread.setImDemain("127.0.0.1", server.getLocalPort());
		sockThread.userLogin(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg)
			{
				// A copy is kept because the looper recycles the original once handleMessage
				// returns.
				listMsg.add(Message.obtain(msg));
			}
		}, "13800000001", "123456", "test");
		try
		{
			waitFor(SockThread.CMD_USERLOGIN, 1, 10000);
			// Both go unanswered and time out together after 30 s
			sockThread.getRecharge(new JSONObject());
			sockThread.getTaskPay(new JSONObject());
			// 40 s covers the 30 s timeout; the next wait can be short because both queries time
			// out together.
			waitFor(SockThread.CMD_GETRECHARGE, 987654321, 40000);
			waitFor(SockThread.CMD_GETTASKPAY, 987654321, 5000);
		}
		finally
		{
			// Runs even when a wait fails, so the client ends its connection and the server
			// thread's accept or read stops.
			sockThread.userLogout();
			server.close();
		}
	}
}
