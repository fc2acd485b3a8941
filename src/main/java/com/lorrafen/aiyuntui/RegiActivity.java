/*
 * Runs the registration screen. It checks the phone-number account and the other fields, then
 * starts MainService with intent extras that ask either for a verification code or for a
 * registration. Replies come back as REGI_BROADCAST intents, which RegiReceiver maps from result
 * codes to tips and button states. On a successful code request, a worker thread counts 60 seconds
 * down through mHandler, which updates the code button on the main thread. The receiver is
 * registered in onCreate and unregistered in onDestroy, so it listens for the whole life of the
 * activity. The back key is turned into a SOFT_BROADCAST message instead of the default handling.
 */
package com.lorrafen.aiyuntui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrafen.util.TTToast;
import com.lorrafen.util.SyhzBroadcast;
import com.lorrafen.sock.SockThread;

public class RegiActivity extends Activity {
	
	private static final String TAG = "RegiActivity";
	
	/**
	 * Created with the activity, so the same instance is registered in onCreate and unregistered
	 * in onDestroy.
	 */
	private RegiReceiver receiver = new RegiReceiver();
	private EditText edtRegiAcco = null;
	private EditText edtRegiPswd = null;
	private EditText edtRegiNick = null;
	private EditText edtRegiQq = null;
	private EditText edtRegiWeixin = null;
	private EditText edtRegiCode = null;
	private EditText edtRegiBoss = null;
	/**
	 * Shared tip label. Every click handler first hides and clears it, then shows at most one
	 * message, so an old error never stays beside a new one.
	 */
	private TextView lbRegiTips = null;
	/**
	 * Disabled while a code request is pending. The receiver re-enables it on a reply, a
	 * successful reply disables it again for the countdown, and mHandler re-enables it when the
	 * count reaches zero.
	 */
	private Button btnCode = null;
	private Button btnRegi = null;
	
	// 验证码按钮倒计时
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only what == 0 is used; arg1 carries the seconds still remaining, sent by the
			// countdown thread in RegiReceiver.
			switch (msg.what) {
			case 0:
				// The thread sends 59, 58 and so on down to 0. Any positive value only relabels
				// the button, while 0 restores the original caption and makes the button usable
				// again.
				if (msg.arg1 > 0 ) {
					String strUnit = getResources().getString(R.string.unit_sec);
					// For arg1 = 42 this shows "42" followed by the unit string resource.
					btnCode.setText(String.format("%d%s", msg.arg1, strUnit));
				} else {
					btnCode.setText(R.string.btncode_activity_regi);
					btnCode.setEnabled(true);
				}
				break;
			}// end switch (msg.what) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regi);
		
		edtRegiAcco = (EditText) findViewById(R.id.edtregiacco);
		edtRegiPswd = (EditText) findViewById(R.id.edtregipswd);
		edtRegiNick = (EditText) findViewById(R.id.edtreginick);
		edtRegiQq = (EditText) findViewById(R.id.edtregiqq);
		edtRegiWeixin = (EditText) findViewById(R.id.edtregiweixin);
		edtRegiCode = (EditText) findViewById(R.id.edtregicode);
		edtRegiBoss = (EditText) findViewById(R.id.edtregiboss);
		lbRegiTips = (TextView) findViewById(R.id.lbregitips);
		btnCode = (Button) findViewById(R.id.btncode);
		btnRegi = (Button) findViewById(R.id.btnregi);
		
		// The account field gets focus first because both buttons validate it before anything
		// else.
		edtRegiAcco.requestFocus();
		
		// 发送验证码
		btnCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lbRegiTips.setVisibility(View.GONE);
				lbRegiTips.setText("");
				
