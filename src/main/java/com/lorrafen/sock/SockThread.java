/*
 * Keeps one TCP connection to a server and trades newline-terminated JSON commands with it,
 * turning each reply into an Android Handler message. Public request methods build an envelope
 * with uid, cmd, ver, seq, flg, cmp, rst and val, then pass it to appendCommand, which queues its
 * text in sendBuff and records it in mapCmdInfo by seq. SendThread writes sendBuff to the socket.
 * RecvThread connects, sends the first login, registration or SMS command and appends received
 * characters to recvBuff. AnalyThread cuts recvBuff at each CRLF, parses the line and dispatches
 * it through AnalyCommand to an on* handler; a request left unanswered for 30 seconds is fed back
 * in with rst 987654321. userLogin, called directly or through register, regiCode or resetPswd,
 * must run first because it stores the Handler and starts the three threads, which share the flags
 * and both buffers until userLogout stops them.
 */
package com.lorrafen.sock;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import com.lorrafen.util.SyhzBroadcast;

/**
 * Holds the session state that the request builders, the reply handlers and the three inner
 * threads share; every result reaches the caller only as a message on hndServer.
 */
public class SockThread {
	private final static String TAG = "SockThread";
	
	/**
	 * Characters read by RecvThread are appended here under a lock on this builder; AnalyThread
	 * takes the text before each CRLF and deletes it together with the CRLF.
	 */
	private StringBuilder	recvBuff = new StringBuilder(5 * 1024);
	/**
	 * Outgoing lines, each a JSON text followed by CRLF; a lock on this builder also guards
	 * mapCmdInfo, so queuing a command and recording it happen as one step.
	 */
	private StringBuilder	sendBuff = new StringBuilder(5 * 1024);
	/**
	 * Pending requests keyed by seq. An entry leaves when a reply with the same seq has been
	 * handled or when AnalyThread expires it after 30 seconds; a repeated seq replaces the earlier
	 * entry.
	 */
	private Map<Integer,SockCmdInfo>	mapCmdInfo = new HashMap<Integer, SockCmdInfo>();
	
	/**
	 * Time of the last write or successful login; SendThread queues a beat once 20 seconds pass
	 * without either.
	 */
	private long	lBeat = System.currentTimeMillis();
	/**
	 * Seconds since the epoch when this object was built, sent as "rnd" in every login, so it
	 * stays the same across reconnects of one instance.
	 */
	private long	lRandom = System.currentTimeMillis() / 1000;
	
	/**
	 * Server endpoint read by RecvThread on every connect attempt; the backup is what getHostIp
	 * returns when the domain can't be resolved.
	 */
	private String	strImDomain = "www.imserver.example";
	private String	strImBackup = "203.0.113.10";
	private int		nImPort = 8100;
	/**
	 * When both account and password are nonempty, RecvThread sends a login after each connect;
	 * the registration and reset paths set both to empty.
	 */
	private String	strAccount = "";
	private String	strPassword = "";
	private String	strDownUrl = "";
	/**
	 * Registration fields sent by userRegister and getSmsCode; whether strRegCode is empty decides
	 * which of the two RecvThread sends first.
	 */
	private String	strRegAcco = "";
	private String	strRegCode = "";
	private String	strRegPswd = "";
	private String	strRegNick = "";
	private String	strRegQq = "";
	private String	strRegWeixin = "";
	private String	strRegMobile = "";
	private String  strBossAcco = "";
	
	/**
	 * Set only by resetPswd; a nonempty value makes RecvThread send getSmsPswd.
	 */
	private String	strSmsAcco = "";
	
	/**
	 * Device id placed at the start of the "inf" text in each login.
	 */
	private String	strAndroid = "";
	/**
	 * Updated from "endtime" in task-detail replies and kept unchanged when a reply lacks that
	 * key.
	 */
	private String	strEndTime = "";
	
	/**
	 * jsnUser is replaced by successful login, user-info and info-update replies. The other four
	 * take the login reply's "wxn", "tbo", "xiz" and "zmt" objects when present and otherwise keep
	 * their earlier values.
	 */
	private JSONObject jsnUser = null;
	private JSONObject jsnWixi = null;
	private JSONObject jsnTaba = null;
	private JSONObject jsnXiza = null;
	private JSONObject jsnZimt = null;
	
	/**
	 * nUserId goes out as "uid" in every request and stays 0 until a login succeeds; nNewVer is
	 * the login reply's "ver", checked against INT_AD_VERSON.
	 */
	private int		nUserId = 0;
	private int		nNewVer = 0;

	/**
	 * bExit ends all three thread loops. bConn is true while a connected socket is in use. bAuto
	 * is set by the first successful login and changes how later login replies are forwarded and
	 * how long reconnects wait. bLogin enables beats and periodic system-message requests. bLogOk
	 * is what isLogin reports.
	 */
	private boolean	bExit = false;
	private boolean bConn = false;
	private boolean bAuto = false;
	private boolean	bLogin = false;
	private boolean bUpdate = false;
	private boolean bLogOk = false;
	
	/**
	 * RecvThread replaces client on each connect attempt; hndServer receives every result and must
	 * be set, as userLogin does, before the threads run.
	 */
	private Socket 	client = null;
	private Handler	hndServer = null;
	
	private RecvThread	thRecv = null;
	private SendThread	thSend = null;
	private AnalyThread	thAnaly = null;
	
