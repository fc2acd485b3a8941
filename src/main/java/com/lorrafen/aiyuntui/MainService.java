/*
 * Runs as a background Android service that forwards requests from the app's screens to a
 * SockThread connection and sends the replies back to the screens as broadcasts limited to this
 * package. Screens start the service with STARTCLASS and STARTQUERY extras. onStart branches on
 * those two values: it either calls a SockThread method or answers at once from cached state, such
 * as the logged-in user's JSON, the selected task id and address, or the task JSON held in
 * jsnTask. SockThread results come back as Messages on hndService, which is passed to SockThread
 * in the login, register, code and reset calls. A switch on msg.what picks a send* method, which
 * copies what, arg1 and obj into an Intent with a screen-specific action and sends it through
 * sendAppBroadcast. onCreate sets up the server address, storage path, device id, wake lock and
 * notification, sound and vibration helpers before any request is served, and onDestroy logs out
 * and releases them.
 */
package com.lorrafen.aiyuntui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lorrafen.sock.SockThread;
import com.lorrafen.util.TTToast;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import com.lorrafen.util.SyhzBroadcast;

/**
 * Holds login credentials and the current selection as plain fields for as long as the process
 * lives. Because of this, a screen that starts the service later can be answered from memory
 * without a new network request.
 */
public class MainService extends Service {
	// 类属性
	private static final String TAG = "MainService"; // 类名
	
	// 服务属性
	private PowerManager.WakeLock wkLock = null; // WakeLock属性
	private MediaPlayer mPlayer = null; // 声音播放
	private Vibrator mVibrator = null; // 震动对象
	private NotificationManager mNotiManager = null; // 通知对象
	private String strBasePath = ""; // 文件路径
	private String strAccount = ""; // 用户账号
	private String strPassword = ""; // 用户密码
	/**
	 * Task id chosen on TaskActivity's looktask request; it stays 0 until then. ListActivity and
	 * ExportActivity read it back on load, together with strSeleAddress.
	 */
	private int nSeleTaskId = 0;
	private String strSeleAddress = "";
	/**
	 * Set only by TaskActivity's flashTaskInfo request and read back by DetailActivity's load
	 * request. flashTaskInfo must therefore run before DetailActivity loads.
	 */
	private JSONObject jsnTask = null;
	
	// 成员变量
	private String strAndroid = "tt-" + System.currentTimeMillis(); // 机器码
	/**
	 * The one connection object for the service's lifetime. Every request and the logout in
	 * onDestroy go through this same instance.
	 */
	private SockThread sockThread = new SockThread(); // 客户线程对象
	
	// Service Handler
	private Handler hndService = new Handler() {
		// The no-argument Handler binds to the Looper of the thread that constructs the service,
		// normally the main thread, so every send* method below runs there.
		@Override
		public void handleMessage(Message msg) {
			// Codes from SyhzBroadcast cover connection, version and file-transfer events, and
			// codes from SockThread cover command replies. Any code not listed here is ignored.
			switch (msg.what) {
			// Connection state change. This case may clear the credentials and log out before it
			// notifies the UI.
			case SyhzBroadcast.MSG_SOCKRESULT:
				sendSockMessage(msg);
				break;
			// All three upload stages share one handler, and that handler sends no broadcast.
			case SyhzBroadcast.MSG_FILEUPBEG:
			case SyhzBroadcast.MSG_FILEUPVAL:
			case SyhzBroadcast.MSG_FILEUPEND:
				sendFileUpMessage(msg);
				break;
			case SyhzBroadcast.MSG_FILEDOWNBEG:
			case SyhzBroadcast.MSG_FILEDOWNVAL:
			case SyhzBroadcast.MSG_FILEDOWNEND:
				sendFileDownMessage(msg);
				break;
			case SyhzBroadcast.MSG_UPDATEVER:
				sendVersonMessage(msg);
				break;
			case SockThread.CMD_USERLOGIN:
				sendLoginMessage(msg);
				break;
			case SockThread.CMD_GETUSERINFO:
				sendGetUserMessage(msg);
				break;
			case SockThread.CMD_USERREGISTER:
				sendUserRegister(msg);
				break;
			case SockThread.CMD_USERINFO:
				sendUserMessage(msg);
				break;
			case SockThread.CMD_GETSMSCODE:
				sendGetSmsCode(msg);
				break;
			case SockThread.CMD_GETSMSPSWD:
				sendGetSmsPswd(msg);
				break;
			case SockThread.CMD_UPDATEPSWD:
				sendUpdatePswdMessage(msg);
				break;
			case SockThread.CMD_GETRECHARGE:
				sendRechargeMessage(msg);
				break;
			case SockThread.CMD_GETPENALTY:
				sendPenaltyMessage(msg);
				break;
			case SockThread.CMD_GETTASKPAY:
				sendTaskPayMessage(msg);
				break;
			case SockThread.CMD_SYSMESSAGE:
				sendSysMessage(msg);
				break;
			case SockThread.CMD_SELFRECH:
				sendSelfRecharge(msg);
				break;
			case SockThread.CMD_GETNOWTASK:
				sendGetNowTask(msg);
				break;
			case SockThread.CMD_GETOLDTASK:
				sendGetOldTask(msg);
				break;
			case SockThread.CMD_GETTASKCOMM:
				sendGetTaskComm(msg);
				break;
			case SockThread.CMD_EXPTASKCOMM:
				sendExpTaskComm(msg);
				break;
			case SockThread.CMD_SUCCCOMM:
				sendSuccComm(msg);
				break;
			case SockThread.CMD_SUCALLCOM:
				sendSucAllCom(msg);
				break;
			case SockThread.CMD_BACKCOMM:
				sendBackComm(msg);
				break;
			case SockThread.CMD_STOPCOMM:
				sendStopComm(msg);
				break;
			case SockThread.CMD_UPDATETASK:
				sendUpdateTask(msg);
				break;
			case SockThread.CMD_SAVETASK:
				sendSaveTask(msg);
				break;
			case SockThread.CMD_EDITTASK:
				sendEditTask(msg);
				break;
			case SockThread.CMD_DELETASK:
				sendDeleteTask(msg);
				break;
			case SockThread.CMD_STOPTASK:
				sendStopTask(msg);
				break;
			case SockThread.CMD_PAUSETASK:
				sendPauseTask(msg);
				break;
			case SockThread.CMD_BATCHBACK:
				sendBatchBack(msg);
				break;
			case SockThread.CMD_EDITCOMM:
				sendEditComm(msg);
				break;
			default:
				break;
			}
		}
	};
	