				// The account must be exactly 11 characters, start with '1' and contain only
				// digits. For example, "12345678901" passes and "1234567890a" fails at index 10.
				// All three failures show the same regitips1 message and put focus back on the
				// account field.
				String strRegAcco = edtRegiAcco.getText().toString();
				if (strRegAcco.length()!=11 ) { // 确保输入的位数为11位
					edtRegiAcco.requestFocus();
					lbRegiTips.setVisibility(View.VISIBLE);
					lbRegiTips.setText(R.string.regitips1_activity_regi);
					TTToast.makeText(RegiActivity.this, R.string.regitips1_activity_regi, 1500)
							.show();
					return;
				}
				// charAt(0) cannot go out of range here, because the length check above already
				// returned on anything but 11 characters.
				if (strRegAcco.charAt(0)=='1' ) {   // 确保输入的手机号码是以数字1开头的
					for (int i=0; i<strRegAcco.length(); i++) { // 确保输入的每一位的是数字类型
						if (strRegAcco.charAt(i)>'9' || strRegAcco.charAt(i)<'0' ) {	
							edtRegiAcco.requestFocus();
							lbRegiTips.setVisibility(View.VISIBLE);
							lbRegiTips.setText(R.string.regitips1_activity_regi);
							TTToast.makeText(RegiActivity.this, R.string.regitips1_activity_regi, 1500)
									.show();
							return;
						}
					}
				} else {
					edtRegiAcco.requestFocus();
					lbRegiTips.setVisibility(View.VISIBLE);
					lbRegiTips.setText(R.string.regitips1_activity_regi);
					TTToast.makeText(RegiActivity.this, R.string.regitips1_activity_regi, 1500)
							.show();
					return;
				}
				
				// The keyboard is hidden and the button disabled before the request goes out, so
				// repeated taps cannot start several code requests. RegiReceiver re-enables the
				// button when the CMD_GETSMSCODE reply arrives.
				hideSoftInput(btnCode, true);
				lbRegiTips.setVisibility(View.GONE);
				lbRegiTips.setText("");
				btnCode.setEnabled(false);
				
				// 启动service
				Intent intService = new Intent(RegiActivity.this, MainService.class);
				// STARTCLASS names this screen and STARTQUERY "regicode" selects the code request;
				// only the account travels with it.
				intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.RegiActivity");
				intService.putExtra("STARTQUERY", "regicode");
				intService.putExtra("REGACCO", strRegAcco.trim());
				startService(intService);
				
