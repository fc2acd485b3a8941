/*
 * Stand-in for the app's server (the one SockThread talks to through MainService), and for the
 * SMS gateway behind it: the gateway's messages are written to this server's output instead.
 * TCP, GBK text, one JSON object per line ending in "\r\n"; every answer repeats the request's
 * "cmd" and "seq" and carries "rst" and "val". It answers only the commands SockThread sends:
 * account, records, messages and recharge (1-7, 29, 78, 79, 116-118) and tasks (8-21, 33, 34).
 * State is loaded from a JSON data file at start and kept in memory:
 *   {"minver":8, "newver":8, "url":"http://.../app.apk", "useprice":10, "wbprice":5,
 *    "users":[{"userid":1, "account":"13800000001", "password":"123456", "nick":"..", "mobile":"..",
 *              "usepoint":100000, "useprice":10, "wbprice":5}],
 *    "tasks":[{"taskid":1, "userid":1, "title":"..", "addr":"http://..", "max":10, "price":10,
 *              "minch":10, "cmit":1, "newdate":"yyyy-MM-dd HH:mm:ss", "descr":"", "sens":"", "must":""}],
 *    "comments":[{"commid":1, "taskid":1, "userid":9, "cont":"..", "succ":0}],
 *    "recharges":[{"userid":1, "rechdate":"..", "rechpoint":10000, "usepoint":10000}],
 *    "taskpays":[{"userid":1, "paydate":"..", "paytype":1, "paypoint":100, "usepoint":9900}],
 *    "penalties":[{"userid":1, "penadate":"..", "penatype":1, "penapoint":100, "penamemo":".."}],
 *    "messages":[{"userid":1, "type":1, "sysdate":"..", "title":"..", "message":"..", "url":""}]}
 * Points are in hundredths; comment "succ" is 0 waiting, 1 done, 2 sent back, 3 worker stopped.
 * Run: java com.lorrafen.stub.StubServer <port> <data file>
 */