	// 删除七天前的旧文件
	private Runnable fileRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// 604800000 ms is 7 × 24 × 3600 × 1000, so files last modified more than seven
				// days before now fall below this cutoff.
				long lEnd = System.currentTimeMillis() - 604800000;
				// Each folder is pruned on its own, and deleDir catches its own exceptions, so a
				// failure in one folder does not stop the others.
				deleDir(strBasePath + "/DDWeixin", lEnd);
				deleDir(strBasePath + "/DDTaobao", lEnd);
				deleDir(strBasePath + "/DDShike", lEnd);
				deleDir(strBasePath + "/DDHaoping", lEnd);
				deleDir(strBasePath + "/DDXiazai", lEnd);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Deletes only the regular files directly inside strDir whose modification time is earlier
	 * than lEnd. Subfolders and their contents are left alone. A missing path or a path that is
	 * not a directory does nothing.
	 */
	private void deleDir(String strDir, long lEnd) {
		try {
			File fDir = new File(strDir);
			if (fDir.exists() && fDir.isDirectory()) {
				File[] lstFile = fDir.listFiles();
				for (int i = 0; i < lstFile.length; i++) {
					// The comparison is strict, so a file modified exactly at the cutoff is kept.
					if (lstFile[i].isFile() && lstFile[i].lastModified() < lEnd) {
						lstFile[i].delete();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 服务方法
	@SuppressLint("NewApi")
	private long getAppInstallTime() {
		// Stays 0 if the package lookup fails, so callers get 0 rather than an exception.
		long lInstallTime = 0l;
		try {
			PackageManager pgManager = getApplicationContext().getPackageManager();
			PackageInfo packageInfo = pgManager.getPackageInfo(getPackageName(), 0);
			long lFirstTime = packageInfo.firstInstallTime;
			// The value returned is the last update time. The first-install time is only logged.
			lInstallTime = packageInfo.lastUpdateTime;
			Log.e(TAG, "firstInstallTime:" + lFirstTime + ", updatetime" + lInstallTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lInstallTime;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate called.");
		
		try {
			// The server host and port come from string resources. A port string that is not a
			// number throws before the storage path, device id and helpers are set up, and the
			// catch below skips all of that work.
			String strDemain = getResources().getString(R.string.imip_app);
			String strPort = getResources().getString(R.string.import_app);
			sockThread.setImDemain(strDemain, Integer.parseInt(strPort));
			// A second host from resources is handed to SockThread as a backup address.
			sockThread.setImBackUp(getResources().getString(R.string.imip_bck));
			
			// 设置路径
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 外部存储已准备好
				try {
					// mkdirs creates any missing parent folders, while the subfolders below only
					// need mkdir because the base now exists.
					strBasePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/aiyuntui";
					(new File(strBasePath)).mkdirs();
					(new File(strBasePath + "/files")).mkdir();
					(new File(strBasePath + "/dbase")).mkdir();
					(new File(strBasePath + "/ttlog")).mkdir();
				} catch (Exception e) {
					Log.e(TAG, "创建文件夹失败！" + e.getMessage());
				}
			} else { // 外部存储没有准备好
				strBasePath = getFilesDir().getAbsolutePath();
				// String.replace removes every occurrence of "files", not just the last path
				// segment. For example, a path ending in "/files" becomes the same path ending in
				// "/". The week-old file pruning then works under that base.
				strBasePath = strBasePath.replace("files", "");
			}
			Log.e(TAG, strBasePath);
			// Replaces the "tt-" plus timestamp default with the system ANDROID_ID. The default is
			// only kept if an earlier step in this try block threw.
			strAndroid = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			
			// The order matters: createWake has no try block of its own, so an exception there
			// skips the notification, sound and vibration setup and the file-pruning thread.
			createWake();
			createNotiManager();
			createMediaPlayer();
			createVibrator();
			// File pruning runs on a separate thread so that listing and deleting files does not
			// block service creation on the main thread.
			new Thread(fileRunnable).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand called.");
		// The default onStartCommand calls onStart below, where all request handling happens, and
		// returns a sticky mode. After the system restarts a sticky service it can deliver a null
		// intent, which onStart checks for.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "onStart called.");
		
		// A null intent carries no STARTCLASS or STARTQUERY, so there is nothing to dispatch.
		if (intent == null) {
			return;
		}
		
		// Any exception here, such as a JSONException from a malformed STRJSN extra, is caught at
		// the end of the method and only printed, and the requesting screen gets no reply.
		try {
			// STARTCLASS names the sending component and selects the branch. STARTQUERY then
			// selects the action within that branch.
			String strClass = intent.getStringExtra("STARTCLASS"); // 是谁启动自己
			if (strClass.equals("com.lorrafen.aiyuntui.MainActivity")) {
				String strQuery = intent.getStringExtra("STARTQUERY");
				if (strQuery.equals("load")) { // 加载面板
					// The session counts as live only if both stored credentials are non-empty and
					// SockThread reports a login. In that case the login result is replayed from
					// the cached user JSON instead of sending a new login request.
					if (strAccount.length() > 0 && strPassword.length() > 0 && sockThread.isLogin()) {
						// 已经登录
						sendLoadMessage(100); // 加载进度
						Intent myIntent = new Intent(); // 登录广播
						myIntent.setAction("android.intent.action.LOGIN_BROADCAST");
						myIntent.putExtra("INTMSG", SockThread.CMD_USERLOGIN); // INTMSG:消息
						myIntent.putExtra("INTRES", 1); // 消息类型 : INTRES
						myIntent.putExtra("STRJSN", sockThread.getUser().toString()); // 消息内容 : STRJSN
						sendAppBroadcast(myIntent);
					} else {
						// With no live session, the receivers of SOFT_BROADCAST get MSG_SELEVIEW,
						// and both TABNAME and BCKNAME name the login broadcast action.
						Intent myIntent = new Intent();
						myIntent.setAction("android.intent.action.SOFT_BROADCAST");
						myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_SELEVIEW); // INTMSG: 消息
						myIntent.putExtra("INTRES", 0); // 消息类型：INTRES
						myIntent.putExtra("TABNAME", "android.intent.action.LOGIN_BROADCAST");
						myIntent.putExtra("BCKNAME", "android.intent.action.LOGIN_BROADCAST");
						sendAppBroadcast(myIntent);
					}
				} else if (strQuery.equals("")) {
					
				}
			} else if (strClass.equals("com.lorrafen.aiyuntui.BootReceiver")) {
				String strQuery = intent.getStringExtra("STARTQUERY");
				if (strQuery.equals("userLogin")) { // 用户登录
					String strAcco = intent.getStringExtra("LOGIN_ACCOUNT");
					String strPswd = intent.getStringExtra("LOGIN_PASSWORD");
					// The credentials are stored before the reply arrives. sendLoginMessage clears
					// them again on any result other than 1.
					strAccount = strAcco; // 记录用户身份
					strPassword = strPswd;
					sockThread.userLogin(hndService, strAcco, strPswd, strAndroid);
				}
			} else if (strClass.equals("com.lorrafen.aiyuntui.LoginActivity")) {
				String strQuery = intent.getStringExtra("STARTQUERY");
				if (strQuery.equals("userLogin")) { // 用户登录
					String strAcco = intent.getStringExtra("LOGIN_ACCOUNT");
					String strPswd = intent.getStringExtra("LOGIN_PASSWORD");
					strAccount = strAcco; // 记录用户身份
					strPassword = strPswd;
					sockThread.userLogin(hndService, strAcco, strPswd, strAndroid);
				}
			} else if (strClass.equals("com.lorrafen.aiyuntui.UserActivity")) {
				String strQuery = intent.getStringExtra("STARTQUERY");
				if (strQuery.equals("load")) { // 加载面板
					// This Message only holds the values copied into the intent below; it is never
					// posted to a handler.
					Message msg = Message.obtain();
					msg.what = SockThread.CMD_GETUSERINFO;
					msg.arg1 = 1;
					msg.obj = sockThread.getUser().toString();
					// 发送广播
					Intent myIntent = new Intent();
					myIntent.setAction("android.intent.action.USER_BROADCAST");
					myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
					myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
					myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
					sendAppBroadcast(myIntent);
				} else if (strQuery.equals("getUserInfo")) { // 获取用户信息
					// Only a zero return counts as failure and shows the network-error toast for
					// 1500 ms. Any other value shows nothing here.
					if (sockThread.getUserInfo() == 0) {
						TTToast.makeText(this, R.string.neterror_tips, 1500).show();
					}
				} else if (strQuery.equals("updateUserInfo")) { // 修改用户信息
					String strJsnVal = intent.getStringExtra("STRJSN");
					if (sockThread.updateUserInfo(new JSONObject(strJsnVal)) == 0) {
						TTToast.makeText(this, R.string.neterror_tips, 1500).show();
					}
				} else if (strQuery.equals("selfRecharge")) { // 充值
					String strJsnVal = intent.getStringExtra("STRJSN");
					if (sockThread.selfRecharge(new JSONObject(strJsnVal)) == 0) {
						TTToast.makeText(this, R.string.neterror_tips, 1500).show();
					}
				}
			} else if (strClass.equals("com.lorrafen.aiyuntui.RegiActivity")) {
				String strQuery = intent.getStringExtra("STARTQUERY");
				if (strQuery.equals("register")) { // 注册
					String strRegAcco = intent.getStringExtra("REGACCO");
					String strRegCode = intent.getStringExtra("REGCODE");
					String strRegPswd = intent.getStringExtra("REGPSWD");
					String strRegNick = intent.getStringExtra("REGNICK");
					String strRegQq = intent.getStringExtra("REGQQ");
					String strRegWeixin = intent.getStringExtra("REGWEIXIN");
					String strRegMobile = intent.getStringExtra("REGMOBILE");
					String strRegBoss = intent.getStringExtra("REGBOSS");

					sockThread.register(hndService, strRegAcco, strRegCode, 
							strRegPswd, strRegNick, strRegQq, strRegWeixin, 
							strRegMobile, strRegBoss);
				} else if (strQuery.equals("regicode")) { // 注册验证码
					String strRegAcco = intent.getStringExtra("REGACCO");
					
					getResources().getString(R.string.imip_app);
					getResources().getString(R.string.import_app);
					
					// The code request sends only the account; the other seven arguments are empty
					// strings.
					sockThread.regiCode(hndService, strRegAcco, "",
							"", "", "", "", "", "");
				}
			} else if (strClass.equals("com.lorrafen.aiyuntui.ResetActivity")) {
				String strQuery = intent.getStringExtra("STARTQUERY");
				if (strQuery.equals("resetPswd")) { // 重置密码
					String strAcco = intent.getStringExtra("ACCO");
					sockThread.resetPswd(hndService, strAcco);
				}
			} else if (strClass.equals("com.lorrafen.aiyuntui.HomeActivity")) {
				// Get user information
				Message msg = Message.obtain();
				msg.what = SockThread.CMD_GETUSERINFO;
				msg.arg1 = 1;
				msg.obj = sockThread.getUser().toString();
				// 发送广播
				Intent myIntent = new Intent();
				myIntent.setAction("android.intent.action.HOME_BROADCAST");
				myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
				myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
				myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
				sendAppBroadcast(myIntent);
			} else if (strClass.equals("com.lorrafen.aiyuntui.PswdActivity")) {
				String strQuery = intent.getStringExtra("STARTQUERY");
				if (strQuery.equals("updatePswd")) {
					String strOldPswd = intent.getStringExtra("OLDPSWD");
					String strNewPswd = intent.getStringExtra("NEWPSWD");
					sockThread.updatePswd(strOldPswd, strNewPswd);
				}
			} else if (strClass.equals("com.lorrafen.aiyuntui.RechargeActivity")) {
				String strQuery = intent.getStringExtra("STARTQUERY");
				if (strQuery.equals("getRecharge")) {
					JSONObject jsnVal = new JSONObject();
					// Both range bounds are copied as strings from the extras of the same names. A
					// missing extra makes put store nothing for that key.
					jsnVal.put("begin", intent.getStringExtra("begin"));
					jsnVal.put("end", intent.getStringExtra("end"));
					
					if (sockThread.getRecharge(jsnVal) == 0) {
						TTToast.makeText(this, R.string.neterror_tips, 1500).show();
					}
				}
			} else if (strClass.equals("com.lorrafen.aiyuntui.TaskPayActivity")) {
				String strQuery = intent.getStringExtra("STARTQUERY");
				if (strQuery.equals("getTaskPay")) {
					JSONObject jsnVal = new JSONObject();
					jsnVal.put("begin", intent.getStringExtra("begin"));
					jsnVal.put("end", intent.getStringExtra("end"));
					
					if (sockThread.getTaskPay(jsnVal) == 0) {
						TTToast.makeText(this, R.string.neterror_tips, 1500).show();
					}
				}
			} else if (strClass.equals("com.lorrafen.aiyuntui.PenaltyActivity")) {
				String strQuery = intent.getStringExtra("STARTQUERY");
				if (strQuery.equals("getPenalty")) {
					JSONObject jsnVal = new JSONObject();
					jsnVal.put("begin", intent.getStringExtra("begin"));
					jsnVal.put("end", intent.getStringExtra("end"));
					
					if (sockThread.getPenalty(jsnVal) == 0) {
						TTToast.makeText(this, R.string.neterror_tips, 1500).show();
					}
				}
			} else if (strClass.equals("com.lorrafen.aiyuntui.MesgActivity")) {
				Intent myIntent = new Intent();
				myIntent.setAction("android.intent.action.MESG_BROADCAST");
				myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_FLASHVALUE); // INTMSG:消息
				myIntent.putExtra("INTRES", 1); // 消息类型 : INTRES
				// getInt throws if the cached user JSON has no "userid", and the catch at the end
				// of the method then drops the broadcast.
				myIntent.putExtra("USERID", sockThread.getUser().getInt("userid"));
				sendAppBroadcast(myIntent);
			} else if (strClass.equals("com.lorrafen.aiyuntui.TaskActivity")) {
				String strQuery = intent.getStringExtra("STARTQUERY");
				if (strQuery.equals("load")) {
					
				} else if (strQuery.equals("looktask")) {
					// getIntExtra falls back to 0 when TASKID is absent. The stored pair is
					// replayed later by the ListActivity and ExportActivity load branches.
					nSeleTaskId = intent.getIntExtra("TASKID", 0);
					strSeleAddress = intent.getStringExtra("ADDRESS");
				} else if (strQuery.equals("flashTaskInfo")) {
					jsnTask = new JSONObject(intent.getStringExtra("STRJSN"));
				} else if (strQuery.equals("getNowTask")) {
					// This local variable shadows the jsnTask field, so getNowTask, getOldTask and
					// getTaskComm never change the task cached for DetailActivity.
					JSONObject jsnTask = new JSONObject(intent.getStringExtra("STRJSN"));
					if (sockThread.getNowTask(jsnTask) == 0) {
						TTToast.makeText(this, R.string.neterror_tips, 1500).show();
					}
				} else if (strQuery.equals("getOldTask")) {
					JSONObject jsnTask = new JSONObject(intent.getStringExtra("STRJSN"));
					if (sockThread.getOldTask(jsnTask) == 0) {
						TTToast.makeText(this, R.string.neterror_tips, 1500).show();
					}
				} else if (strQuery.equals("getTaskComm")) {
					JSONObject jsnTask = new JSONObject(intent.getStringExtra("STRJSN"));
					// SUCC defaults to false when the extra is absent.
					boolean bSucc = intent.getBooleanExtra("SUCC", false);
					if (sockThread.getTaskComm(jsnTask, bSucc) == 0) {
						TTToast.makeText(this, R.string.neterror_tips, 1500).show();
					}
				}
			} else if (strClass.equals("com.lorrafen.aiyuntui.ListActivity")) {
				String strQuery = intent.getStringExtra("STARTQUERY");
				if (strQuery.equals("load")) {
					Intent myIntent = new Intent();
					myIntent.setAction("android.intent.action.LIST_BROADCAST");
					myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_FLASHVALUE); // INTMSG:消息
					myIntent.putExtra("INTRES", 1); // 消息类型 : INTRES
					// Sends back the selection stored by TaskActivity's looktask request, or 0 and
					// "" if none was made.
					myIntent.putExtra("TASKID", nSeleTaskId); // 消息内容 : TASKID
					myIntent.putExtra("ADDRESS", strSeleAddress);
					sendAppBroadcast(myIntent);
				} else if (strQuery.equals("succComm")) { // 单条任务发送
					if (sockThread.succComm(new JSONObject(intent.getStringExtra("STRJSN"))) == 0) {
						TTToast.makeText(this, R.string.neterror_tips, 1500).show();
					}
				} else if (strQuery.equals("sucAllCom")) { // 批量任务发送
					if (sockThread.sucAllCom(new JSONObject(intent.getStringExtra("STRJSN"))) == 0) {
						TTToast.makeText(this, R.string.neterror_tips, 1500).show();
					}
				} else if (strQuery.equals("backComm")) {
					if (sockThread.backComm(new JSONObject(intent.getStringExtra("STRJSN"))) == 0) {
						TTToast.makeText(this, R.string.neterror_tips, 1500).show();
					}
				} else if (strQuery.equals("stopComm")) { // 停止发送
					if (sockThread.stopComm(new JSONObject(intent.getStringExtra("STRJSN"))) == 0) {
						TTToast.makeText(this, R.string.neterror_tips, 1500).show();
					}
				}
			} else if (strClass.equals("com.lorrafen.aiyuntui.ExportActivity")) {
				String strQuery = intent.getStringExtra("STARTQUERY");
				if (strQuery.equals("load")) {
					Intent myIntent = new Intent();
					myIntent.setAction("android.intent.action.EXPORT_BROADCAST");
					myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_FLASHVALUE); // INTMSG:消息
					myIntent.putExtra("INTRES", 1); // 消息类型 : INTRES
					myIntent.putExtra("TASKID", nSeleTaskId); // 消息内容 : TASKID
					myIntent.putExtra("ADDRESS", strSeleAddress);
					sendAppBroadcast(myIntent);
				} else if (strQuery.equals("editComm")) {
					if (sockThread.editComm(new JSONObject(intent.getStringExtra("STRJSN"))) == 0) {
						TTToast.makeText(this, R.string.neterror_tips, 1500).show();
					}
				}
			} else if (strClass.equals("com.lorrafen.aiyuntui.SendActivity")) {
				String strQuery = intent.getStringExtra("STARTQUERY");
				if (strQuery.equals("load")) {
					Message msg = Message.obtain();
					msg.what = SockThread.CMD_GETUSERINFO;
					msg.arg1 = 1;
					msg.obj = sockThread.getUser().toString();
					// 发送广播
					Intent myIntent = new Intent();
					myIntent.setAction("android.intent.action.SEND_BROADCAST");
					myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
					myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
					myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
					sendAppBroadcast(myIntent);
				} else if (strQuery.equals("saveTask")) {
					if (sockThread.saveTask(new JSONObject(intent.getStringExtra("STRJSN"))) == 0) {
						TTToast.makeText(this, R.string.neterror_tips, 1500).show();
					}
				}
			} else if (strClass.equals("com.lorrafen.aiyuntui.DetailActivity")) {
				String strQuery = intent.getStringExtra("STARTQUERY");
				if (strQuery.equals("load")) {
					Message msg = Message.obtain();
					msg.what = SockThread.CMD_GETUSERINFO;
					msg.arg1 = 1;
					msg.obj = sockThread.getUser().toString();
					// 发送广播
					Intent myIntent = new Intent();
					myIntent.setAction("android.intent.action.DETAIL_BROADCAST");
					myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
					myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
					myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
					sendAppBroadcast(myIntent);
					
					// A second broadcast on the same action carries the cached jsnTask as a
					// CMD_UPDATETASK reply, in the same form sendUpdateTask uses. If the user
					// broadcast above goes out and this step then throws, the catch below stops
					// only this second broadcast.
					Message msgTask = Message.obtain();
					msgTask.what = SockThread.CMD_UPDATETASK;
					msgTask.arg1 = 1;
					msgTask.obj = jsnTask.toString();
					// 发送广播
					Intent taskIntent = new Intent();
					taskIntent.setAction("android.intent.action.DETAIL_BROADCAST");
					taskIntent.putExtra("INTMSG", msgTask.what); // INTMSG:消息
					taskIntent.putExtra("INTRES", msgTask.arg1); // 消息类型 : INTRES
					taskIntent.putExtra("STRJSN", (String)msgTask.obj); // 消息内容 : STRJSN
					sendAppBroadcast(taskIntent);
				} else if (strQuery.equals("editTask")) {
					if (sockThread.editTask(new JSONObject(intent.getStringExtra("STRJSN"))) == 0) {
						TTToast.makeText(this, R.string.neterror_tips, 1500).show();
					}
				} else if (strQuery.equals("pauseTask")) {
					if (sockThread.pauseTask(new JSONObject(intent.getStringExtra("STRJSN"))) == 0) {
						TTToast.makeText(this, R.string.neterror_tips, 1500).show();
					}
				} else if (strQuery.equals("stopTask")) {
					if (sockThread.stopTask(new JSONObject(intent.getStringExtra("STRJSN"))) == 0) {
						TTToast.makeText(this, R.string.neterror_tips, 1500).show();
					}
				}
			} else if (strClass.equals("")) {
				// An empty STARTCLASS and an empty STARTQUERY both lead to no action.
				String strQuery = intent.getStringExtra("STARTQUERY");
				if (strQuery.equals("")) {
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind called.");
		// Returning null means binding gives no interface, so screens can only reach the service
		// through startService intents.
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind called.");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy called.");
		
		try {
			// Logout comes first, while the connection object is still intact. Each release call
			// that follows checks for null and catches its own exceptions.
			sockThread.userLogout();
			releaseWake();
			releaseNotiManager();
			releaseMediaPlayer();
			releaseVibrator();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onDestroy();
	}
	
	// WakeLock方法
	private void createWake() {
		// A partial wake lock keeps the CPU running while the screen is off. It is acquired with
		// no timeout, so it stays held until releaseWake runs in onDestroy.
		wkLock = ((PowerManager)getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, 
						"JWMONITOR_WAKE_LOCK");
		if (wkLock != null) {
			wkLock.acquire();
		}
	}

	private void releaseWake() {
		if (wkLock != null) {
			// Clearing the field after release means a second call does nothing.
			wkLock.release();
			wkLock = null;
		}
	}
	
	// mPlayer方法
	private void createMediaPlayer() {
		try {
			// MediaPlayer.create returns an already prepared player, or null if loading the raw
			// resource fails. Every later use checks for null.
			mPlayer = MediaPlayer.create(this, R.raw.msg);
		} catch (IllegalStateException e) {
			mPlayer = null;
			Log.e(TAG, "MediaPlayer 加载例外！");
			e.printStackTrace();
		} catch (Exception e) {
			mPlayer = null;
			Log.e(TAG, "MediaPlayer 加载例外！");
			e.printStackTrace();
		}
	}
	
	private void releaseMediaPlayer() {
		try {
			if (mPlayer != null) {
				// A player has to be stopped before it is released.
				mPlayer.stop();
				mPlayer.release();
			}
		} catch (IllegalStateException e) {
			Log.e(TAG, "MediaPlayer 释放例外！");
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "MediaPlayer 释放例外！");
			e.printStackTrace();
		}
	}
	
	// mVibrator方法
	private void createVibrator() {
		try {
			mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		} catch (Exception e) {
			mVibrator = null;
			Log.e(TAG, "Vibrator 加载例外！");
			e.printStackTrace();
		}
	}
	
	private void releaseVibrator() {
		try {
			if (mVibrator != null) {
				// cancel stops any vibration pattern that is still playing.
				mVibrator.cancel();
			}
		} catch (Exception e) {
			Log.e(TAG, "Vibrator 释放例外！");
			e.printStackTrace();
		}
	}
	
	// 是否运行在前台
	private boolean isAppRunning() {
		boolean bResult = false;
		ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		// Only the frontmost task is examined. The result is true only when both its top and base
		// activities belong to this package.
		List<ActivityManager.RunningTaskInfo> list = manager.getRunningTasks(1);
        for (ActivityManager.RunningTaskInfo info : list){
        	if (info.topActivity.getPackageName().equals(getPackageName()) 
        			&& info.baseActivity.getPackageName().equals(getPackageName())){
                bResult = true;
                break;
            }
        }
        
		return bResult;
	}
	
	// NotificationManager方法
	private void createNotiManager() {
		try {
			mNotiManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		} catch (Exception e) {
			mNotiManager = null;
			Log.e(TAG, "NotiManager 加载例外！");
			e.printStackTrace();
		}
	}
	
	private void releaseNotiManager() {
		try {
			if (mNotiManager != null) {
				// cancelAll removes every notification this app has posted, including
				// system-message and other-login notices.
				mNotiManager.cancelAll();
			}
		} catch (Exception e) {
			Log.e(TAG, "NotiManager 释放例外！");
			e.printStackTrace();
		}
	}
	
	// 音乐播放方法
	private void sendMediaPlayer() {
		try {
			// The preference defaults to true, so sound plays unless the user has turned
			// TIPS_CHECKMEDIA off.
			if (mPlayer != null && MainActivity.mSpConfig.getBoolean("TIPS_CHECKMEDIA", true)) {
				// After stop, a MediaPlayer must be prepared again before start. This sequence
				// restarts the sound from the beginning even if it is already playing.
				mPlayer.stop();
				mPlayer.prepare();
				mPlayer.start();
			}
		} catch (Exception e) {
			Log.e(TAG, "MediaPlayer 播放例外！");
			e.printStackTrace();
		}
	}
	
	// 震动
	private void sendVibrator() {
		try {
			if (mVibrator != null && MainActivity.mSpConfig.getBoolean("TIPS_CHECKVIBRATE", true)) {
				// For vibrate(long[], int), the first value is a delay and the rest alternate
				// between on and off. Here that is a 1000 ms wait, 100 ms on, 1000 ms off, 500 ms
				// on and 1000 ms off. A repeat index of -1 plays the pattern once.
				long[] pattern = {1000, 100, 1000, 500, 1000};
				mVibrator.vibrate(pattern, -1);
			}
		} catch (Exception e) {
			Log.e(TAG, "Vibrator 播放例外！");
			e.printStackTrace();
		}
	}
	
	// 通知
	private void sendNotification(int nId, boolean bTips, String strTitle, String strContent) {
		try {
			// bTips = true ignores the TIPS_CHECKSTATUS preference; both callers in this class
			// pass true. The sound and vibration calls below still check their own preferences.
			if (mNotiManager != null && (bTips || MainActivity.mSpConfig.getBoolean("TIPS_CHECKSTATUS", true))) {
				Intent it = new Intent();
				it.setAction("android.intent.action.NOTI_BROADCAST");
				it.putExtra("NOTI_ID", nId);
				it.setPackage(getPackageName());
				
				int nFlag = PendingIntent.FLAG_UPDATE_CURRENT;
				// The notification id doubles as the request code, and FLAG_UPDATE_CURRENT
				// replaces the extras of an existing PendingIntent with that code. Each id
				// therefore maps to one broadcast carrying its own NOTI_ID.
				PendingIntent pi = PendingIntent.getBroadcast(this, nId, it, nFlag);
				
				Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.icon)
						.setContentTitle(strTitle)
						.setContentText(strContent)
						.setSound(defaultSound)
						.setWhen(System.currentTimeMillis())
						.setPriority(NotificationCompat.PRIORITY_DEFAULT) 
						.setAutoCancel(true)
						.setOngoing(false)
						.setContentIntent(pi);
				
				// notify with an id that is already showing replaces that notification. For
				// example, three system messages in one batch leave only the last one visible, but
				// the sound and vibration below play three times.
				mNotiManager.notify(nId, notiBuilder.build());
				sendMediaPlayer();
				sendVibrator();
			}
		} catch (Exception e) {
			Log.e(TAG, "NotiManager 播放例外！");
			e.printStackTrace();
		}
	}

	// BroadCast 广播
	private void sendSockMessage(Message msg) { // 用户退出
		// A result of 0 with arg2 also 0 is treated as a logout. The credentials are cleared so
		// that a later "load" request does not report a live session.
		if (msg.arg1 == 0 && msg.arg2 == 0) {
			strAccount = "";
			strPassword = "";
			sockThread.userLogout();
		}
		
		// 发送广播
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.SOFT_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		// arg2 is passed on as AUTO, separate from the INTRES result.
		myIntent.putExtra("AUTO", msg.arg2); // 是否自动连接
		myIntent.putExtra("STRJSN", ""); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}
	
	private void sendVersonMessage(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.SOFT_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		// In this message STRJSN carries SockThread's download URL rather than a JSON body.
		myIntent.putExtra("STRJSN", sockThread.getDownUrl()); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}
	
	private void sendFileUpMessage(Message msg) {
		int nProgress = msg.arg2;
	}
	
	private void sendFileDownMessage(Message msg) {
		int nProgress = msg.arg2;
	}
	
	private void sendLoadMessage(int nProgress) {
		Intent myIntent = new Intent(); // 登录广播
		myIntent.setAction("android.intent.action.LOGIN_BROADCAST");
		myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_LOADPROGRESS); // INTMSG:消息
		myIntent.putExtra("INTRES", nProgress); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", ""); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}

	private void sendLoginMessage(Message msg) {
		// arg1 is the login result code. 1 starts the progress run, 5 logs out and posts the
		// other-login notice, and every other value only logs out.
		switch (msg.arg1) {
		case 1: // 登录成功
			new Thread() {
				@Override
				public void run() {
					int nIndex = 0;
					// The loop increments before sending, so it sends 10, 20, …, 100 and then 110:
					// eleven broadcasts 100 ms apart on a separate thread. The login broadcast
					// after this switch goes out right away, before the run ends.
					while (nIndex <= 100) {
						nIndex += 10;
						sendLoadMessage(nIndex);
						try {
							Thread.sleep(100);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
			break;
		case 5:
			strAccount = "";
			strPassword = "";
			sockThread.userLogout();
			// This notification always shows because bTips is true, whatever the status-tip
			// preference is.
			sendNotification(SyhzBroadcast.NOTIID_OTHERLOGIN, true, getResources().getString(R.string.othertitle_service_main), 
					getResources().getString(R.string.otherlogin_service_main));
			break;
		default:
			strAccount = "";
			strPassword = "";
			sockThread.userLogout();
			break;
		}
		
		// 发送广播
		Intent myIntent = new Intent(); // 登录广播
		myIntent.setAction("android.intent.action.LOGIN_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		// The download URL goes with every login result, whichever case ran above.
		myIntent.putExtra("STRURL", sockThread.getDownUrl());
		sendAppBroadcast(myIntent);
	}
	
	private void sendUserMessage(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.USER_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
		
		// The same intent, with its extras and package already set, is sent a second time under
		// the home screen's action.
		myIntent.setAction("android.intent.action.HOME_BROADCAST");
		sendAppBroadcast(myIntent);
	}
	
	private void sendGetUserMessage(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.USER_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
		
		myIntent.setAction("android.intent.action.HOME_BROADCAST");
		sendAppBroadcast(myIntent);
	}
	
	/**
	 * The register reply goes to both the login and register screens, and then the connection is
	 * logged out. That logout does not clear strAccount or strPassword.
	 */
	private void sendUserRegister(Message msg) {
		Intent myIntent = new Intent(); // 登录广播
		myIntent.setAction("android.intent.action.LOGIN_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
		
		myIntent.setAction("android.intent.action.REGI_BROADCAST");
		sendAppBroadcast(myIntent);
		
		sockThread.userLogout();
	}
	
	private void sendGetSmsCode(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.REGI_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
		
		// Like the register and password-reset replies, the code reply ends with a logout once the
		// result has been broadcast.
		sockThread.userLogout();
	}

	private void sendGetSmsPswd(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.RESET_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
		
		sockThread.userLogout();
	}
	
	private void sendUpdatePswdMessage(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.PSWD_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}
	
	private void sendRechargeMessage(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.RECH_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}
	
	private void sendTaskPayMessage(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.PAY_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}
	
	private void sendPenaltyMessage(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.PENA_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}
	
	private void sendSysMessage(Message msg) {
		int nMsgId = msg.arg1;
		
		try {
			// When arg1 equals 987654321, obj is not read at all. Otherwise obj must be a JSON
			// array string.
			if (987654321 != nMsgId) {
				JSONArray jsnArr = new JSONArray((String)msg.obj);
				for (int i = 0; i < jsnArr.length(); i ++) {
					JSONObject jsnObj = jsnArr.getJSONObject(i);
					// Each element is saved and then notified in turn. If an element lacks "title"
					// or "message", the loop stops there, and the elements before it remain saved
					// and notified.
					MainActivity.mDBase.saveSysMessage(jsnObj);
					sendNotification(SyhzBroadcast.NOTIID_SYSMESSAGE, true, jsnObj.getString("title"), jsnObj.getString("message"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void sendSelfRecharge(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.USER_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
		
		myIntent.setAction("android.intent.action.SEND_BROADCAST");
		sendAppBroadcast(myIntent);
	}
	
	private void sendGetNowTask(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.TASK_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}
	
	private void sendGetOldTask(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.TASK_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}
	
	private void sendGetTaskComm(Message msg) {
		Intent myIntent = new Intent();
		// arg2 picks the screen: 0 sends the reply to the list screen and any other value to the
		// export screen. Both also receive SockThread's end time.
		if (msg.arg2 == 0) {
			myIntent.setAction("android.intent.action.LIST_BROADCAST");
		} else {
			myIntent.setAction("android.intent.action.EXPORT_BROADCAST");
		}
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		myIntent.putExtra("ENDTIME", sockThread.getEndTime());
		sendAppBroadcast(myIntent);
	}
	
	private void sendExpTaskComm(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.LIST_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}
	
	private void sendSuccComm(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.LIST_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}
	
	private void sendSucAllCom(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.LIST_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}
	
	private void sendBackComm(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.LIST_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}
	
	private void sendStopComm(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.LIST_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}
	
	private void sendUpdateTask(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.TASK_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
		
		// A task update goes to both the task list and the detail screen.
		myIntent.setAction("android.intent.action.DETAIL_BROADCAST");
		sendAppBroadcast(myIntent);
	}
	
	private void sendSaveTask(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.SEND_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}

	private void sendEditTask(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.DETAIL_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}
	
	private void sendDeleteTask(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.TASK_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}
	
	private void sendStopTask(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.DETAIL_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}
	
	private void sendPauseTask(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.DETAIL_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}
	
	private void sendBatchBack(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.LIST_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}
	
	private void sendEditComm(Message msg) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.EXPORT_BROADCAST");
		myIntent.putExtra("INTMSG", msg.what); // INTMSG:消息
		myIntent.putExtra("INTRES", msg.arg1); // 消息类型 : INTRES
		myIntent.putExtra("STRJSN", (String)msg.obj); // 消息内容 : STRJSN
		sendAppBroadcast(myIntent);
	}
	
	private void sendAppBroadcast(Intent intent) {
		// Limiting the broadcast to this package means only this app's receivers get user, task
		// and login data. Every send* method above ends here.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
