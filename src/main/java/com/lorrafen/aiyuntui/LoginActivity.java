/*
 * Runs the login screen: it prefills the account and password, sends login requests to
 * MainService, and updates the form from the broadcasts that come back. onCreate wires the links
 * and the login button, loads saved credentials from config.properties (or from the database if
 * either value is empty), and registers LoginReceiver for SOFT_BROADCAST and LOGIN_BROADCAST.
 * onResume may click the login button once by itself. LoginReceiver maps each reply code to a
 * message. On success it saves the credentials in three places and shows the loading progress
 * until MSG_LOADPROGRESS reports 100. The receiver is registered in onCreate and removed in
 * onDestroy, so it is active for the whole life of the activity.
 */
package com.lorrafen.aiyuntui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrafen.util.AsyncTaskFileDown;
import com.lorrafen.util.FileProperties;
import com.lorrafen.util.QRCode;
import com.lorrafen.util.TTToast;

import java.io.File;

import org.json.JSONObject;
import com.lorrafen.util.SyhzBroadcast;
import com.lorrafen.sock.SockThread;

/**
 * 系统登录活动
 */
public class LoginActivity extends Activity {
	private static final String TAG = "LoginActivity";

	/**
	 * Single receiver instance, so the registerReceiver call in onCreate and the
	 * unregisterReceiver call in onDestroy refer to the same object.
	 */
	private LoginReceiver receiver = new LoginReceiver();
	/**
	 * These six layout groups are switched together: the form state shows the password, account,
	 * button and link groups and hides the progress group, while the success state does the
	 * reverse.
	 */
	private LinearLayout mLayPswd = null;
	private LinearLayout mLayAcco = null;
	private LinearLayout mLayIcon = null;
	private LinearLayout mLayBtn = null;
	private LinearLayout mLayProg = null;
	private LinearLayout mLayUrl = null;
	
	private EditText edtAccount = null;
	private EditText edtPassword = null;
	private TextView lbLoadProg = null;
	private TextView lbOpenUrl = null;
	private TextView lbRegister = null;
	private TextView lbHelp = null;
	private TextView lbVerson = null;
	private TextView lbError = null;
	private ProgressBar barLogin = null;
	private Button btnLogin = null;
	
	/**
	 * Set in onCreate to the properties file next to the files directory, then written again after
	 * a successful login; it stays empty if that try block throws before the assignment.
	 */
	private String strConfigPath = "";
	/**
	 * Becomes true the first time onResume auto-clicks login and is never reset, so auto-login
	 * happens at most once per activity instance.
	 */
	private boolean bAutoLogin = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mLayPswd = (LinearLayout)findViewById(R.id.laypswd);
		mLayAcco = (LinearLayout)findViewById(R.id.layacco);
		mLayIcon = (LinearLayout)findViewById(R.id.layicon);
		mLayBtn = (LinearLayout)findViewById(R.id.laybtn);
		mLayProg = (LinearLayout)findViewById(R.id.layprog);
		mLayUrl = (LinearLayout)findViewById(R.id.layurl);
		
		edtAccount = (EditText)findViewById(R.id.txtaccount);
		edtPassword = (EditText)findViewById(R.id.txtpassword);
		lbLoadProg = (TextView)findViewById(R.id.lbprogess);
		lbOpenUrl = (TextView)findViewById(R.id.lbopenurl);
		lbRegister = (TextView)findViewById(R.id.lbregister);
		lbHelp = (TextView)findViewById(R.id.lbhelp);
		lbVerson = (TextView)findViewById(R.id.lbverson);
		lbError = (TextView)findViewById(R.id.lberror);
		barLogin = (ProgressBar)findViewById(R.id.barlogin);
		btnLogin = (Button)findViewById(R.id.btnlogin);
		