package com.lorrafen.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer
{
	// 登录结果（LoginActivity 的文字）
	private static final int LOGIN_OK = 1;
	private static final int LOGIN_BADPSWD = 0;
	private static final int LOGIN_NOACCO = 2;
	private static final int LOGIN_OLDVER = 4;
	private static final int LOGIN_OTHER = 5;
	// 验证码结果（RegiActivity 117）
	private static final int CODE_OK = 1;
	private static final int CODE_REGISTERED = 2;
	private static final int CODE_BADACCO = -1;
	// 注册结果（RegiActivity 116）
	private static final int REGI_OK = 1;
	private static final int REGI_REGISTERED = 2;
	private static final int REGI_BADCODE = 3;
	private static final int REGI_NOBOSS = -2;
	private static final int REGI_BADINFO = -3;
	// 重置结果（ResetActivity 118）
	private static final int RESET_OK = 1;
	private static final int RESET_NOACCO = 2;
	private static final int RESET_NOMOBILE = 3;
	
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	private final ServerSocket sockServer;
	private final PrintStream psOut;
	private final JSONObject jsnData;
	private final List<Conn> lstConn = new ArrayList<Conn>();
	private final Map<String, String> mapSmsCode = new HashMap<String, String>();
	private final Random rndCode = new Random();
	private int nNextUserId = 1;
	private int nNextTaskId = 1;
	
	public static void main(String[] args) throws Exception
	{
		StubServer server = new StubServer(Integer.parseInt(args[0]), args[1], System.out);
		server.start();
		System.out.println("StubServer listening on 127.0.0.1:" + args[0] + " with " + args[1]);
		Thread.currentThread().join();	// 服务线程是守护线程：主线程一直等
	}
	
	/** Loads the data file and binds 127.0.0.1:nPort (address reuse on); start() accepts. */
	public StubServer(int nPort, String strDataFile, PrintStream psOut) throws Exception
	{
		this.psOut = psOut;
		this.jsnData = new JSONObject(new String(Files.readAllBytes(Paths.get(strDataFile)), StandardCharsets.UTF_8));
		for (String strList : new String[]{"users", "tasks", "comments", "recharges", "taskpays", "penalties", "messages"})
		{
			if (!jsnData.has(strList))
			{
				jsnData.put(strList, new JSONArray());
			}
		}
		for (JSONObject jsnUser : list("users"))
		{
			jsnUser.put("pswd", md5(jsnUser.optString("password")));
			nNextUserId = Math.max(nNextUserId, jsnUser.getInt("userid") + 1);
		}
		for (JSONObject jsnTask : list("tasks"))
		{
			nNextTaskId = Math.max(nNextTaskId, jsnTask.getInt("taskid") + 1);
		}
		sockServer = new ServerSocket();
		sockServer.setReuseAddress(true);
		try
		{
			sockServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort));
		}
		catch (IOException e)
		{
			sockServer.close();
			throw e;
		}
	}
	
	public void start()
	{
		Thread thAccept = new Thread(new Runnable()
		{
			public void run()
			{
				while (!sockServer.isClosed())
				{
					try
					{
						Conn conn = new Conn(sockServer.accept());
						synchronized (lstConn)
						{
							lstConn.add(conn);
						}
						Thread thConn = new Thread(conn, "StubServer-conn");
						thConn.setDaemon(true);
						thConn.start();
					}
					catch (IOException e)
					{
						// closed
					}
				}
			}
		}, "StubServer-accept");
		thAccept.setDaemon(true);
		thAccept.start();
	}
	
	/** Stops accepting and closes every connection. */
	public void close()
	{
		try
		{
			sockServer.close();
		}
		catch (IOException e)
		{
		}
		synchronized (lstConn)
		{
			for (Conn conn : lstConn)
			{
				conn.close();
			}
			lstConn.clear();
		}
	}
	
	/** One client connection; user is the logged-in user's record, or null. */
	private class Conn implements Runnable
	{
		private final Socket sock;
		private final PrintWriter pwOut;
		private JSONObject jsnUser = null;
		
		Conn(Socket sock) throws IOException
		{
			this.sock = sock;
			this.pwOut = new PrintWriter(new OutputStreamWriter(sock.getOutputStream(), "GBK"));
		}
		
		public void run()
		{
			try
			{
				BufferedReader brIn = new BufferedReader(new InputStreamReader(sock.getInputStream(), "GBK"));
				String strLine;
				while ((strLine = brIn.readLine()) != null)
				{
					if (strLine.trim().length() > 0)
					{
						synchronized (StubServer.this)
						{
							onCommand(this, new JSONObject(strLine));
						}
					}
				}
			}
			catch (Exception e)
			{
				// connection gone
			}
			close();
			synchronized (lstConn)
			{
				lstConn.remove(this);
			}
		}
		
		synchronized void send(JSONObject jsnCmd)
		{
			pwOut.print(jsnCmd.toString() + "\r\n");
			pwOut.flush();
		}
		
		void close()
		{
			try
			{
				sock.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	private void onCommand(Conn conn, JSONObject jsnCmd) throws Exception
	{
		int nCmd = jsnCmd.getInt("cmd");
		JSONObject jsnVal = jsnCmd.optJSONObject("val");
		if (jsnVal == null)
		{
			jsnVal = new JSONObject();
		}
		JSONObject jsnAns = new JSONObject();
		jsnAns.put("cmd", nCmd);
		jsnAns.put("seq", jsnCmd.optInt("seq"));
		jsnAns.put("uid", jsnCmd.optInt("uid"));
		jsnAns.put("rst", 0);
		boolean bArray = (nCmd == 6 || nCmd == 7 || nCmd == 8 || nCmd == 9 || nCmd == 10 || nCmd == 11 || nCmd == 29 || nCmd == 78);
		jsnAns.put("val", bArray ? (Object)new JSONArray() : (Object)new JSONObject());
		
		try
		{
			if (nCmd == 2)
			{
				onLogin(conn, jsnCmd, jsnVal, jsnAns);
			}
			else if (nCmd == 117)
			{
				onSmsCode(jsnVal, jsnAns);
			}
			else if (nCmd == 116)
			{
				onRegister(jsnVal, jsnAns);
			}
			else if (nCmd == 118)
			{
				onResetPswd(jsnVal, jsnAns);
			}
			else if (conn.jsnUser != null)
			{
				onUserCommand(conn, conn.jsnUser, nCmd, jsnCmd, jsnVal, jsnAns);
			}
		}
		catch (Exception e)
		{
			jsnAns.put("rst", 10);	// 数据异常
		}
		if (nCmd == 10)
		{
			jsnAns.put("succ", jsnCmd.optBoolean("succ"));
			jsnAns.put("endtime", now());
		}
		conn.send(jsnAns);
		
		// 任务数量变化时推送 16
		if (jsnAns.getInt("rst") == 1 && jsnAns.get("val") instanceof JSONObject)
		{
			JSONObject jsnTask = findTask(conn.jsnUser, ((JSONObject)jsnAns.get("val")).optInt("taskid"));
			if (jsnTask != null && (nCmd == 12 || nCmd == 13 || nCmd == 14 || nCmd == 15
					|| nCmd == 18 || nCmd == 20 || nCmd == 21 || nCmd == 33))
			{
				JSONObject jsnPush = new JSONObject();
				jsnPush.put("cmd", 16);
				jsnPush.put("seq", 0);
				jsnPush.put("uid", conn.jsnUser.getInt("userid"));
				jsnPush.put("rst", 1);
				jsnPush.put("val", taskJson(jsnTask));
				conn.send(jsnPush);
			}
		}
	}
	
	//用户登录：版本、账号、密码；同一账号再次登录时旧连接收到 rst 5
	private void onLogin(Conn conn, JSONObject jsnCmd, JSONObject jsnVal, JSONObject jsnAns) throws Exception
	{
		jsnAns.put("ver", jsnData.optInt("newver", jsnData.optInt("minver", 0)));
		jsnAns.put("url", jsnData.optString("url"));
		JSONObject jsnUser = findUser(jsnVal.optString("acco"));
		if (jsnCmd.optInt("ver") < jsnData.optInt("minver", 0))
		{
			jsnAns.put("rst", LOGIN_OLDVER);
		}
		else if (jsnUser == null)
		{
			jsnAns.put("rst", LOGIN_NOACCO);
		}
		else if (!jsnUser.getString("pswd").equals(jsnVal.optString("pswd")))
		{
			jsnAns.put("rst", LOGIN_BADPSWD);
		}
		else
		{
			synchronized (lstConn)
			{
				for (Conn connOld : lstConn)
				{
					if (connOld != conn && connOld.jsnUser == jsnUser)
					{
						connOld.jsnUser = null;
						JSONObject jsnKick = new JSONObject();
						jsnKick.put("cmd", 2);
						jsnKick.put("seq", 0);
						jsnKick.put("rst", LOGIN_OTHER);
						jsnKick.put("val", new JSONObject());
						connOld.send(jsnKick);
					}
				}
			}
			conn.jsnUser = jsnUser;
			jsnAns.put("uid", jsnUser.getInt("userid"));
			jsnAns.put("rst", LOGIN_OK);
			jsnAns.put("val", userJson(jsnUser));
		}
	}
	
	//短信验证码：11 位手机号、未注册；验证码由短信网关发出（写到输出）
	private void onSmsCode(JSONObject jsnVal, JSONObject jsnAns) throws Exception
	{
		String strAcco = jsnVal.optString("regacco");
		if (!strAcco.matches("1[0-9]{10}"))
		{
			jsnAns.put("rst", CODE_BADACCO);
		}
		else if (findUser(strAcco) != null)
		{
			jsnAns.put("rst", CODE_REGISTERED);
		}
		else
		{
			String strCode = String.format("%06d", rndCode.nextInt(1000000));
			mapSmsCode.put(strAcco, strCode);
			psOut.println("SMS to " + strAcco + ": code " + strCode);
			jsnAns.put("rst", CODE_OK);
			jsnAns.put("val", new JSONObject().put("regacco", strAcco));
		}
	}
	
	//用户注册：验证码、账号未注册、推荐人存在
	private void onRegister(JSONObject jsnVal, JSONObject jsnAns) throws Exception
	{
		String strAcco = jsnVal.optString("regacco");
		String strCode = mapSmsCode.get(strAcco);
		if (strCode == null || !strCode.equals(jsnVal.optString("regcode")))
		{
			jsnAns.put("rst", REGI_BADCODE);
		}
		else if (findUser(strAcco) != null)
		{
			jsnAns.put("rst", REGI_REGISTERED);
		}
		else if (findUser(jsnVal.optString("bossacco")) == null)
		{
			jsnAns.put("rst", REGI_NOBOSS);
		}
		else if (jsnVal.optString("regpswd").length() <= 0 || jsnVal.optString("regnick").length() <= 0)
		{
			jsnAns.put("rst", REGI_BADINFO);
		}
		else
		{
			mapSmsCode.remove(strAcco);
			JSONObject jsnUser = new JSONObject();
			jsnUser.put("userid", nNextUserId++);
			jsnUser.put("account", strAcco);
			jsnUser.put("pswd", md5(jsnVal.optString("regpswd")));
			jsnUser.put("nick", jsnVal.optString("regnick"));
			jsnUser.put("qq", jsnVal.optString("regqq"));
			jsnUser.put("weixin", jsnVal.optString("regweixin"));
			jsnUser.put("mobile", jsnVal.optString("regmobile"));
			jsnUser.put("boss", jsnVal.optString("bossacco"));
			jsnUser.put("usepoint", 0);
			jsnUser.put("useprice", jsnData.optDouble("useprice", 10));
			jsnUser.put("wbprice", jsnData.optDouble("wbprice", 5));
			jsnData.getJSONArray("users").put(jsnUser);
			jsnAns.put("rst", REGI_OK);
			jsnAns.put("val", new JSONObject().put("userid", jsnUser.getInt("userid"))
					.put("regacco", strAcco).put("regpswd", jsnVal.optString("regpswd")));
		}
	}
	
	//重置密码：新密码由短信网关发到绑定手机（写到输出）
	private void onResetPswd(JSONObject jsnVal, JSONObject jsnAns) throws Exception
	{
		JSONObject jsnUser = findUser(jsnVal.optString("acco"));
		if (jsnUser == null)
		{
			jsnAns.put("rst", RESET_NOACCO);
		}
		else if (jsnUser.optString("mobile").length() < 8)
		{
			jsnAns.put("rst", RESET_NOMOBILE);
		}
		else
		{
			String strPswd = String.format("%06d", rndCode.nextInt(1000000));
			String strMobile = jsnUser.getString("mobile");
			jsnUser.put("pswd", md5(strPswd));
			psOut.println("SMS to " + strMobile + ": password " + strPswd);
			String strMask = strMobile.substring(0, 3) + "****" + strMobile.substring(strMobile.length() - 4);
			jsnAns.put("rst", RESET_OK);
			jsnAns.put("val", new JSONObject().put("moible", strMask));
		}
	}
	
	private void onUserCommand(Conn conn, JSONObject jsnUser, int nCmd, JSONObject jsnCmd, JSONObject jsnVal, JSONObject jsnAns) throws Exception
	{
		int nUserId = jsnUser.getInt("userid");
		switch (nCmd)
		{
		case 1:		// 心跳
			jsnAns.put("rst", 1);
			break;
		case 3:		// 资料变更
			for (String strKey : new String[]{"nick", "qq", "weixin"})
			{
				if (jsnVal.has(strKey))
				{
					jsnUser.put(strKey, jsnVal.getString(strKey));
				}
			}
			jsnAns.put("rst", 1);
			jsnAns.put("val", userJson(jsnUser));
			break;
		case 4:		// 用户信息
			jsnAns.put("rst", 1);
			jsnAns.put("val", userJson(jsnUser));
			break;
		case 5:		// 修改密码
			if (jsnUser.getString("pswd").equals(jsnVal.optString("oldpswd")) && jsnVal.optString("newpswd").length() > 0)
			{
				jsnUser.put("pswd", jsnVal.getString("newpswd"));
				jsnAns.put("rst", 1);
			}
			break;
		case 6:		// 充值记录
			jsnAns.put("rst", 1);
			jsnAns.put("val", rows("recharges", nUserId, "rechdate", jsnVal));
			break;
		case 7:		// 处罚记录
			jsnAns.put("rst", 1);
			jsnAns.put("val", rows("penalties", nUserId, "penadate", jsnVal));
			break;
		case 29:	// 任务支付记录
			jsnAns.put("rst", 1);
			jsnAns.put("val", rows("taskpays", nUserId, "paydate", jsnVal));
			break;
		case 78:	// 系统消息：未送达的
			{
				JSONArray jsnArr = new JSONArray();
				SimpleDateFormat dfDate = new SimpleDateFormat(DATE_FORMAT);
				for (JSONObject jsnMesg : list("messages"))
				{
					if (jsnMesg.optInt("userid") == nUserId && !jsnMesg.optBoolean("sent"))
					{
						jsnMesg.put("sent", true);
						jsnArr.put(new JSONObject().put("userid", nUserId).put("type", jsnMesg.optInt("type"))
								.put("sysdate", (int)(dfDate.parse(jsnMesg.getString("sysdate")).getTime() / 1000))
								.put("title", jsnMesg.optString("title")).put("message", jsnMesg.optString("message"))
								.put("url", jsnMesg.optString("url")));
					}
				}
				jsnAns.put("rst", 1);
				jsnAns.put("val", jsnArr);
			}
			break;
		case 79:	// 自助充值：total_amount 元 → 点数（百分之一）
			{
				String strTrade = jsnVal.optString("trade_no");
				long lPoint = Math.round(jsnVal.optDouble("total_amount", 0) * 100);
				boolean bUsed = false;
				for (JSONObject jsnRech : list("recharges"))
				{
					bUsed |= strTrade.length() > 0 && strTrade.equals(jsnRech.optString("trade_no"));
				}
				if (lPoint > 0 && strTrade.length() > 0 && !bUsed)
				{
					addPoint(jsnUser, lPoint);
					jsnData.getJSONArray("recharges").put(new JSONObject().put("userid", nUserId).put("rechdate", now())
							.put("rechpoint", lPoint).put("usepoint", jsnUser.getLong("usepoint")).put("trade_no", strTrade));
					jsnAns.put("rst", 1);
				}
				jsnAns.put("val", userJson(jsnUser));
			}
			break;
		default:
			onTaskCommand(jsnUser, nCmd, jsnCmd, jsnVal, jsnAns);
			break;
		}
	}
	
	private void onTaskCommand(JSONObject jsnUser, int nCmd, JSONObject jsnCmd, JSONObject jsnVal, JSONObject jsnAns) throws Exception
	{
		int nUserId = jsnUser.getInt("userid");
		JSONObject jsnTask = findTask(jsnUser, jsnVal.optInt("taskid"));
		switch (nCmd)
		{
		case 8:		// 进行中任务
		case 9:		// 往期任务（已终止或已完成）
			{
				JSONArray jsnArr = new JSONArray();
				for (JSONObject jsnItem : list("tasks"))
				{
					JSONObject jsnRow = taskJson(jsnItem);
					boolean bNow = jsnRow.getInt("cmit") != 0 && jsnRow.getInt("succ") < jsnRow.getInt("max");
					String strDate = jsnItem.optString("newdate");
					if (jsnItem.getInt("userid") == nUserId && bNow == (nCmd == 8)
							&& strDate.compareTo(jsnVal.optString("begin")) >= 0 && strDate.compareTo(jsnVal.optString("end", "9")) <= 0
							&& jsnItem.optString("title").contains(jsnVal.optString("title"))
							&& jsnItem.optString("addr").contains(jsnVal.optString("address")))
					{
						jsnArr.put(jsnRow);
					}
				}
				jsnAns.put("rst", 1);
				jsnAns.put("val", jsnArr);
			}
			break;
		case 10:	// 任务评论：succ false 待审核，true 已完成
		case 11:	// 任务全部评论
			if (jsnTask != null)
			{
				JSONArray jsnArr = new JSONArray();
				for (JSONObject jsnComm : comments(jsnTask))
				{
					if (nCmd == 11 || jsnComm.getInt("succ") == (jsnCmd.optBoolean("succ") ? 1 : 0))
					{
						jsnArr.put(new JSONObject(jsnComm.toString()));
					}
				}
				jsnAns.put("rst", 1);
				jsnAns.put("val", jsnArr);
			}
			break;
		case 12:	// 审核通过一条
		case 14:	// 退回一条（原因）
		case 15:	// 停止此用户（其待审核评论）
			{
				JSONObject jsnComm = findComm(jsnTask, jsnVal.optInt("commid"));
				if (jsnComm != null && jsnComm.getInt("succ") == 0)
				{
					if (nCmd == 15)
					{
						for (JSONObject jsnItem : comments(jsnTask))
						{
							if (jsnItem.getInt("userid") == jsnComm.getInt("userid") && jsnItem.getInt("succ") == 0)
							{
								jsnItem.put("succ", 3);
							}
						}
					}
					else
					{
						jsnComm.put("succ", nCmd == 12 ? 1 : 2);
						if (nCmd == 14)
						{
							jsnComm.put("memo", jsnVal.optString("memo"));
						}
					}
					jsnAns.put("rst", 1);
					jsnAns.put("val", counts(jsnTask).put("commid", jsnComm.getInt("commid")).put("userid", jsnComm.getInt("userid")));
				}
			}
			break;
		case 13:	// 全部通过
		case 33:	// 全部退回
			if (jsnTask != null)
			{
				int nCount = 0;
				for (JSONObject jsnComm : comments(jsnTask))
				{
					if (jsnComm.getInt("succ") == 0)
					{
						jsnComm.put("succ", nCmd == 13 ? 1 : 2);
						nCount++;
					}
				}
				jsnAns.put("rst", 1);
				jsnAns.put("val", counts(jsnTask).put("count", nCount));
			}
			break;
		case 17:	// 发布任务
			onSaveTask(jsnUser, jsnVal, jsnAns);
			break;
		case 18:	// 追加数量（append 1）或重新启动暂停的任务
			if (jsnTask == null)
			{
				jsnAns.put("rst", 2);
			}
			else if (jsnVal.optInt("append") == 1)
			{
				JSONObject jsnRow = taskJson(jsnTask);
				int nAdd = jsnVal.optInt("max") - jsnTask.getInt("max");
				long lCost = Math.round(nAdd * jsnTask.getDouble("price"));
				if (nAdd <= 0 || jsnRow.getInt("cmit") == 0 || jsnRow.getInt("cmit") == 3)
				{
					jsnAns.put("rst", 2);
				}
				else if (lCost > jsnUser.getLong("usepoint"))
				{
					jsnAns.put("rst", 0);
				}
				else
				{
					jsnTask.put("max", jsnVal.getInt("max"));
					addPoint(jsnUser, -lCost);
					addTaskPay(jsnUser, 2, lCost);
					jsnAns.put("rst", 1);
				}
			}
			else
			{
				JSONObject jsnRow = taskJson(jsnTask);
				if (jsnRow.getInt("cmit") == 2 && jsnRow.getInt("succ") + jsnRow.getInt("wait") < jsnRow.getInt("max"))
				{
					jsnTask.put("cmit", 1);
					jsnAns.put("rst", 1);
				}
				else
				{
					jsnAns.put("rst", 2);
				}
			}
			if (jsnTask != null)
			{
				jsnAns.put("val", taskJson(jsnTask));
			}
			break;
		case 19:	// 删除已终止的任务
			if (jsnTask != null && jsnTask.getInt("cmit") == 0 && counts(jsnTask).getInt("wait") == 0)
			{
				JSONArray jsnTasks = jsnData.getJSONArray("tasks");
				for (int i = 0; i < jsnTasks.length(); i++)
				{
					if (jsnTasks.getJSONObject(i) == jsnTask)
					{
						jsnTasks.remove(i);
						break;
					}
				}
				jsnAns.put("rst", 1);
				jsnAns.put("val", new JSONObject().put("taskid", jsnTask.getInt("taskid")));
			}
			break;
		case 20:	// 终止：有待审核评论时 2；未完成的数量退款
			if (jsnTask == null || jsnTask.getInt("cmit") == 0)
			{
				jsnAns.put("rst", 3);
			}
			else if (counts(jsnTask).getInt("wait") > 0)
			{
				jsnAns.put("rst", 2);
			}
			else
			{
				long lBack = Math.round((jsnTask.getInt("max") - counts(jsnTask).getInt("succ")) * jsnTask.getDouble("price"));
				jsnTask.put("cmit", 0);
				if (lBack > 0)
				{
					addPoint(jsnUser, lBack);
					addTaskPay(jsnUser, 3, lBack);
				}
				jsnAns.put("rst", 1);
			}
			if (jsnTask != null)
			{
				jsnAns.put("val", taskJson(jsnTask));
			}
			break;
		case 21:	// 暂停进行中的任务
			if (jsnTask != null && jsnTask.getInt("cmit") == 1)
			{
				jsnTask.put("cmit", 2);
				jsnAns.put("rst", 1);
			}
			else
			{
				jsnAns.put("rst", 2);
			}
			if (jsnTask != null)
			{
				jsnAns.put("val", taskJson(jsnTask));
			}
			break;
		case 34:	// 修改已完成评论的内容
			{
				JSONObject jsnComm = findComm(jsnTask, jsnVal.optInt("commid"));
				if (jsnComm != null && jsnComm.getInt("succ") == 1)
				{
					jsnComm.put("cont", jsnVal.optString("content"));
					jsnAns.put("rst", 1);
					jsnAns.put("val", new JSONObject().put("commid", jsnComm.getInt("commid")).put("content", jsnComm.getString("cont")));
				}
			}
			break;
		default:
			break;
		}
	}
	
	//发布任务：数量同 SendActivity（多行时 "网址|数量" 之和或行数×max），费用 = 数量 × price
	private void onSaveTask(JSONObject jsnUser, JSONObject jsnVal, JSONObject jsnAns) throws Exception
	{
		String strAddr = jsnVal.optString("addr").trim();
		double dPrice = jsnVal.optDouble("price", 0);
		int nMinCh = jsnVal.optInt("minch");
		double dFloor = jsnUser.getDouble("useprice") + (nMinCh >= 10 ? (nMinCh - 10) / 2 : 0);
		int nMax = jsnVal.optInt("max");
		if (strAddr.contains("\n"))
		{
			String[] lines = strAddr.split("\r?\n");
			nMax = 0;
			for (String strLine : lines)
			{
				int nIndex = strLine.indexOf('|');
				nMax += (lines[0].contains("|") && nIndex >= 0) ? Integer.parseInt(strLine.substring(nIndex + 1).trim()) : jsnVal.optInt("max");
			}
		}
		long lCost = Math.round(nMax * dPrice);
		if (jsnVal.optString("title").trim().length() <= 0 || strAddr.length() <= 0 || nMax <= 0 || dPrice + 1e-6 < dFloor)
		{
			jsnAns.put("rst", 2);
		}
		else if (lCost > jsnUser.getLong("usepoint"))
		{
			jsnAns.put("rst", 0);
		}
		else
		{
			JSONObject jsnTask = new JSONObject();
			jsnTask.put("taskid", nNextTaskId++);
			jsnTask.put("userid", jsnUser.getInt("userid"));
			for (String strKey : new String[]{"tasktype", "title", "descr", "must", "sens", "pos", "rate", "minch", "limit", "level"})
			{
				jsnTask.put(strKey, jsnVal.opt(strKey) == null ? "" : jsnVal.get(strKey));
			}
			jsnTask.put("addr", strAddr);
			jsnTask.put("price", dPrice);
			jsnTask.put("max", nMax);
			jsnTask.put("cmit", 1);
			jsnTask.put("newdate", now());
			jsnData.getJSONArray("tasks").put(jsnTask);
			addPoint(jsnUser, -lCost);
			addTaskPay(jsnUser, 1, lCost);
			jsnAns.put("rst", 1);
			jsnAns.put("val", taskJson(jsnTask));
		}
	}
	
	private List<JSONObject> list(String strName) throws Exception
	{
		List<JSONObject> lst = new ArrayList<JSONObject>();
		JSONArray jsnArr = jsnData.getJSONArray(strName);
		for (int i = 0; i < jsnArr.length(); i++)
		{
			lst.add(jsnArr.getJSONObject(i));
		}
		return lst;
	}
	
	private JSONObject findUser(String strAcco) throws Exception
	{
		for (JSONObject jsnUser : list("users"))
		{
			if (jsnUser.getString("account").equals(strAcco))
			{
				return jsnUser;
			}
		}
		return null;
	}
	
	/** The task if it belongs to the user. */
	private JSONObject findTask(JSONObject jsnUser, int nTaskId) throws Exception
	{
		for (JSONObject jsnTask : list("tasks"))
		{
			if (jsnUser != null && jsnTask.getInt("taskid") == nTaskId && jsnTask.getInt("userid") == jsnUser.getInt("userid"))
			{
				return jsnTask;
			}
		}
		return null;
	}
	
	private List<JSONObject> comments(JSONObject jsnTask) throws Exception
	{
		List<JSONObject> lst = new ArrayList<JSONObject>();
		for (JSONObject jsnComm : list("comments"))
		{
			if (jsnTask != null && jsnComm.getInt("taskid") == jsnTask.getInt("taskid"))
			{
				lst.add(jsnComm);
			}
		}
		return lst;
	}
	
	private JSONObject findComm(JSONObject jsnTask, int nCommId) throws Exception
	{
		for (JSONObject jsnComm : comments(jsnTask))
		{
			if (jsnComm.getInt("commid") == nCommId)
			{
				return jsnComm;
			}
		}
		return null;
	}
	
	/** taskid with wait (comments waiting) and succ (comments done), counted from the comments. */
	private JSONObject counts(JSONObject jsnTask) throws Exception
	{
		int nWait = 0, nSucc = 0;
		for (JSONObject jsnComm : comments(jsnTask))
		{
			nWait += (jsnComm.getInt("succ") == 0) ? 1 : 0;
			nSucc += (jsnComm.getInt("succ") == 1) ? 1 : 0;
		}
		return new JSONObject().put("taskid", jsnTask.getInt("taskid")).put("wait", nWait).put("succ", nSucc)
				.put("max", jsnTask.getInt("max"));
	}
	
	/** The task as the task screens read it. */
	private JSONObject taskJson(JSONObject jsnTask) throws Exception
	{
		JSONObject jsnRow = new JSONObject(jsnTask.toString());
		JSONObject jsnCount = counts(jsnTask);
		jsnRow.put("wait", jsnCount.getInt("wait"));
		jsnRow.put("succ", jsnCount.getInt("succ"));
		for (String strKey : new String[]{"title", "addr", "descr", "sens", "must"})
		{
			jsnRow.put(strKey, jsnTask.optString(strKey));
		}
		jsnRow.put("minch", jsnTask.optInt("minch", 10));
		jsnRow.put("price", jsnTask.optDouble("price", 0));
		jsnRow.put("cmit", jsnTask.optInt("cmit", 1));
		return jsnRow;
	}
	
	/** The user as the screens read it (no password). */
	private JSONObject userJson(JSONObject jsnUser) throws Exception
	{
		JSONObject jsnRow = new JSONObject();
		jsnRow.put("userid", jsnUser.getInt("userid"));
		jsnRow.put("account", jsnUser.getString("account"));
		jsnRow.put("nick", jsnUser.optString("nick"));
		jsnRow.put("mobile", jsnUser.optString("mobile"));
		jsnRow.put("qq", jsnUser.optString("qq"));
		jsnRow.put("weixin", jsnUser.optString("weixin"));
		jsnRow.put("usepoint", jsnUser.optLong("usepoint"));
		jsnRow.put("useprice", jsnUser.optDouble("useprice", jsnData.optDouble("useprice", 10)));
		jsnRow.put("wbprice", jsnUser.optDouble("wbprice", jsnData.optDouble("wbprice", 5)));
		return jsnRow;
	}
	
	/** The user's rows of a record list whose date lies within val's begin and end. */
	private JSONArray rows(String strList, int nUserId, String strDateKey, JSONObject jsnVal) throws Exception
	{
		JSONArray jsnArr = new JSONArray();
		for (JSONObject jsnRow : list(strList))
		{
			String strDate = jsnRow.optString(strDateKey);
			if (jsnRow.optInt("userid") == nUserId && strDate.compareTo(jsnVal.optString("begin")) >= 0
					&& strDate.compareTo(jsnVal.optString("end", "9")) <= 0)
			{
				jsnArr.put(jsnRow);
			}
		}
		return jsnArr;
	}
	
	private void addPoint(JSONObject jsnUser, long lPoint) throws Exception
	{
		jsnUser.put("usepoint", jsnUser.optLong("usepoint") + lPoint);
	}
	
	//任务支付记录：1 发布，2 追加，3 终止退款
	private void addTaskPay(JSONObject jsnUser, int nType, long lPoint) throws Exception
	{
		jsnData.getJSONArray("taskpays").put(new JSONObject().put("userid", jsnUser.getInt("userid")).put("paydate", now())
				.put("paytype", nType).put("paypoint", lPoint).put("usepoint", jsnUser.getLong("usepoint")));
	}
	
	private static String now()
	{
		return new SimpleDateFormat(DATE_FORMAT).format(new Date());
	}
	
	/** As SockThread.getMD5Str: MD5 of the UTF-8 bytes, upper-case hex. */
	private static String md5(String str)
	{
		try
		{
			StringBuilder strBuff = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8)))
			{
				strBuff.append(String.format("%02X", b & 0xFF));
			}
			return strBuff.toString();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