	/**
	 * Sent as "ver" in every request; a login reply carrying a greater "ver" makes onSendLogin
	 * post MSG_UPDATEVER.
	 */
	public final static int	INT_AD_VERSON = 8;
	/**
	 * Command codes placed in "cmd"; replies carry the same code. AnalyCommand dispatches only
	 * some of them, and any other code reaches its default branch and is only logged.
	 */
	public final static int	CMD_USERBEAT = 1;
	public final static int	CMD_USERLOGIN = 2;
	public final static int	CMD_USERINFO = 3;
	public final static int	CMD_GETUSERINFO = 4;
	public final static int	CMD_UPDATEPSWD = 5;
	public final static int	CMD_GETRECHARGE = 6;
	public final static int	CMD_GETPENALTY = 7;
	public final static int	CMD_GETNOWTASK = 8;
	public final static int	CMD_GETOLDTASK = 9;
	public final static int	CMD_GETTASKCOMM = 10;
	public final static int	CMD_EXPTASKCOMM = 11;
	public final static int	CMD_SUCCCOMM = 12;
	public final static int	CMD_SUCALLCOM = 13;
	public final static int	CMD_BACKCOMM = 14;
	public final static int	CMD_STOPCOMM = 15;
	public final static int	CMD_UPDATETASK = 16;
	public final static int	CMD_SAVETASK = 17;
	public final static int	CMD_EDITTASK = 18;
	public final static int	CMD_DELETASK = 19;
	public final static int	CMD_STOPTASK = 20;
	public final static int	CMD_PAUSETASK = 21;
	public final static int	CMD_GETEXTRA = 22;
	public final static int	CMD_UPDATEEXTRA = 23;
	public final static int	CMD_SAVEEXTRA = 24;
	public final static int	CMD_EDITEXTRA = 25;
	public final static int	CMD_DELEEXTRA = 26;
	public final static int	CMD_STOPEXTRA = 27;
	public final static int	CMD_PAUSEEXTRA = 28;
	public final static int	CMD_GETTASKPAY = 29;
	public final static int	CMD_GETEXTRASIZE = 30;
	public final static int	CMD_BATCHTASK = 31;
	public final static int	CMD_BATCHEXTRA = 32;
	public final static int	CMD_BATCHBACK = 33;
	public final static int	CMD_EDITCOMM = 34;
	public final static int	CMD_GETBOSSINFO = 35;
	public final static int	CMD_GETBOSSUSER = 36;
	public final static int	CMD_GETBOSSREBATE = 37;
	public final static int	CMD_GETBOSSEXCH = 38;
	//微信计划
	public final static int	CMD_GETNOWWEIXIN = 39;
	public final static int	CMD_GETOLDWEIXIN = 40;
	public final static int	CMD_UPDATEWEIXIN = 41;
	public final static int	CMD_SAVEWEIXIN = 42;
	public final static int	CMD_EDITWEIXIN = 43;
	public final static int	CMD_DELEWEIXIN = 44;
	public final static int	CMD_STOPWEIXIN = 45;
	public final static int	CMD_PAUSEWEIXIN = 46;
	public final static int	CMD_SUCCWXVOTE = 47;
	public final static int	CMD_SUCALLWXVT = 48;
	public final static int	CMD_BACKWXVOTE = 49;
	public final static int	CMD_STOPWXVOTE = 50;
	public final static int	CMD_GETWEIXINVT = 51;
	public final static int	CMD_EXPWEIXINVT = 52;
	public final static int	CMD_DOWNWXVOTE = 53;
	public final static int	CMD_SAVETBSHOP = 54;
	public final static int	CMD_EDITTBSHOP = 55;
	public final static int	CMD_DELETBSHOP = 56;
	public final static int	CMD_GETTBSHOPLIST = 57;
	public final static int	CMD_SAVETBADDR = 58;
	public final static int	CMD_EDITTBADDR = 59;
	public final static int	CMD_DELETBADDR = 60;
	public final static int	CMD_GETTBADDRLIST = 61;
	public final static int	CMD_GETNOWTAOBAO = 62;
	public final static int	CMD_GETOLDTAOBAO = 63;
	public final static int	CMD_UPDATETAOBAO = 64;
	public final static int	CMD_SAVETAOBAO = 65;
	public final static int	CMD_EDITTAOBAO = 66;
	public final static int	CMD_DELETAOBAO = 67;
	public final static int	CMD_STOPTAOBAO = 68;
	public final static int	CMD_PAUSETAOBAO = 69;
	public final static int	CMD_SUCCTBVOTE = 70;
	public final static int	CMD_SUCALLTBVT = 71;
	public final static int	CMD_BACKTBVOTE = 72;
	public final static int	CMD_STOPTBVOTE = 73;
	public final static int	CMD_GETTAOBAOVT = 74;
	public final static int	CMD_EXPTAOBAOVT = 75;
	public final static int	CMD_DOWNTBVOTE = 76;
	//刷新金额
	public final static int	CMD_FLASHVALUE = 77;
	public final static int	CMD_SYSMESSAGE = 78;
	public final static int	CMD_SELFRECH = 79;
	public final static int	CMD_APPALYSIZE = 80;
	public final static int	CMD_SENDMESSAGE = 81;	
	public final static int	CMD_GETBRUSH = 82;
	public final static int	CMD_UPDATEBRUSH = 83;
	public final static int	CMD_SAVEBRUSH = 84;
	public final static int	CMD_EDITBRUSH = 85;
	public final static int	CMD_DELEBRUSH = 86;
	public final static int	CMD_STOPBRUSH = 87;
	public final static int	CMD_PAUSEBRUSH = 88;
	public final static int	CMD_BATCHBRUSH = 89;
	public final static int	CMD_GETNOWXIAZAI = 90;
	public final static int	CMD_GETOLDXIAZAI = 91;
	public final static int	CMD_UPDATEXIAZAI = 92;
	public final static int	CMD_SAVEXIAZAI = 93;
	public final static int	CMD_EDITXIAZAI = 94;
	public final static int	CMD_DELEXIAZAI = 95;
	public final static int	CMD_STOPXIAZAI = 96;
	public final static int	CMD_PAUSEXIAZAI = 97;
	public final static int	CMD_SUCCXZVOTE = 98;
	public final static int	CMD_SUCALLXZVT = 99;
	public final static int	CMD_BACKXZVOTE = 100;
	public final static int	CMD_STOPXZVOTE = 101;
	public final static int	CMD_GETXIAZAIVT = 102;
	public final static int	CMD_EXPXIAZAIVT = 103;
	public final static int	CMD_DOWNXZVOTE = 104;
	public final static int	CMD_GETNOWZIMEIT = 105;
	public final static int	CMD_GETOLDZIMEIT = 106;
	public final static int	CMD_UPDATEZIMEIT = 107;
	public final static int	CMD_SAVEZIMEIT = 108;
	public final static int	CMD_EDITZIMEIT = 109;
	public final static int	CMD_DELEZIMEIT = 110;
	public final static int	CMD_STOPZIMEIT = 111;
	public final static int	CMD_PAUSEZIMEIT = 112;
	public final static int	CMD_GETZIMEITVT = 113;
	public final static int	CMD_GETZMTDETAIL = 114;
	public final static int	CMD_GETZMTREPORT = 115;
	
	/**
	 * Registration and SMS commands that RecvThread can send right after connecting, before any
	 * login exists.
	 */
	public final static int	CMD_USERREGISTER = 116;
	public final static int	CMD_GETSMSCODE = 117;
	public final static int	CMD_GETSMSPSWD = 118;
	
	/**
	 * Takes effect at the next connect attempt, since RecvThread reads the domain and port at the
	 * start of each attempt.
	 */
	public void setImDemain(String strDomain, int nPort) {
		this.strImDomain = strDomain;
		this.nImPort = nPort;
	}
	public void setImBackUp(String strBackup) {
		this.strImBackup = strBackup;
	}
	/**
	 * Turns true on the first successful login reply; reconnects and failed re-logins leave it
	 * set, and only userLogout clears it.
	 */
	public boolean isLogin() {
		return this.bLogOk;
	}
	/**
	 * Returns the stored object itself, or null until a reply has set it.
	 */
	public JSONObject getUser() {
		return this.jsnUser;
	}
	public JSONObject getWixi() {
		return this.jsnWixi;
	}
	public JSONObject getTaba() {
		return this.jsnTaba;
	}
	public JSONObject getXiza() {
		return this.jsnXiza;
	}
	public JSONObject getZimt() {
		return this.jsnZimt;
	}
	public String getDownUrl() {
		return this.strDownUrl;
	}
	public String getEndTime() {
		return this.strEndTime;
	}
	
