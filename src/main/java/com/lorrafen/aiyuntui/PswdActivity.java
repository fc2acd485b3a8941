package com.lorrafen.aiyuntui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;

import com.lorrafen.util.TTToast;
import com.lorrafen.util.SyhzBroadcast;
import com.lorrafen.sock.SockThread;

/**
 * 修改密码：原密码、新密码、重复新密码，标题栏右键（10005）提交
 */
public class PswdActivity extends Activity {
	private static final String TAG = "PswdActivity";

	private PswdReceiver receiver = new PswdReceiver();

	private EditText edtOldPswd = null;
	private EditText edtNewPswd = null;
	private EditText edtChkPswd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pswd);

		this.edtOldPswd = (EditText)findViewById(R.id.oldpswd);
		this.edtNewPswd = (EditText)findViewById(R.id.newpswd);
		this.edtChkPswd = (EditText)findViewById(R.id.chkpswd);

		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SOFT_BROADCAST");
		filter.addAction("android.intent.action.PSWD_BROADCAST");
		if (Build.VERSION.SDK_INT >= 33) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			this.registerReceiver(receiver, filter);
		}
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
		this.unregisterReceiver(receiver);

		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pswd, menu);
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.SOFT_BROADCAST");
		myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_MAINMENU);
		myIntent.putExtra("INTRES", 0);
		sendBroadcast(myIntent);

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent myIntent = new Intent();
			myIntent.setAction("android.intent.action.SOFT_BROADCAST");
			myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_CODEBACK);
			myIntent.putExtra("INTRES", 0);
			sendBroadcast(myIntent);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 验证输入后通知主服务修改密码
	 */
	private void updatePswd() {
		String strOldPswd = this.edtOldPswd.getText().toString().trim();
		String strNewPswd = this.edtNewPswd.getText().toString().trim();
		String strChkPswd = this.edtChkPswd.getText().toString().trim();
		if (strOldPswd.length() <= 0) {
			TTToast.makeText(this, R.string.tipsold_activity_pswd, 1500).show();
			this.edtOldPswd.requestFocus();
			return;
		}
		if (strNewPswd.length() <= 0) {
			TTToast.makeText(this, R.string.tipsnew_activity_pswd, 1500).show();
			this.edtNewPswd.requestFocus();
			return;
		}
		if (!strNewPswd.equals(strChkPswd)) {
			TTToast.makeText(this, R.string.tipschk_activity_pswd, 1500).show();
			this.edtChkPswd.requestFocus();
			return;
		}

		Intent intService = new Intent(this, MainService.class);
		intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.PswdActivity");
		intService.putExtra("STARTQUERY", "updatePswd");
		intService.putExtra("OLDPSWD", strOldPswd);
		intService.putExtra("NEWPSWD", strNewPswd);
		startService(intService);
	}

	//
	// 广播接收
	//
	private class PswdReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.SOFT_BROADCAST")) {
				intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
			}
			else if (intent.getAction().equals("android.intent.action.PSWD_BROADCAST")) {
				switch (intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT)) {
				case SyhzBroadcast.MSG_BTNRIGHT: // 标题栏右键：提交
					updatePswd();
					break;
				case SockThread.CMD_UPDATEPSWD: { // 修改结果
					int nResult = intent.getIntExtra("INTRES", 0);
					Log.e(TAG, "res:" + nResult + ", " + intent.getStringExtra("STRJSN"));
					if (1 == nResult) {
						PswdActivity.this.edtOldPswd.setText("");
						PswdActivity.this.edtNewPswd.setText("");
						PswdActivity.this.edtChkPswd.setText("");
						TTToast.makeText(PswdActivity.this, R.string.succ_activity_pswd, 1500).show();
					}
					else {
						TTToast.makeText(PswdActivity.this, R.string.fail_activity_pswd, 1500).show();
					}
				}
					break;
				default:
					break;
				}
			}
		}
	}
}