				TTToast.makeText(RegiActivity.this, R.string.tipscode_activity_regi, 1500)
						.show();
				return;
			}
		});
		
		// 注册账号
		btnRegi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lbRegiTips.setVisibility(View.GONE);
				lbRegiTips.setText("");
				
				// Values are read untrimmed. The emptiness checks below therefore let a field made
				// only of spaces pass, while the value sent to the service is trimmed, so it can
				// arrive empty.
				String strRegAcco = edtRegiAcco.getText().toString();
				String strRegPswd = edtRegiPswd.getText().toString();
				String strRegNick = edtRegiNick.getText().toString();
				String strRegQq = edtRegiQq.getText().toString();
				String strRegWeixin = edtRegiWeixin.getText().toString();
				String strRegCode = edtRegiCode.getText().toString();
				String strRegBoss = edtRegiBoss.getText().toString();
				
				// The account rule from the code button is applied again, since the field may have
				// been edited after a code was requested.
				if (strRegAcco.length()!=11 ) { // 确保输入的账号位数为11位
					edtRegiAcco.requestFocus();
					lbRegiTips.setVisibility(View.VISIBLE);
					lbRegiTips.setText(R.string.regitips1_activity_regi);
					TTToast.makeText(RegiActivity.this, R.string.regitips1_activity_regi, 1500)
							.show();
					return;
				}
				if (strRegAcco.charAt(0)=='1' ) { // 确保输入的账号是以数字1开头的
					for (int i=0; i<strRegAcco.length(); i++) { // 确保输入的账号的每一位都是数字类型
						if (strRegAcco.charAt(i)>'9' || strRegAcco.charAt(i)<'0' ) {	
							edtRegiAcco.requestFocus();
							lbRegiTips.setVisibility(View.VISIBLE);
							lbRegiTips.setText(R.string.regitips1_activity_regi);
							TTToast.makeText(RegiActivity.this, R.string.regitips1_activity_regi, 1500)
									.show();
							return;
						}
					}
				} else {
					edtRegiAcco.requestFocus();
					lbRegiTips.setVisibility(View.VISIBLE);
					lbRegiTips.setText(R.string.regitips1_activity_regi);
					TTToast.makeText(RegiActivity.this, R.string.regitips1_activity_regi, 1500)
							.show();
					return;
				}
				
				// Fields are checked in a fixed order: password, nickname, QQ, WeChat, code,
				// referrer. The first empty one gets focus and its own tip, and the method
				// returns, so only one problem is reported per tap.
				if (strRegPswd.length()<=0) { 	// 确保密码要输入
					edtRegiPswd.requestFocus();
					lbRegiTips.setVisibility(View.VISIBLE);
					lbRegiTips.setText(R.string.regitips4_activity_regi);
					TTToast.makeText(RegiActivity.this, R.string.regitips4_activity_regi, 1500)
							.show();
					return;
				}
				
				if (strRegNick.length()<=0) { 	// 确保昵称要输入
					edtRegiNick.requestFocus();
					lbRegiTips.setVisibility(View.VISIBLE);
					lbRegiTips.setText(R.string.regitips5_activity_regi);
					TTToast.makeText(RegiActivity.this, R.string.regitips5_activity_regi, 1500)
							.show();
					return;
				}
				 
				if (strRegQq.length()<=0) { 	// 确保QQ要输入
					edtRegiQq.requestFocus();
					lbRegiTips.setVisibility(View.VISIBLE);
					lbRegiTips.setText(R.string.regitips8_activity_regi);
					TTToast.makeText(RegiActivity.this, R.string.regitips8_activity_regi, 1500)
							.show();
					return;
				}
				
				if (strRegWeixin.length()<=0) { 	// 确保微信号要输入
					edtRegiWeixin.requestFocus();
					lbRegiTips.setVisibility(View.VISIBLE);
					lbRegiTips.setText(R.string.regitips9_activity_regi);
					TTToast.makeText(RegiActivity.this, R.string.regitips9_activity_regi, 1500)
							.show();
					return;
				}
				
				if (strRegCode.length()<=0) { 	// 确保验证码要输入
					edtRegiCode.requestFocus();
					lbRegiTips.setVisibility(View.VISIBLE);
					lbRegiTips.setText(R.string.regitips2_activity_regi);
					TTToast.makeText(RegiActivity.this, R.string.regitips2_activity_regi, 1500)
							.show();
					return;
				}
				
				if (strRegBoss.length()<=0) { 	// 确保推荐人账号要输入
					edtRegiBoss.requestFocus();
					lbRegiTips.setVisibility(View.VISIBLE);
					lbRegiTips.setText(R.string.regitips6_activity_regi);
					TTToast.makeText(RegiActivity.this, R.string.regitips6_activity_regi, 1500)
							.show();
					return;
				}
				
				hideSoftInput(btnRegi, true);
				lbRegiTips.setVisibility(View.GONE);
				lbRegiTips.setText("");
				// Stays disabled until the CMD_USERREGISTER reply re-enables it, whatever the
				// result.
				btnRegi.setEnabled(false);
				
				// 启动service
				Intent intService = new Intent(RegiActivity.this, MainService.class);
				intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.RegiActivity");
				// The trimmed account is sent twice, under REGACCO and REGMOBILE, and the other
				// fields go under their own keys.
				intService.putExtra("STARTQUERY", "register");
				intService.putExtra("REGACCO", strRegAcco.trim());
				intService.putExtra("REGCODE", strRegCode.trim());
				intService.putExtra("REGPSWD", strRegPswd.trim());
				intService.putExtra("REGQQ", strRegQq.trim());
				intService.putExtra("REGWEIXIN", strRegWeixin.trim());
				intService.putExtra("REGNICK", strRegNick.trim());
				intService.putExtra("REGMOBILE", strRegAcco.trim());
				intService.putExtra("REGBOSS", strRegBoss.trim());
				startService(intService);
				
				TTToast.makeText(RegiActivity.this, R.string.tipsregi_activity_regi, 1500)
						.show();
				return;
			}
		});
		
		// 注册BroadcastReceiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SOFT_BROADCAST");
		filter.addAction("android.intent.action.REGI_BROADCAST");
		registerReceiver(receiver, filter);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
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
		// Unregistering before super.onDestroy pairs with the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.regi, menu);
		return true;
	}
	
	@Override   
    public boolean onMenuOpened(int featureId, Menu menu) {
		// 如果不希望菜单弹出，可直接返回false，不做显示处理
    	return false;
    } 
	
	@Override   
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean bException = false;
        // Returning true consumes the back key, so the default back handling does not run here.
        // Instead, a SOFT_BROADCAST with MSG_CODEBACK and INTRES 0 is sent for whichever receiver
        // handles that action.
        if (keyCode == KeyEvent.KEYCODE_BACK) { 
        	bException = true;
        	Intent myIntent = new Intent();
			myIntent.setAction("android.intent.action.SOFT_BROADCAST");
			myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_CODEBACK);
			myIntent.putExtra("INTRES", 0);
			sendBroadcast(myIntent);
        } else {
        	// Every other key keeps the platform's default handling and return value.
        	bException = super.onKeyDown(keyCode, event);
        }
        
        return bException; 
    }
	
	// 隐藏或显示虚拟键盘
	private void hideSoftInput(View vw, boolean bHide){
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// With bHide true, the keyboard attached to the given view's window is hidden. With false,
		// it is toggled, but only while the input method manager reports itself active. Both calls
		// in this class pass true.
		if (bHide) {
		    imm.hideSoftInputFromWindow(vw.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			if (imm.isActive()) {
				// 切换虚拟键盘的显示状态
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
		    }
		}
	}
	
	private class RegiReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals("android.intent.action.SOFT_BROADCAST")){
				//SOFT把信息传过来
				intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);	//默认值为10000
			} else if(intent.getAction().equals("android.intent.action.REGI_BROADCAST")){
				//REGI把信息传过来
				int nMsg = intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);	//默认值为10000
				// nMsg is compared with the SockThread command constants; a missing INTMSG yields
				// MSG_DEFAULT, which matches neither case and changes nothing.
				switch (nMsg) {
				case SockThread.CMD_USERREGISTER:		//返回注册信息
				{
					// Re-enabled before the result is examined, so every outcome, including
					// failures, allows another attempt.
					btnRegi.setEnabled(true);
					
					String strJsn = intent.getStringExtra("STRJSN");
					// A missing INTRES reads as 0, which has no case of its own and so falls to
					// the generic failure tip under default.
					int nResult = intent.getIntExtra("INTRES", 0);
					switch (nResult) {
					// Although default is written first, Java still matches the explicit cases;
					// only codes not listed, such as 0, reach this branch.
					default:
						lbRegiTips.setVisibility(View.VISIBLE);
						lbRegiTips.setText(R.string.regiret0_activity_regi);
						TTToast.makeText(RegiActivity.this, R.string.regiret0_activity_regi, 3000)
								.show();
						break;
					// Success shows the tip without a toast and sends a SOFT_BROADCAST with
					// MSG_SELEVIEW, naming LOGIN_BROADCAST as TABNAME and REGI_BROADCAST as
					// BCKNAME.
					case 1:
						lbRegiTips.setVisibility(View.VISIBLE);
						lbRegiTips.setText(R.string.regiret1_activity_regi);
						{
							// 发送广播
							Intent myIntent = new Intent();
							myIntent.setAction("android.intent.action.SOFT_BROADCAST");
							myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_SELEVIEW);
							myIntent.putExtra("INTRES", 0);
							myIntent.putExtra("TABNAME", "android.intent.action.LOGIN_BROADCAST");
							myIntent.putExtra("BCKNAME", "android.intent.action.REGI_BROADCAST");
							sendBroadcast(myIntent);
						}
						break;
					case 2:
						lbRegiTips.setVisibility(View.VISIBLE);
						lbRegiTips.setText(R.string.regiret2_activity_regi);
						TTToast.makeText(RegiActivity.this, R.string.regiret2_activity_regi, 3000)
								.show();
						break;
					case 3:
						lbRegiTips.setVisibility(View.VISIBLE);
						lbRegiTips.setText(R.string.regiret3_activity_regi);
						TTToast.makeText(RegiActivity.this, R.string.regiret3_activity_regi, 3000)
								.show();
						break;
					case 4:
						lbRegiTips.setVisibility(View.VISIBLE);
						lbRegiTips.setText(R.string.regiret4_activity_regi);
						TTToast.makeText(RegiActivity.this, R.string.regiret4_activity_regi, 3000)
								.show();
						break;
					case -2:
						lbRegiTips.setVisibility(View.VISIBLE);
						lbRegiTips.setText(R.string.regiret5_activity_regi);
						TTToast.makeText(RegiActivity.this, R.string.regiret5_activity_regi, 3000)
								.show();
						break;
					case -3:
						lbRegiTips.setVisibility(View.VISIBLE);
						lbRegiTips.setText(R.string.regiret6_activity_regi);
						TTToast.makeText(RegiActivity.this, R.string.regiret6_activity_regi, 3000)
								.show();
						break;
					}// end switch (nResult) {
					break;
				}// end case 116
				case SockThread.CMD_GETSMSCODE:		//发验证码
				{
					// Enabled first so that every failure result leaves the button usable for a
					// retry; case 1 disables it again for the countdown.
					btnCode.setEnabled(true);
					
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra("INTRES", 0);
					switch (nResult) {
					default:
						lbRegiTips.setVisibility(View.VISIBLE);
						lbRegiTips.setText(R.string.coderet0_activity_regi);
						TTToast.makeText(RegiActivity.this, R.string.coderet0_activity_regi, 3000)
								.show();
						break;
					case 1:		// 开始60秒倒计时
						// The loop runs 60 times and decrements before sending, so the first
						// message, 59, goes out at once and the last, 0, about 59 seconds later.
						// mHandler belongs to the thread that built the activity, so the button
						// updates run there rather than on this worker.
						new Thread(){
							public void run() {
								int nSecond = 60; 
								while (nSecond > 0) {
									nSecond--;
									try {
										Message msg = new Message();
										msg.what = 0;
										msg.arg1 = nSecond;
										mHandler.sendMessage(msg);
										
										Thread.sleep(1000);
									} catch (Exception e) {
										e.printStackTrace();
									} 
								}
							};
						}.start();
						// Disabled here as well, so the button cannot be tapped before the
						// thread's first message relabels it.
						btnCode.setEnabled(false);
						lbRegiTips.setVisibility(View.VISIBLE);
						lbRegiTips.setText(R.string.coderet1_activity_regi);
						TTToast.makeText(RegiActivity.this, R.string.coderet1_activity_regi, 3000)
								.show();
						break;
					case 2:
						lbRegiTips.setVisibility(View.VISIBLE);
						lbRegiTips.setText(R.string.coderet2_activity_regi);
						TTToast.makeText(RegiActivity.this, R.string.coderet2_activity_regi, 3000)
								.show();
						break;
					case 3:
						lbRegiTips.setVisibility(View.VISIBLE);
						lbRegiTips.setText(R.string.coderet3_activity_regi);
						TTToast.makeText(RegiActivity.this, R.string.coderet3_activity_regi, 3000)
								.show();
						break;
					case 4:
						lbRegiTips.setVisibility(View.VISIBLE);
						lbRegiTips.setText(R.string.coderet4_activity_regi);
						TTToast.makeText(RegiActivity.this, R.string.coderet4_activity_regi, 3000)
								.show();
						break;
					// Each negative result code has its own tip string; the receiver shows it and
					// leaves the button enabled.
					case -1:
						lbRegiTips.setVisibility(View.VISIBLE);
						lbRegiTips.setText(R.string.coderet5_activity_regi);
						TTToast.makeText(RegiActivity.this, R.string.coderet5_activity_regi, 3000)
								.show();
						break;
					case -2:
						lbRegiTips.setVisibility(View.VISIBLE);
						lbRegiTips.setText(R.string.coderet6_activity_regi);
						TTToast.makeText(RegiActivity.this, R.string.coderet6_activity_regi, 3000)
								.show();
						break;
					case -3:
						lbRegiTips.setVisibility(View.VISIBLE);
						lbRegiTips.setText(R.string.coderet7_activity_regi);
						TTToast.makeText(RegiActivity.this, R.string.coderet7_activity_regi, 3000)
								.show();
						break;
					case -4:
						lbRegiTips.setVisibility(View.VISIBLE);
						lbRegiTips.setText(R.string.coderet8_activity_regi);
						TTToast.makeText(RegiActivity.this, R.string.coderet8_activity_regi, 3000)
								.show();
						break;
					}// end switch (nResult) {
					break;
				}// end case 117	发验证码
				}// switch (nMsg) {
			}
		}// end public void onReceive(Context context, Intent intent) {
		
	}// end private class RegiReceiver extends BroadcastReceiver{

}