	/**
	 * Hashes the UTF-8 bytes of str with MD5 and writes each digest byte as two hex digits, giving
	 * a 32-character uppercase string; login and password changes send this form.
	 */
	public static String getMD5Str( String str) {  
		MessageDigest messageDigest = null;  

		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(str.getBytes("UTF-8"));

		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] byteArray = messageDigest.digest();
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			// toHexString drops the leading zero, so a byte of 0x0A gives "a" and is padded to
			// "0a", keeping every byte two characters wide.
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1){
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			}
			else{
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
			}
		}
		   
	    // Upper-casing makes that byte come out as "0A".
	    return md5StrBuff.toString().toUpperCase();
	}  

	public static String getHostIp(String strDomain, String strDefault) {
		String strIp;
		try {
			if (strDomain.indexOf("www") < 0 && strDomain.indexOf("com") < 0 && strDomain.indexOf("cn") < 0) {
				strIp = strDomain;
			} else {
				InetAddress add = InetAddress.getByName(strDomain);
				strIp = add.getHostAddress();
			}
		} catch (UnknownHostException e) {
			strIp = strDefault;
			e.printStackTrace();
		} catch (Exception e) {
			strIp = strDefault;
			e.printStackTrace();
		}		
	
		return strIp;
	}

	/**
	 * Calls the handler for the message's "cmd"; a message lacking "cmd" throws and is only
	 * logged. It runs both for parsed replies and for expired requests, which carry rst 987654321
	 * and the val this client sent, so every handler can get either kind.
	 */
	private void AnalyCommand(JSONObject jsnCmd)
	{
		try {
			switch (jsnCmd.getInt("cmd")) {
			case SockThread.CMD_USERLOGIN:		// 用户登陆
				onSendLogin(jsnCmd);
				break;
			case SockThread.CMD_USERINFO:// 用户资料变更
				onUpdateUserInfo(jsnCmd);
				break;
			case SockThread.CMD_GETUSERINFO:// 获取用户信息
				onGetUserInfo(jsnCmd);
				break;
			case SockThread.CMD_UPDATEPSWD:// 修改用户密码
				onUpdatePswd(jsnCmd);
				break;
			case SockThread.CMD_GETRECHARGE:// 获取用户充值记录
				onGetRecharge(jsnCmd);
				break;
			case SockThread.CMD_GETPENALTY:// 获取完成记录
				onGetPenalty(jsnCmd);
				break;
			case SockThread.CMD_GETNOWTASK:// 获取用今日任务
				onGetNowTask(jsnCmd);
				break;
			case SockThread.CMD_GETOLDTASK:// 获取往期任务
				onGetOldTask(jsnCmd);
				break;
			case SockThread.CMD_GETTASKCOMM:// 获取任务详细
				onGetTaskComm(jsnCmd);
				break;
			case SockThread.CMD_EXPTASKCOMM:// 批量获取用户详细
				onExpTaskComm(jsnCmd);
				break;
			case SockThread.CMD_SUCCCOMM:// 完成单个用户
				onSuccComm(jsnCmd);
				break;
			case SockThread.CMD_SUCALLCOM:// 完成全部用户
				onSucAllCom(jsnCmd);
				break;
			case SockThread.CMD_BACKCOMM:// 退回单个用户
				onBackComm(jsnCmd);
				break;
			case SockThread.CMD_STOPCOMM:// 暂停单个用户
				onStopComm(jsnCmd);
				break;
			case SockThread.CMD_UPDATETASK:// 升级任务
				onUpdateTask(jsnCmd);
				break;
			case SockThread.CMD_SAVETASK:// 添加任务
				onSaveTask(jsnCmd);
				break;
			case SockThread.CMD_EDITTASK:// 编辑任务
				onEditTask(jsnCmd);
				break;
			case SockThread.CMD_DELETASK:// 删除任务
				onDeleteTask(jsnCmd);
				break;
			case SockThread.CMD_STOPTASK:// 关闭任务
				onStopTask(jsnCmd);
				break;
			case SockThread.CMD_PAUSETASK:// 暂停任务
				onPauseTask(jsnCmd);
				break;
			case SockThread.CMD_BATCHBACK:// 批量退回
				onBatchBack(jsnCmd);
				break;
			case SockThread.CMD_EDITCOMM:// 修改信息
				onEditComm(jsnCmd);
				break;
			case SockThread.CMD_SYSMESSAGE:// 系统消息
				onSysMessage(jsnCmd);
				break;
			case SockThread.CMD_SELFRECH:// 自助充值
				onSelfRecharge(jsnCmd);
				break;
			case SockThread.CMD_USERBEAT:		// 用户心跳
				onSendBeat(jsnCmd);
				break;
			case SockThread.CMD_GETTASKPAY:// 说明资料
				onGetTaskPay(jsnCmd);
				break;
			case SockThread.CMD_USERREGISTER:	// 用户注册
				onUserRegister(jsnCmd);
				break;
			case SockThread.CMD_GETSMSCODE:	// 获取短信验证码
				OnGetSmsCode(jsnCmd);
				break;
			case SockThread.CMD_GETSMSPSWD:	// 获取短信密码
				OnGetSmsPswd(jsnCmd);
				break;
			// Codes with no handler, including the beat reply, end here.
			default:
				Log.e(SockThread.TAG, "数据有误:" + jsnCmd.toString());
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//发送心跳
	private void onSendBeat(JSONObject jsnCmd) {
	}
	
	//用户登录
	private void onSendLogin(JSONObject jsnCmd) {
		// Does nothing unless "rst" is present, and needs "val" to be an object; "url" and "ver"
		// are stored even when the login failed.
		try {
			Log.e(SockThread.TAG, "login rst:" + jsnCmd.optInt("rst"));
			if (jsnCmd.has("rst")) {
				// Captured before the success branch sets bAuto, so this tells the first login of
				// a session apart from automatic re-logins after a reconnect.
				boolean bOldAuto = this.bAuto;
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				if (jsnCmd.has("url")) {
					this.strDownUrl = jsnCmd.getString("url");
				} 
				if (jsnCmd.has("ver")) {
					this.nNewVer = jsnCmd.getInt("ver");
				}					
				// rst 1 means success; any other value, including the timeout marker, takes the
				// else branch.
				if (1 == jsnCmd.getInt("rst")) {
					this.nUserId = jsnVal.getInt("userid");		
					if (jsnCmd.has("wxn")) {
						this.jsnWixi = jsnCmd.getJSONObject("wxn");
					} 
					if (jsnCmd.has("tbo")) {
						this.jsnTaba = jsnCmd.getJSONObject("tbo");
					} 
					if (jsnCmd.has("xiz")) {
						this.jsnXiza = jsnCmd.getJSONObject("xiz");
					} 
					if (jsnCmd.has("zmt")) {
						this.jsnZimt = jsnCmd.getJSONObject("zmt");
					} 
					this.jsnUser = jsnVal;
					// Resets the beat timer so the first beat waits a full 20 seconds after login.
					this.lBeat = System.currentTimeMillis();
					this.bLogin = true;
					this.bAuto = true;
					this.bLogOk = true;
					// With INT_AD_VERSON at 8, a reply "ver" of 9 or more asks the UI to offer an
					// update.
					if (this.nNewVer > SockThread.INT_AD_VERSON) {
						this.hndServer.sendEmptyMessage(SyhzBroadcast.MSG_UPDATEVER);
					}
					// Every successful login, reconnects included, also posts the user object
					// under CMD_GETUSERINFO, so the screen showing user data refreshes.
					Message hndMsg = Message.obtain();
					hndMsg.what = SockThread.CMD_GETUSERINFO;	
					hndMsg.arg1 = jsnCmd.getInt("rst");
					hndMsg.obj =jsnVal.toString();
					this.hndServer.sendMessage(hndMsg);
				} else {
					// Clearing bLogin stops beats and periodic system-message requests; bAuto is
					// left as it was.
					this.bLogin = false;
				}
				// The login message itself is suppressed only when bAuto was already set and rst
				// is 1 or the timeout marker. For example, a re-login that succeeds posts only the
				// user-info message, a first login that succeeds posts both, and a rejection with
				// rst 0 is always posted.
				if (!(bOldAuto 
						&& (1 == jsnCmd.getInt("rst") || 987654321 == jsnCmd.getInt("rst")))) {
					Message hndMsg = Message.obtain();
					hndMsg.what = jsnCmd.getInt("cmd");	
					hndMsg.arg1 = jsnCmd.getInt("rst");
					hndMsg.obj =jsnVal.toString();
					this.hndServer.sendMessage(hndMsg);				
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//用户资料变更
	private void onUpdateUserInfo(JSONObject jsnCmd) {
		// A successful change replaces jsnUser with the returned object; any result, success or
		// not, is posted under the reply's cmd.
		try {
			if (jsnCmd.has("rst")) {
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				// An expired request has rst 987654321, so the stored user is left unchanged in
				// that case.
				if (1 == jsnCmd.getInt("rst")) {
					this.jsnUser = jsnVal;
				}
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取用户信息
	private void onGetUserInfo(JSONObject jsnCmd) {
		// Same handling as an info change: on rst 1 the stored user is refreshed, then the result
		// is posted.
		try {
			if (jsnCmd.has("rst")) {
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				if (1 == jsnCmd.getInt("rst")) {
					this.jsnUser = jsnVal; 
				}
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取短信验证码
	private void OnGetSmsCode(JSONObject jsnCmd) {
		// Posts the reply unchanged; getJSONObject throws when "val" is not an object, and then
		// nothing is posted.
		try {
			if (jsnCmd.has("rst")) {
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取短信密码
	private void OnGetSmsPswd(JSONObject jsnCmd) {
		// Forwards the reset reply; like the other handlers, a missing "rst" means nothing is
		// posted.
		try {
			if (jsnCmd.has("rst")) {
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//用户注册
	private void onUserRegister(JSONObject jsnCmd) {
		// Forwards the registration result; RecvThread sends the request after connecting while no
		// account and password are stored.
		try {
			if (jsnCmd.has("rst")) {
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//修改用户密码
	private void onUpdatePswd(JSONObject jsnCmd) {
		// Forwards the password-change result; this object keeps no copy of the new password.
		try {
			if (jsnCmd.has("rst")) {
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取所有记录
	private void onGetRecharge(JSONObject jsnCmd) {
		// Uses get rather than getJSONObject, so "val" may be an array or any other value; its
		// text form is posted.
		try {
			if (jsnCmd.has("rst")) {
				Object jsnVal = jsnCmd.get("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取说明信息
	private void onGetTaskPay(JSONObject jsnCmd) {
		// Same as the record handler: any kind of "val" is accepted and posted as text.
		try {
			if (jsnCmd.has("rst")) {
				Object jsnVal = jsnCmd.get("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取审核未过记录
	private void onGetPenalty(JSONObject jsnCmd) {
		// Accepts any kind of "val", like the other list handlers.
		try {
			if (jsnCmd.has("rst")) {
				Object jsnVal = jsnCmd.get("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//系统消息
	private void onSysMessage(JSONObject jsnCmd) {
		// Replies to the requests that SendThread queues every ten minutes arrive here too, so the
		// Handler gets them without any UI action.
		try {
			if (jsnCmd.has("rst")) {
				Object jsnVal = jsnCmd.get("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//自助充值
	private void onSelfRecharge(JSONObject jsnCmd) {
		// Needs "val" to be an object; other kinds throw and nothing is posted.
		try {
			if (jsnCmd.has("rst")) {
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取今日任务
	private void onGetNowTask(JSONObject jsnCmd) {
		// Any kind of "val" is passed on as text.
		try {
			if (jsnCmd.has("rst")) {
				Object jsnVal = jsnCmd.get("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取往期任务
	private void onGetOldTask(JSONObject jsnCmd) {
		// Handles past tasks the same way as today's tasks.
		try {
			if (jsnCmd.has("rst")) {
				Object jsnVal = jsnCmd.get("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取完成信息
	private void onGetTaskComm(JSONObject jsnCmd) {
		// arg2 carries the "succ" flag that getTaskComm sent, so the receiver can tell which list
		// it asked for; a reply without "succ" throws before posting.
		try {
			if (jsnCmd.has("rst")) {
				Object jsnVal = jsnCmd.get("val");
				// optString keeps the current value when the reply has no "endtime".
				this.strEndTime = jsnCmd.optString("endtime", this.strEndTime);
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.arg2 = (jsnCmd.getBoolean("succ") ? 1 : 0);
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	//批量获取用户详细
	private void onExpTaskComm(JSONObject jsnCmd) {
		// Any kind of "val" is passed on as text.
		try {
			if (jsnCmd.has("rst")) {
				Object jsnVal = jsnCmd.get("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	//完成单个用户
	private void onSuccComm(JSONObject jsnCmd) {
		// The single-item and all-items completion handlers, the return handler and the pause
		// handler below all need an object "val" and post it unchanged.
		try {
			if (jsnCmd.has("rst")) {
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//完成多个用户
	private void onSucAllCom(JSONObject jsnCmd) {
		// Same forwarding as for a single item.
		try {
			if (jsnCmd.has("rst")) {
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//退回单个用户
	private void onBackComm(JSONObject jsnCmd) {
		// Same forwarding as the completion handlers.
		try {
			if (jsnCmd.has("rst")) {
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	//暂停用户
	private void onStopComm(JSONObject jsnCmd) {
		// Same forwarding as the completion handlers.
		try {
			if (jsnCmd.has("rst")) {
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	//升级任务
	private void onUpdateTask(JSONObject jsnCmd) {
		// The task upgrade, save, edit, delete, stop and pause handlers below all forward an
		// object "val" unchanged.
		try {
			if (jsnCmd.has("rst")) {
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	//添加任务
	private void onSaveTask(JSONObject jsnCmd) {
		// Same forwarding as the upgrade handler.
		try {
			if (jsnCmd.has("rst")) {
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	//编辑任务
	private void onEditTask(JSONObject jsnCmd) {
		// Same forwarding as the upgrade handler.
		try {
			if (jsnCmd.has("rst")) {
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);			
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//删除任务
	private void onDeleteTask(JSONObject jsnCmd) {
		// Same forwarding as the upgrade handler.
		try {
			if (jsnCmd.has("rst")) {
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//关闭任务
	private void onStopTask(JSONObject jsnCmd) {
		// Same forwarding as the upgrade handler.
		try {
			if (jsnCmd.has("rst")) {
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	//暂停任务
	private void onPauseTask(JSONObject jsnCmd) {
		// Same forwarding as the upgrade handler.
		try {
			if (jsnCmd.has("rst")) {
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	//批次退回
	private void onBatchBack(JSONObject jsnCmd) {
		// Needs an object "val" like the single-item handlers.
		try {
			if (jsnCmd.has("rst")) {
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//编辑账号
	private void onEditComm(JSONObject jsnCmd) {
		// Last of the forward-only handlers; its result is posted under the reply's cmd.
		try {
			if (jsnCmd.has("rst")) {
				JSONObject jsnVal = jsnCmd.getJSONObject("val");
				Message hndMsg = Message.obtain();
				hndMsg.what = jsnCmd.getInt("cmd");	
				hndMsg.arg1 = jsnCmd.getInt("rst");
				hndMsg.obj =jsnVal.toString();
				this.hndServer.sendMessage(hndMsg);			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
		
	/**
	 * Records the command with the current time and queues its text plus CRLF, all under the
	 * sendBuff lock, so AnalyThread never sees a request in the map that SendThread cannot yet
	 * send. A command without "seq" throws before anything is recorded or queued.
	 */
	private void appendCommand(JSONObject jsnCmd) {
		try {
			SockCmdInfo	cmdInfo = new SockCmdInfo();
			cmdInfo.jsnCmd = jsnCmd;
			cmdInfo.lTime = System.currentTimeMillis();
			synchronized(this.sendBuff) {
				this.mapCmdInfo.put(jsnCmd.getInt("seq"),cmdInfo);
				this.sendBuff.append(jsnCmd.toString());
				this.sendBuff.append("\r\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Works only when there is no socket or the socket is closed, and returns 1 in that case or 0
	 * while a socket is open. It stores the handler and credentials and clears bExit and bAuto;
	 * the threads are created only when none exist, and the login itself is sent by RecvThread
	 * after it connects.
	 */
	public int userLogin(Handler hnd,String strAcco, String strPswd, String strAndId) {
		int nResult = 0;
		if (null == this.client || this.client.isClosed()) {
			this.hndServer = hnd;
			this.strAccount = strAcco;
			this.strPassword = strPswd;
			this.strAndroid = strAndId;
			this.bExit = false;
			this.bAuto = false;
			// Reusing running threads keeps a second call from starting a second set of loops on
			// the same buffers.
			if (null == this.thRecv) {
				this.thRecv = new RecvThread();
				this.thSend = new SendThread();
				this.thAnaly = new AnalyThread();
				this.thRecv.start();
				this.thSend.start();
				this.thAnaly.start();				
			}
			nResult = 1;
		}
		
		return nResult;
	}
	
	/**
	 * Sets every flag false and bExit true, then closes the socket so a blocked read returns, and
	 * empties both buffers. It sleeps three seconds so the loops can see bExit before they are
	 * interrupted and dropped, and it always returns 0.
	 */
	public int userLogout() {
		try {
			this.bExit = true;
			this.bAuto = false;
			this.bLogin = false;
			this.bConn = false;
			this.bLogOk = false;
			if (null != this.client && !this.client.isClosed()) {
				this.client.close();
			}
			this.sendBuff.setLength(0);
			this.recvBuff.setLength(0);
			Thread.sleep(3000);
			
			this.thRecv.interrupt();
			this.thSend.interrupt();
			this.thAnaly.interrupt();
			this.thRecv = null;
			this.thSend = null;
			this.thAnaly = null;
			
			Log.e(SockThread.TAG,"userLogout()");
		} catch (Exception e) {
			Log.e(SockThread.TAG,"退出线程出现例外!");
			e.printStackTrace();
		}
		return 0;
	}

	
	/**
	 * Like every request builder here, it does nothing and returns 0 unless a socket is connected;
	 * otherwise it queues the command and returns 1, so 1 means queued, not answered.
	 */
	public int sendBeat() {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				JSONObject jsnVal = new JSONObject();
				jsnVal.put("beat", 1);
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_USERBEAT);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * Sends the account with the MD5 of the password, never the plain password, plus sys 2, the
	 * device text and the per-instance "rnd".
	 */
	public int sendLogin() {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				JSONObject jsnVal = new JSONObject();
				jsnVal.put("acco", this.strAccount);
				jsnVal.put("pswd",getMD5Str(this.strPassword));	
				
				// Produces semicolon-separated pairs, for example "ANDROID_ID: x;Product: y;..."
				// with the same field order each time.
				StringBuffer	strBuff = new StringBuffer();
				strBuff.append("ANDROID_ID: "+ this.strAndroid);
				strBuff.append(";Product: " + Build.PRODUCT);
				strBuff.append(";CPU_ABI: " + Build.CPU_ABI);
				strBuff.append(";nSDK_INT: " + Build.VERSION.SDK_INT);
				strBuff.append(";DEVICE: "+ Build.DEVICE);
				strBuff.append(";DISPLAY: " + Build.DISPLAY);
				strBuff.append(";nUSER: " + Build.USER);
				
				jsnVal.put("sys",2);
				jsnVal.put("inf",strBuff.toString());
				jsnVal.put("rnd", this.lRandom);
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_USERLOGIN);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return nResult;
	}

	/**
	 * The caller's object is sent as "val" unchanged; the reply updates jsnUser when it succeeds.
	 */
	public int updateUserInfo(JSONObject jsnVal) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_USERINFO);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * Sends an empty "val"; the server identifies the user by "uid".
	 */
	public int getUserInfo() {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				JSONObject jsnVal = new JSONObject();
				
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_GETUSERINFO);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	
	/**
	 * Clears the login credentials so RecvThread takes the registration path after connecting. An
	 * empty registration code makes it send getSmsCode first, while a filled one makes it send
	 * userRegister; the return value is that of userLogin.
	 */
	public int register(Handler hnd, 
			String strRegAcco, 
			String strRegCode, 
			String strRegPswd, 
			String strRegNick, 
			String strRegQq, 
			String strRegWeixin, 
			String strRegMobile,
			String strBossAcco) {

		this.strAccount = "";
		this.strPassword = "";
		this.strRegAcco = strRegAcco;
		this.strRegCode = strRegCode;
		this.strRegPswd = strRegPswd;
		this.strRegNick = strRegNick;
		this.strRegQq = strRegQq;
		this.strRegWeixin = strRegWeixin;
		this.strRegMobile = strRegMobile;
		this.strBossAcco = strBossAcco;
		this.strSmsAcco = "";
		return userLogin(hnd, "","","");
	}

	
	/**
	 * Stores the same fields as register, and RecvThread again picks getSmsCode or userRegister by
	 * whether strRegCode is empty.
	 */
	public int regiCode(Handler hnd, 
			String strRegAcco, 
			String strRegCode, 
			String strRegPswd, 
			String strRegNick, 
			String strRegQq, 
			String strRegWeixin, 
			String strRegMobile,
			String strBossAcco) {

		this.strAccount = "";
		this.strPassword = "";
		this.strRegAcco = strRegAcco;
		this.strRegCode = strRegCode;
		this.strRegPswd = strRegPswd;
		this.strRegNick = strRegNick;
		this.strRegQq = strRegQq;
		this.strRegWeixin = strRegWeixin;
		this.strRegMobile = strRegMobile;
		this.strBossAcco = strBossAcco;
		this.strSmsAcco = "";
		return userLogin(hnd, "","","");
	}

	/**
	 * Empties every login and registration field and stores only the SMS account, which makes
	 * RecvThread send getSmsPswd after connecting.
	 */
	public int resetPswd( Handler hnd,String strSmsAcco) {

		this.strAccount = "";
		this.strPassword = "";
		this.strRegAcco = "";
		this.strRegCode = "";
		this.strRegPswd = "";
		this.strRegNick = "";
		this.strRegQq = "";
		this.strRegWeixin = "";
		this.strRegMobile = "";
		this.strBossAcco = "";
		this.strSmsAcco = strSmsAcco;
		return userLogin(hnd, "","","");
	}

	/**
	 * Sends all stored registration fields with sys 2; the password is sent as stored, without
	 * hashing.
	 */
	public int userRegister() {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				JSONObject jsnVal = new JSONObject();
				jsnVal.put("regacco", this.strRegAcco);
				jsnVal.put("regcode", this.strRegCode);
				jsnVal.put("regpswd", this.strRegPswd);
				jsnVal.put("regnick", this.strRegNick);
				jsnVal.put("regqq", this.strRegQq);
				jsnVal.put("regweixin", this.strRegWeixin);
				jsnVal.put("regmobile", this.strRegMobile);
				jsnVal.put("bossacco", this.strBossAcco);
				jsnVal.put("sys",2);
			
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_USERREGISTER);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return nResult;
	}
	
	/**
	 * Carries the same fields as userRegister but under CMD_GETSMSCODE; RecvThread sends it while
	 * the registration code is still empty.
	 */
	public int getSmsCode() {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				JSONObject jsnVal = new JSONObject();
				jsnVal.put("regacco", this.strRegAcco);
				jsnVal.put("regcode", this.strRegCode);
				jsnVal.put("regpswd", this.strRegPswd);
				jsnVal.put("regnick", this.strRegNick);
				jsnVal.put("regqq", this.strRegQq);
				jsnVal.put("regweixin", this.strRegWeixin);
				jsnVal.put("regmobile", this.strRegMobile);
				jsnVal.put("bossacco", this.strBossAcco);
				jsnVal.put("sys",2);
			
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_GETSMSCODE);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return nResult;
	}

	/**
	 * Sends only the SMS account as "acco".
	 */
	public int getSmsPswd() {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				JSONObject jsnVal = new JSONObject();
				jsnVal.put("acco", this.strSmsAcco);
			
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_GETSMSPSWD);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return nResult;
	}

	/**
	 * Both passwords go through getMD5Str, the same form sendLogin uses, so the values compared by
	 * the server match.
	 */
	public int updatePswd(String strOldPswd, String strNewPswd) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				JSONObject jsnVal = new JSONObject();
				jsnVal.put("oldpswd", getMD5Str(strOldPswd));
				jsnVal.put("newpswd", getMD5Str(strNewPswd));	
			
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_UPDATEPSWD);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return nResult;
	}

	/**
	 * The caller's object is sent as "val" unchanged, as in every builder that takes jsnVal.
	 */
	public int getRecharge(JSONObject jsnVal) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_GETRECHARGE);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * Same envelope as the record request, under CMD_GETTASKPAY.
	 */
	public int getTaskPay(JSONObject jsnVal) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_GETTASKPAY);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * Same envelope as the record request, under CMD_GETPENALTY.
	 */
	public int getPenalty(JSONObject jsnVal) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_GETPENALTY);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}
	
	/**
	 * SendThread calls this every ten minutes while bLogin is true; "auto" is sent as false.
	 */
	public int sysMessage() {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				JSONObject jsnVal = new JSONObject();
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_SYSMESSAGE);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				jsnCmd.put("auto", false);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * The reply is handled by onSelfRecharge, which needs an object "val".
	 */
	public int selfRecharge(JSONObject jsnVal) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_SELFRECH);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * Adds "auto": false to the usual envelope, as sysMessage and getOldTask do.
	 */
	public int getNowTask(JSONObject jsnVal) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_GETNOWTASK);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				jsnCmd.put("auto", false);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * Same as getNowTask but under CMD_GETOLDTASK.
	 */
	public int getOldTask(JSONObject jsnVal) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_GETOLDTASK);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				jsnCmd.put("auto", false);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * "succ" travels with the request and is read back from the reply into arg2 by onGetTaskComm,
	 * which also covers the timeout case because the expired request still holds it.
	 */
	public int getTaskComm(JSONObject jsnVal, boolean bSucc) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_GETTASKCOMM);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				jsnCmd.put("succ", bSucc);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * Same envelope as the other list requests, under CMD_EXPTASKCOMM.
	 */
	public int expTaskComm(JSONObject jsnVal) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_EXPTASKCOMM);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * The completion, return, stop, task and batch builders from here on differ only in "cmd".
	 */
	public int succComm(JSONObject jsnVal) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_SUCCCOMM);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * Same envelope under CMD_SUCALLCOM.
	 */
	public int sucAllCom(JSONObject jsnVal) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_SUCALLCOM);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * Same envelope under CMD_BACKCOMM.
	 */
	public int backComm(JSONObject jsnVal) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_BACKCOMM);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * Same envelope under CMD_STOPCOMM.
	 */
	public int stopComm(JSONObject jsnVal) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_STOPCOMM);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * Same envelope under CMD_SAVETASK.
	 */
	public int saveTask(JSONObject jsnVal) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_SAVETASK);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * Same envelope under CMD_EDITTASK.
	 */
	public int editTask(JSONObject jsnVal) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_EDITTASK);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * Same envelope under CMD_DELETASK.
	 */
	public int deleteTask(JSONObject jsnVal) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_DELETASK);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * Same envelope under CMD_STOPTASK.
	 */
	public int stopTask(JSONObject jsnVal) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_STOPTASK);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * Same envelope under CMD_PAUSETASK.
	 */
	public int pauseTask(JSONObject jsnVal) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_PAUSETASK);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}
	
	/**
	 * Same envelope under CMD_BATCHBACK.
	 */
	public int batchBack(JSONObject jsnVal) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_BATCHBACK);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}

	/**
	 * Same envelope under CMD_EDITCOMM.
	 */
	public int editComm(JSONObject jsnVal) {
		int nResult = 0;
		if (this.bConn) {
			try {
				JSONObject jsnCmd = new JSONObject();	
				jsnCmd.put("uid", this.nUserId);
				jsnCmd.put("cmd", SockThread.CMD_EDITCOMM);
				jsnCmd.put("ver", SockThread.INT_AD_VERSON);
				jsnCmd.put("seq", SockSeq.getSeq());			
				jsnCmd.put("flg", 1);
				jsnCmd.put("cmp", 0);
				jsnCmd.put("rst", 0);
				jsnCmd.put("val", jsnVal);
				this.appendCommand(jsnCmd);
				
				nResult = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return nResult;
	}
	
	/**
	 * Each pass takes at most one line from recvBuff and handles it at once; when no full line is
	 * waiting, it expires one old request and sleeps 200 ms, so lines are drained without delay.
	 */
	private class AnalyThread extends Thread {
		
		/**
		 * tempBuff holds the line being parsed, and jsnCmd is shared between the parse branch and
		 * the timeout branch, which both set it back to null.
		 */
		StringBuilder	tempBuff = new StringBuilder(5 * 1024);
		JSONObject		jsnCmd = null;
		
		public void run() {	
			while (!SockThread.this.bExit) {
				try {
					//提取数据
					synchronized(SockThread.this.recvBuff) {
						// Only complete lines are taken; a partial line stays in recvBuff until a
						// later read adds its CRLF.
						int	nIndex = SockThread.this.recvBuff.indexOf("\r\n");
						if(nIndex >= 0) {
							tempBuff.append(SockThread.this.recvBuff.substring(0, nIndex));
							// Removes the line and its two-character CRLF; with "{a}\r\n{b" the
							// first three characters are copied and the first five removed,
							// leaving "{b".
							SockThread.this.recvBuff.replace(0, nIndex + 2,"");
						}										
					}
					//解析数据
					if (tempBuff.length() > 0) { 
						try {
							Log.e(TAG,"Analy Len:"+tempBuff.length());
							// A line that is not valid JSON is logged and then discarded when
							// tempBuff is cleared.
							jsnCmd = new JSONObject(tempBuff.toString());
							AnalyCommand(jsnCmd);
							synchronized(sendBuff) {
								// Clearing the pending entry stops the timeout branch from
								// reporting a request that has been answered; a reply without
								// "seq" throws here and its entry later expires.
								SockThread.this.mapCmdInfo.remove(jsnCmd.getInt("seq"));
							}
							jsnCmd = null;
							
						} catch (Exception e) {
							Log.e(TAG,"数据例外:"+tempBuff.toString());
							e.printStackTrace();
						}
						tempBuff.setLength(0);
					} else {
						//处理超时
						try {							
							synchronized(sendBuff) {
								// Breaks right after removing one entry, so the map is never
								// changed while the iteration goes on, and at most one request
								// expires per pass.
								for (Map.Entry<Integer, SockCmdInfo> cmdEntry : SockThread.this.mapCmdInfo.entrySet()) {
									// A request queued at time 1000 expires at the first pass
									// after 31000 ms.
									if (cmdEntry.getValue().lTime + 30 * 1000 < System.currentTimeMillis()) {
										jsnCmd = cmdEntry.getValue().jsnCmd;
										SockThread.this.mapCmdInfo.remove(cmdEntry.getKey());
										break;
									}
								}
							}
							if (null != jsnCmd) {
								Log.e(TAG,"Analy timeout Len:"+jsnCmd.toString().length());
								// The marker rst makes handlers report a failure; onSendLogin also
								// uses it to hide timed-out automatic re-logins.
								jsnCmd.put("rst",987654321);
								AnalyCommand(jsnCmd);
								jsnCmd = null;
							}
						} catch (Exception e) {
							Log.e(TAG,"超时数据例外:"+tempBuff.toString());
							e.printStackTrace();
						}								
						//休眠
						Thread.sleep(200);
					}
				} catch (Exception e) {
					Log.e(TAG,"分析出现例外！"+e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each outer pass is one connect attempt followed, if it works, by reading until the socket
	 * fails or closes; nErro counts failed attempts in a row.
	 */
	private class RecvThread extends Thread {
		
		/**
		 * Start of the current wait before the next connect attempt.
		 */
		private long lTimeout = 0;
		
		public void run() {
			// Reads up to 1024 characters at a time; line boundaries don't matter here because
			// AnalyThread does the framing.
			char[] 			szReadBuff = new char[1024];
			BufferedReader 	inReader = null;
			int 			nErro = 0;	
			
			while (!SockThread.this.bExit) {
				//连接SOCK
				nErro++;
				// bConn is cleared first so SendThread leaves its write loop before the socket is
				// replaced.
				try {
					SockThread.this.bConn = false;
					if (null != SockThread.this.client && !SockThread.this.client.isClosed()) {
						SockThread.this.client.close();
					}					
					// The host is resolved again on every attempt, so a changed domain or backup
					// takes effect without a restart.
					String strIp = getHostIp(SockThread.this.strImDomain, SockThread.this.strImBackup);
					Log.e(TAG,"连接sock(" + strIp + ":"+ SockThread.this.nImPort + ")！");					
					SocketAddress sockAddr = new InetSocketAddress(strIp,SockThread.this.nImPort); 
					SockThread.this.client = new Socket();
					// Fails after two seconds if the server doesn't accept.
					SockThread.this.client.connect(sockAddr, 2000);
					nErro = 0;
					SockThread.this.bConn = true;
				} catch (Exception e) {
					SockThread.this.bConn = false;
					Log.e(TAG,"连接sock出现例外！");
					e.printStackTrace();
				} 
				
				//发送连接消息
				Message	hndMsg = Message.obtain();
				// Posted after every attempt: arg1 is 1 when connected and arg2 is 1 once a login
				// has succeeded in this session.
				hndMsg.what = SyhzBroadcast.MSG_SOCKRESULT;
				hndMsg.arg1 = (SockThread.this.bConn ? 1 : 0);
				hndMsg.arg2 = (SockThread.this.bAuto ? 1 : 0);
				SockThread.this.hndServer.sendMessage(hndMsg);
				
				//接收数据
				if (SockThread.this.bConn) {
					try {
						// Stored credentials win; otherwise a registration account with no code
						// gets getSmsCode, a stored SMS account gets getSmsPswd, and anything else
						// gets userRegister.
						if (SockThread.this.strAccount.length() > 0 
								&& SockThread.this.strPassword.length() > 0) {
							sendLogin();									
						} else {
							if (SockThread.this.strRegAcco.length() > 0 &&
								SockThread.this.strRegCode.length() <= 0) {
								getSmsCode();									
							} else {
								if (SockThread.this.strSmsAcco.length() > 0) {
									getSmsPswd();									
								} else {
									userRegister();									
								}
							}
						}						
						Log.e(TAG,"登录，接收数据！");
						int nReadLen = 0;
						// Decodes as GBK, the same charset SendThread writes with.
						inReader = new BufferedReader(new InputStreamReader(SockThread.this.client.getInputStream(),"GBK"));
						while (!SockThread.this.bExit && !SockThread.this.client.isClosed()) {	
							// Blocks until data arrives; -1 means the server closed the stream.
							nReadLen = inReader.read(szReadBuff , 0, 1024);
							Log.e(TAG,"Recv Len:"+nReadLen);
							switch (nReadLen) {
							case -1:
								Log.e(TAG,"接收出错,停止接收...");
								// Closing and throwing sends control to the catch below, which
								// waits before the next connect attempt.
								SockThread.this.client.close();
								throw new Exception("recv error -1");
							case 0:
								Log.e(TAG,"没有数据,继续接收...");
								break;
							default: 
								// Appends under the recvBuff lock so AnalyThread never reads a
								// half-appended chunk.
								synchronized(SockThread.this.recvBuff) {
									SockThread.this.recvBuff.append(szReadBuff,0,nReadLen);
								}								
								break;
							}
						}
					} catch (Exception e) {
						// Waits three seconds in 500 ms steps, checking bExit each step so a
						// logout is not held up.
						SockThread.this.bConn = false;
						Log.e(TAG,"sock接收出现例外！"+e.getMessage());
						e.printStackTrace();
						try {
							this.lTimeout = System.currentTimeMillis();
							while (!SockThread.this.bExit
									&& this.lTimeout + 3 * 1000 > System.currentTimeMillis()) {
								Thread.sleep(500);
							}
						} catch (Exception ee) {
							ee.printStackTrace();
						}
					}
					
				} else {
					//重连
					try {
						// After a login has succeeded, failed connects are retried forever with
						// 10-second waits. Before that, the first two failures wait three seconds
						// each, and the third failure in a row ends the session: nErro reaches 3
						// on that pass.
						if (SockThread.this.bAuto) {
							this.lTimeout = System.currentTimeMillis();
							while (!SockThread.this.bExit
									&& this.lTimeout + 10 * 1000 > System.currentTimeMillis()) {
								Thread.sleep(500);
							}
						} else {
							if (nErro < 3) {
								this.lTimeout = System.currentTimeMillis();
								while (!SockThread.this.bExit
										&& this.lTimeout + 3 * 1000 > System.currentTimeMillis()) {
									Thread.sleep(500);
								}
							} else {
								// Setting bExit here also ends SendThread and AnalyThread.
								SockThread.this.bExit = true;
								SockThread.this.bAuto = false;
								SockThread.this.bLogin = false;
								if (null != SockThread.this.client && !SockThread.this.client.isClosed()) {
									SockThread.this.client.close();
								}
							}
						}						
					} catch (Exception e) {
						Log.e(TAG,"重连sock出现例外！" + e.getMessage());
						e.printStackTrace();
					}					
				}
			}	
		}
	}
	
	/**
	 * 发送线程
	 */
	private class SendThread extends Thread {
		
		/**
		 * bSleep is true when this pass wrote nothing. lMesg starts 500 seconds in the past, so
		 * with the 600-second period the first system-message request is queued about 100 seconds
		 * after the thread starts.
		 */
		private boolean bSleep = false;
		private long	lMesg = System.currentTimeMillis() - 500 * 1000;
		
		public void run() {
			while (!SockThread.this.bExit) {
				if (SockThread.this.bConn) {
					try {
						// A new writer is made for each connection, because RecvThread replaces
						// the socket on every attempt.
						PrintWriter outWriter = new PrintWriter(
								new OutputStreamWriter(SockThread.this.client.getOutputStream(), "GBK"), true);
						// Leaves as soon as RecvThread clears bConn, then waits in the outer loop
						// for the next connection.
						while (!SockThread.this.bExit && SockThread.this.bConn && !SockThread.this.client.isClosed()) {
							
							this.bSleep = true;
							
							//发送数据
							synchronized (SockThread.this.sendBuff) {
								if (SockThread.this.sendBuff.length() > 0) {
									this.bSleep = false;
									// Any write resets the beat timer, so beats go out only on an
									// idle link.
									SockThread.this.lBeat = System.currentTimeMillis();
									outWriter.print(SockThread.this.sendBuff.toString());
									outWriter.flush();
									Log.e(TAG,"Send Len:" + 
											SockThread.this.sendBuff.length());
									// Cleared inside the same lock as the write, so a command
									// appended by another thread can't be dropped between writing
									// and clearing.
									SockThread.this.sendBuff.setLength(0);
								}
							}
							//发送心跳
							if (SockThread.this.bLogin
									&& SockThread.this.lBeat + 20 * 1000 < System.currentTimeMillis()) {
								// The timer is reset before sendBeat queues the beat, which is
								// written on the next pass and resets lBeat again.
								SockThread.this.lBeat = System.currentTimeMillis();
								sendBeat();
							}
							//发送消息
							if (SockThread.this.bLogin
									&& this.lMesg + 10 * 60 * 1000 < System.currentTimeMillis()) {
								// Repeats every ten minutes for as long as bLogin stays true.
								this.lMesg = System.currentTimeMillis();
								sysMessage();
							}
							//休眠
							if (this.bSleep) {
								// Sleeps only after an idle pass, so a backlog is written without
								// delay.
								Thread.sleep(200);
							}
							
						}
					} catch (Exception e) {	
						// A write failure ends this connection's loop; the outer loop resumes when
						// RecvThread sets bConn again.
						Log.e(TAG,"sock发送出现例外！" + e.getMessage());
						e.printStackTrace();
					}
				} else {
					//休眠
					try {
						// Polls every 200 ms for a new connection or for bExit.
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
			}
		}	
	}
	
}