		////////////////////////////////////////////////////////////
		//打开部落地址
		lbOpenUrl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Opens the url_tt string resource in whatever app handles ACTION_VIEW for that URI.
        lbOpenUrl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getResources().getString(R.string.url_tt));
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });
        ////////////////////////////////////////////////////////////
        //注册链接
        lbRegister.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        lbRegister.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Instead of starting a screen itself, it broadcasts MSG_SELEVIEW, with TABNAME
            	// set to the register action and BCKNAME set to this screen's LOGIN_BROADCAST
            	// action.
            	Intent myIntent = new Intent();
        		myIntent.setAction("android.intent.action.SOFT_BROADCAST");
                myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_SELEVIEW);
                myIntent.putExtra("INTRES", 0);
                myIntent.putExtra("TABNAME", "android.intent.action.REGI_BROADCAST");
                myIntent.putExtra("BCKNAME", "android.intent.action.LOGIN_BROADCAST");
        		sendBroadcast(myIntent);
            }
        });
        ////////////////////////////////////////////////////////////
        //找回密码链接
        TextView lbReset = (TextView)findViewById(R.id.lbreset);
        lbReset.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        lbReset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Same broadcast as the register link; only TABNAME differs, naming the reset
            	// action.
            	Intent myIntent = new Intent();
        		myIntent.setAction("android.intent.action.SOFT_BROADCAST");
                myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_SELEVIEW);
                myIntent.putExtra("INTRES", 0);
                myIntent.putExtra("TABNAME", "android.intent.action.RESET_BROADCAST");
                myIntent.putExtra("BCKNAME", "android.intent.action.LOGIN_BROADCAST");
        		sendBroadcast(myIntent);
            }
        });
        ////////////////////////////////////////////////////////////
        //帮助链接
        lbHelp.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        lbHelp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getResources().getString(R.string.url_help));
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });
        ////////////////////////////////////////////////////////////
        //版本信息
        try {
			// Shows the version with a "V" prefix, for example versionName 2.1 becomes V2.1; if
			// getPackageInfo throws, the catch below leaves the label's layout text.
			lbVerson.setText("V" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			lbVerson.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            }
	        });
		} catch (Exception e) {
			e.printStackTrace();
		}
        ////////////////////////////////////////////////////////////
        //登录按钮
        btnLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View vw) {
            	// Checks the account first, then the password, and only the first empty field gets
            	// a toast and focus; length is checked before trimming, so input of only spaces
            	// passes and is sent as an empty string.
            	String strAccount = edtAccount.getText().toString();
            	String strPassword = edtPassword.getText().toString();
            	if (strAccount.length() <= 0) {
            		TTToast.makeText(LoginActivity.this, R.string.accounttips_activity_login, 1500).show();
            		// The view is made focusable first because requestFocus does nothing on a view
            		// that cannot take focus.
            		edtAccount.setFocusable(true);
            		edtAccount.setFocusableInTouchMode(true);
            		edtAccount.requestFocus();
            		return;
            	}
            	if (strPassword.length() <= 0) {
            		TTToast.makeText(LoginActivity.this, R.string.passwordtips_activity_login, 1500).show();
            		edtPassword.setFocusable(true);
            		edtPassword.setFocusableInTouchMode(true);
            		edtPassword.requestFocus();
            		return;
            	}
            	//隐藏键盘
            	hideSoftInput(vw, true);
            	// Locks the form while the request runs; the button is enabled again only by a
            	// CMD_USERLOGIN reply, by a MSG_SOCKRESULT reply where INTRES and AUTO are both 0,
            	// or by the next onStart.
            	lbError.setVisibility(View.GONE);
            	mLayUrl.setVisibility(View.GONE);
            	barLogin.setVisibility(View.VISIBLE);
            	btnLogin.setEnabled(false);
            	// The login itself runs in MainService; the extras name the query and the calling
            	// class, and the trimmed credentials travel with them.
            	Intent intService = new Intent(LoginActivity.this, MainService.class);
		        intService.putExtra("STARTQUERY", "userLogin");
		        intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.LoginActivity");
            	intService.putExtra("LOGIN_ACCOUNT", strAccount.trim());
            	intService.putExtra("LOGIN_PASSWORD", strPassword.trim());
            	startService(intService);
            }
        });
        
        //读取默认用户信息
        try {
			//保存的账号和密码只放在本应用的目录里
	        strConfigPath = getFilesDir().getAbsolutePath().replace("files", "config.properties");
	        // The path above comes from String.replace, which swaps every "files" in the files
	        // directory path, so /data/user/0/com.lorrafen.aiyuntui/files becomes
	        // /data/user/0/com.lorrafen.aiyuntui/config.properties.
	        String strAccount = FileProperties.getStringValue(strConfigPath, "acco");
	        String strPassword = FileProperties.getStringValue(strConfigPath, "pswd");
	        // The database is read only when either saved value is empty; if it lacks either key,
	        // the file values are kept even if one of them is empty. Any exception skips both
	        // setText calls, so the fields stay blank.
	        if (strAccount.length() <= 0 || strPassword.length() <= 0) {
		        //读取数据库里，本地最近登录的账号信息
		        JSONObject jsnUser = MainActivity.mDBase.readUserInfo();
		        if (jsnUser.has("account") && jsnUser.has("password")) {
		        	strAccount = jsnUser.getString("account");
		        	strPassword = jsnUser.getString("password");
		        }
	        }
            edtAccount.setText(strAccount);
            edtPassword.setText(strPassword);
		} catch (Exception e) {
			e.printStackTrace();
		}
        ////////////////////////////////////////////////////////////
        //注册广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SOFT_BROADCAST");
        filter.addAction("android.intent.action.LOGIN_BROADCAST");
        // From API 33 a receiver registered at runtime must state whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from inside this app.
        if (Build.VERSION.SDK_INT >= 33) {
        	registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
        	//旧系统上只收持有本应用签名权限的广播
        	registerReceiver(receiver, filter, getPackageName() + ".permission.SOFT_BROADCAST", null);
        }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
        // Runs each time the screen becomes visible: it re-enables the button and focuses the
        // first empty field, or the button if both fields are filled.
        btnLogin.setEnabled(true);
        String strAccount = edtAccount.getText().toString();
        String strPassword = edtPassword.getText().toString();
        if (strAccount.length() <= 0) {
        	edtAccount.setFocusable(true);
    		edtAccount.setFocusableInTouchMode(true);
    		edtAccount.requestFocus();
        }else if (strPassword.length() <= 0) {
        	edtPassword.setFocusable(true);
    		edtPassword.setFocusableInTouchMode(true);
    		edtPassword.requestFocus();
        }else{
        	btnLogin.setFocusable(true);
        	btnLogin.requestFocus();
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Auto-login needs four things: it has not run yet, the TIPS_CHECKLOGIN preference is true
		// (true when the key is absent), and both fields hold text. performClick then goes through
		// the same validation and service call as a manual tap.
		if (!bAutoLogin && MainActivity.mSpConfig.getBoolean("TIPS_CHECKLOGIN", true)) {
        	if (edtAccount.getText().length() > 0 &&
        	edtPassword.getText().length() > 0) {
        		bAutoLogin = true;
        		btnLogin.performClick();
        	}
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}
	
	@Override
	protected void onDestroy() {
	    // The receiver is unregistered before super.onDestroy, pairing with the single
	    // registration made in onCreate.
	    unregisterReceiver(receiver);//解除注册
	    super.onDestroy();
	    Log.d(TAG, "onDestroy");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Opening the menu is turned into a MSG_MAINMENU broadcast, and returning false stops the
		// menu from opening on this screen.
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.SOFT_BROADCAST");
        myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_MAINMENU);
        myIntent.putExtra("INTRES", 0);
		sendBroadcast(myIntent);
		return false;
	}
	
	/**
	 * 隐藏或显示软输入键盘
	 * @param vw 窗口句柄
	 * @param bHide true:隐藏 false:打开
	 */
	private void hideSoftInput(View vw, boolean bHide) {
		// When bHide is true, hides the keyboard using the window token of the given view; when
		// false, toggles it only if the input method is active. This class only calls it with
		// true.
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (bHide == true) {
			//隐藏键盘
			imm.hideSoftInputFromWindow(vw.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}else if (imm.isActive()) {
			//打开键盘
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
     * 接收登录窗口广播
     */
    private class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without INTMSG reads as MSG_DEFAULT.
			if (intent.getAction().equals("android.intent.action.SOFT_BROADCAST")) {
				switch (intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT)) {
					case SyhzBroadcast.MSG_SOCKRESULT:{
						int nResult = intent.getIntExtra("INTRES", 0);
						int nAuto = intent.getIntExtra("AUTO", 0);
						// The form is restored only when INTRES and AUTO are both 0, which are
						// also their values when the extras are missing; any other pair is ignored
						// and the spinner keeps showing.
						if (nResult == 0 && nAuto == 0) {
		            		//网络无法连接，提示重试
							TTToast.makeText(LoginActivity.this, R.string.sockerr_activity_login, 1500).show();
        					barLogin.setVisibility(View.GONE);
        					btnLogin.setEnabled(true);
				            
							mLayPswd.setVisibility(View.VISIBLE);
							mLayAcco.setVisibility(View.VISIBLE);
							mLayBtn.setVisibility(View.VISIBLE);
							mLayUrl.setVisibility(View.VISIBLE);
							mLayIcon.setVisibility(View.VISIBLE);
							mLayProg.setVisibility(View.GONE);
		            	}
						break;
					}
				}
			}else if (intent.getAction().equals("android.intent.action.LOGIN_BROADCAST")) {
				switch (intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT)) {
					case SockThread.CMD_USERLOGIN:{
						String strJsn = intent.getStringExtra("STRJSN");
						int nResult = intent.getIntExtra("INTRES", 0);
						// Every login reply first restores the link row and the button and hides
						// the spinner, before branching on the result code.
						mLayUrl.setVisibility(View.VISIBLE);
						barLogin.setVisibility(View.GONE);
						btnLogin.setEnabled(true);
						switch (nResult) {
	            		// Each failure code shows its own string both as a toast and in lbError;
	            		// codes with no case, such as 7, 8 or -2, fall to default and use the
	            		// login7 text.
	            		case -1:
	            			TTToast.makeText(LoginActivity.this, R.string.login10_activity_login, 1500).show();
	            			lbError.setVisibility(View.VISIBLE);
	            			lbError.setText(R.string.login10_activity_login);
	            			break;
	            		case 0:
	            			TTToast.makeText(LoginActivity.this, R.string.login0_activity_login, 1500).show();
	            			lbError.setVisibility(View.VISIBLE);
	            			lbError.setText(R.string.login0_activity_login);
	            			break;
	            		case 1:
	            			try {
	            				//登录成功，保存登录记录到数据库
						        JSONObject jsnVal = new JSONObject(strJsn);
				            	MainActivity.mDBase.saveUserLogin(jsnVal.getInt("userid"), jsnVal.getString("account"), System.currentTimeMillis() / 1000);
							} catch (Exception e) {
								e.printStackTrace();
							}
	            			lbError.setVisibility(View.GONE);
		            		lbError.setText("");
	            			break;
	            		case 2:
	            			TTToast.makeText(LoginActivity.this, R.string.login2_activity_login, 1500).show();
	            			lbError.setVisibility(View.VISIBLE);
	            			lbError.setText(R.string.login2_activity_login);
	            			break;
	            		case 3:
	            			TTToast.makeText(LoginActivity.this, R.string.login3_activity_login, 1500).show();
	            			lbError.setVisibility(View.VISIBLE);
	            			lbError.setText(R.string.login3_activity_login);
	            			break;
	            		case 4:
	            			TTToast.makeText(LoginActivity.this, R.string.login4_activity_login, 1500).show();
	            			lbError.setVisibility(View.VISIBLE);
	            			lbError.setText(R.string.login4_activity_login);	            		
	            			try {
	            				// Code 4 downloads the URL into Aiyuntui.apk under the base files
	            				// path if it ends in ".apk", and otherwise opens url_tt. A missing
	            				// STRURL throws on endsWith and is caught, so nothing is opened.
	            				String strDownUrl = intent.getStringExtra("STRURL");
	            				if (strDownUrl.endsWith(".apk")) {
	            					String strPath = QRCode.getBaseFilesPath(LoginActivity.this) + "/Aiyuntui.apk";
			            		    File file = new File(strPath);
									AsyncTaskFileDown asyncDown = new AsyncTaskFileDown(LoginActivity.this, strDownUrl, strPath);
									asyncDown.execute(file);
	            				}else{
	            					Uri uri = Uri.parse(getResources().getString(R.string.url_tt));
	                                Intent it = new Intent(Intent.ACTION_VIEW,uri);
	                                startActivity(it);
	            				}
							} catch (Exception e) {
								e.printStackTrace();
							}
	            			break;
	            		case 5:
	            			TTToast.makeText(LoginActivity.this, R.string.login5_activity_login, 1500).show();
	            			lbError.setVisibility(View.VISIBLE);
	            			lbError.setText(R.string.login5_activity_login);
	            			break;
	            		case 6:
	            			TTToast.makeText(LoginActivity.this, R.string.login6_activity_login, 1500).show();
	            			lbError.setVisibility(View.VISIBLE);
	            			lbError.setText(R.string.login6_activity_login);
	            			break;
	            		case 9:
	            			TTToast.makeText(LoginActivity.this, R.string.login9_activity_login, 1500).show();
	            			lbError.setVisibility(View.VISIBLE);
	            			lbError.setText(R.string.login9_activity_login);
	            			break;
	            		default:
	            			TTToast.makeText(LoginActivity.this, R.string.login7_activity_login, 1500).show();
	            			lbError.setVisibility(View.VISIBLE);
	            			lbError.setText(R.string.login7_activity_login);
	            			break;
	            		}
						
	            		// On success the form hides and the progress group shows. The credentials
	            		// are read again from the fields, not from the reply, and saved to the
	            		// database, the properties file and the preferences, where commit writes
	            		// them at once.
	            		if (1 == nResult) {
	            			mLayPswd.setVisibility(View.GONE);
					        mLayAcco.setVisibility(View.INVISIBLE);
					        mLayBtn.setVisibility(View.GONE);
					        mLayUrl.setVisibility(View.GONE);
					        mLayIcon.setVisibility(View.VISIBLE);
					        mLayProg.setVisibility(View.VISIBLE);
					        
	            			String strAccount = edtAccount.getText().toString();
	            			String strPassword = edtPassword.getText().toString();
					        MainActivity.mDBase.saveUserInfo(strAccount.trim(), strPassword.trim());
					        FileProperties.setStringValue(strConfigPath, "acco", strAccount.trim());
					        FileProperties.setStringValue(strConfigPath, "pswd", strPassword.trim());
					        MainActivity.mSpConfig.edit().putString("LOGIN_ACCOUNT", strAccount.trim()).putString("LOGIN_PASSWORD", strPassword.trim()).commit();
	            		}else{
	            			mLayPswd.setVisibility(View.VISIBLE);
					        mLayAcco.setVisibility(View.VISIBLE);
					        mLayBtn.setVisibility(View.VISIBLE);
					        mLayUrl.setVisibility(View.VISIBLE);
					        mLayIcon.setVisibility(View.VISIBLE);
					        mLayProg.setVisibility(View.GONE);
	            		}
	            		break;
					}
					case SyhzBroadcast.MSG_LOADPROGRESS:{
						int nResult = intent.getIntExtra("INTRES", 0);
						// Shows the value as a percentage, for example 42 becomes "42%". Only
						// exactly 100 brings the form back; any other value leaves the progress
						// view as it is.
						lbLoadProg.setText(nResult + "%");
	            		if (100 == nResult) {
	            			Log.e(TAG, "" + nResult + ", 恢复登录界面");
	            			mLayPswd.setVisibility(View.VISIBLE);
					        mLayAcco.setVisibility(View.VISIBLE);
					        mLayBtn.setVisibility(View.VISIBLE);
					        mLayUrl.setVisibility(View.VISIBLE);
					        mLayIcon.setVisibility(View.VISIBLE);
					        mLayProg.setVisibility(View.GONE);
	            		}
						break;
					}
					case SockThread.CMD_USERREGISTER:{
						// Only code 1 is handled: the new account and password fill the fields and
						// the login is recorded. The toast shows for 3000 ms even if parsing
						// STRJSN fails, and all other codes are ignored.
						String strJsnRegister = intent.getStringExtra("STRJSN");
						int nResult = intent.getIntExtra("INTRES", 0);
						switch (nResult) {
	            		case 1:
	            			try {
	            				JSONObject jsnRegister = new JSONObject(strJsnRegister);
	            				edtAccount.setText(jsnRegister.getString("regacco"));
	            				edtPassword.setText(jsnRegister.getString("regpswd"));
					            MainActivity.mDBase.saveUserLogin(jsnRegister.getInt("userid"), jsnRegister.getString("regacco"), System.currentTimeMillis() / 1000);
	            			} catch (Exception e) {
								e.printStackTrace();
							}
	            			TTToast.makeText(LoginActivity.this, R.string.regiret1_activity_login, 3000).show();
	            			break;
	            		}
						break;
					}
					default:
						break;
				}
			}
		}
    }
}
