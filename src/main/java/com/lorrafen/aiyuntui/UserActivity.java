/*
 * Shows the current user's account, nick, balance and unit price, and lets the user change the
 * nick, recharge through the PayTask SDK, or switch to the recharge, payment and penalty record
 * views. Requests go to MainService as start intents that name this class and a query. Results
 * come back on USER_BROADCAST and UserReceiver handles them by command, refreshing the display
 * through showUser. jsnUser keeps the last shown user object; it is the base for the nick update
 * and supplies the account for recharge records. The payment call runs on a worker thread and
 * reports through mHandler on the main thread, where the bZfbCall guard is released.
 */
package com.lorrafen.aiyuntui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.lorrafen.alipay.OrderInfoUtil2_0;
import com.lorrafen.alipay.PayResult;
import com.lorrafen.util.TTToast;

import java.text.DecimalFormat;
import java.util.Map;

import org.json.JSONObject;
import com.lorrafen.util.SyhzBroadcast;
import com.lorrafen.sock.SockThread;

/**
 * 用户中心：显示账号、昵称、话费、单价，修改昵称，充值，打开充值、支付、罚款记录
 */
public class UserActivity extends Activity {

	private static final String TAG = "UserActivity";
	private UserReceiver receiver = new UserReceiver();
	private TextView txtAcco = null;
	private TextView txtNick = null;
	private TextView txtUsePoint = null;
	private TextView txtWbPrice = null;
	private LinearLayout layNick = null;
	private LinearLayout layRecharge = null;
	private LinearLayout layTaskPay = null;
	private LinearLayout layPenalty = null;
	private Button btnRecharge = null;
	/**
	 * Replaced on each showUser call; it stays empty until the first successful user-info reply.
	 */
	private JSONObject jsnUser = new JSONObject(); // 当前用户信息
	/**
	 * True while a payment call is in flight. It is set on commit and cleared either by mHandler
	 * when the result arrives or by the commit handler's catch.
	 */
	private boolean bZfbCall = false;

	/**
	 * The what code the payment thread uses for its message, so mHandler can pick it out from
	 * other messages.
	 */
	private static final int SDK_PAY_FLAG = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);

		txtAcco = (TextView)findViewById(R.id.txtacco);
		txtNick = (TextView)findViewById(R.id.txtnick);
		txtUsePoint = (TextView)findViewById(R.id.txtusepoint);
		txtWbPrice = (TextView)findViewById(R.id.txtwbprice);
		layNick = (LinearLayout)findViewById(R.id.laynick);
		layRecharge = (LinearLayout)findViewById(R.id.layrecharge);
		layTaskPay = (LinearLayout)findViewById(R.id.laytaskpay);
		layPenalty = (LinearLayout)findViewById(R.id.laypenalty);
		btnRecharge = (Button)findViewById(R.id.btnrecharge);

		layNick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nickDialog();
			}
		});
		// Each record row switches views through showTab, passing its own broadcast action as the
		// target.
		layRecharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab("android.intent.action.RECH_BROADCAST");
			}
		});
		layTaskPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab("android.intent.action.PAY_BROADCAST");
			}
		});
		layPenalty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab("android.intent.action.PENA_BROADCAST");
			}
		});
		btnRecharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the recharge dialog with 2000 prefilled in the amount field.
				rechDialog(2000);
			}
		});

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SOFT_BROADCAST");
		filter.addAction("android.intent.action.USER_BROADCAST");
		// 33 is Android 13, the first version where the export flag is accepted.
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

		// 取服务中保存的用户信息
		Intent intService = new Intent(this, MainService.class);
		// Sent on every resume, so returning from a record view asks for the user data again.
		intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.UserActivity");
		intService.putExtra("STARTQUERY", "load");
		startService(intService);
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
		// Pairs with the registration in onCreate, so the receiver works from creation until
		// destruction.
		this.unregisterReceiver(receiver);

		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user, menu);
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.SOFT_BROADCAST");
		myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_MAINMENU);
		myIntent.putExtra("INTRES", 0);
		sendBroadcast(myIntent);

		// Returning false stops the options menu from opening after the broadcast.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back is consumed and reported as MSG_CODEBACK, so the activity does not finish by
		// itself.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent myIntent = new Intent();
			myIntent.setAction("android.intent.action.SOFT_BROADCAST");
			myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_CODEBACK);
			myIntent.putExtra("INTRES", 0);
			sendBroadcast(myIntent);
			result = true;
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 切换到记录页面，返回时回到本页
	 */
	private void showTab(String strTabName) {
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.SOFT_BROADCAST");
		// BCKNAME names USER_BROADCAST as the action to return to, and STRJSN is sent empty.
		myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_SELEVIEW);
		myIntent.putExtra("INTRES", 0);
		myIntent.putExtra("TABNAME", strTabName);
		myIntent.putExtra("BCKNAME", "android.intent.action.USER_BROADCAST");
		myIntent.putExtra("STRJSN", "");
		sendBroadcast(myIntent);
	}

	/**
	 * 显示用户信息：话费以分为单位
	 */
	private void showUser(JSONObject jsnVal) {
		// Stored as jsnUser before anything is displayed. Missing fields show as empty text or 0.
		// Both amounts are divided by 100: usepoint 1234 shows as 12.34, and wbprice 125 shows as
		// 1.250 with three decimals.
		jsnUser = jsnVal;
		DecimalFormat dlTemp = new DecimalFormat("0.00");
		txtAcco.setText(jsnVal.optString("account"));
		txtNick.setText(jsnVal.optString("nick"));
		txtUsePoint.setText(dlTemp.format(jsnVal.optDouble("usepoint", 0) / 100));
		txtWbPrice.setText(String.format("%.3f", jsnVal.optDouble("wbprice", 0) / 100));
	}

	/**
	 * 修改昵称：整份用户信息带新昵称发给服务器
	 */
	private void nickDialog() {
		final EditText edtNick = new EditText(this);
		edtNick.setSingleLine(true);
		edtNick.setText(txtNick.getText());
		new AlertDialog.Builder(this)
			.setTitle(R.string.txtnick_activity_user)
			.setView(edtNick)
			.setPositiveButton(R.string.yes_alert, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// Whitespace-only input sends nothing, but the dialog still closes.
						String strNick = edtNick.getText().toString().trim();
						if (strNick.length() > 0) {
							// Copied through its string form so jsnUser keeps the old nick until a
							// CMD_USERINFO reply is shown.
							JSONObject jsnVal = new JSONObject(jsnUser.toString());
							jsnVal.put("nick", strNick);

							Intent intService = new Intent(UserActivity.this, MainService.class);
							intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.UserActivity");
							intService.putExtra("STARTQUERY", "updateUserInfo");
							intService.putExtra("STRJSN", jsnVal.toString());
							startService(intService);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.no_alert, null).show();
	}

	/**
	 * Created on the main thread, so payment results are handled where views and toasts may be
	 * touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// Cleared before any parsing so that even a failed or unreadable result allows a
				// new attempt.
				bZfbCall = false;
				@SuppressWarnings("unchecked")
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					try {
						// resultInfo is parsed as JSON. Its alipay_trade_app_pay_response object
						// must hold app_id, total_amount, trade_no and timestamp; a missing field
						// ends in the catch and its toast.
						JSONObject jsnRespone = new JSONObject(resultInfo).getJSONObject("alipay_trade_app_pay_response");
						String strAcco = jsnUser.getString("account");

						JSONObject jsnVal = new JSONObject();
						jsnVal.put("appid", jsnRespone.getString("app_id"));
						jsnVal.put("total_amount", jsnRespone.getString("total_amount"));
						jsnVal.put("trade_no", jsnRespone.getString("trade_no"));
						jsnVal.put("time", jsnRespone.getString("timestamp"));
						jsnVal.put("account", strAcco);
						// Made from TT, the account and the current milliseconds: account u1 at
						// 123 ms gives TTu1123.
						jsnVal.put("out_trade_no", "TT" + strAcco + System.currentTimeMillis());
						jsnVal.put("type", 1);

						Intent intService = new Intent(UserActivity.this, MainService.class);
						intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.UserActivity");
						intService.putExtra("STARTQUERY", "selfRecharge");
						intService.putExtra("STRJSN", jsnVal.toString());
						startService(intService);
					}
					catch (Exception e) {
						e.printStackTrace();
						TTToast.makeText(UserActivity.this, "解析数据出错，请联系官方客服！", 3000).show();
					}
				}
				else {
					TTToast.makeText(UserActivity.this, "支付失败", 3000).show();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * 充值：输入金额，生成订单并签名后交给支付宝
	 */
	private void rechDialog(int nValue) {
		// show() runs before setContentView so the custom layout replaces the dialog's own
		// content. The flag is cleared so the amount field can bring up the keyboard.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		alertDialog.getWindow().setContentView(R.layout.alert_recharge);
		alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		ImageView imgClose = (ImageView)alertDialog.getWindow().findViewById(R.id.close);
		imgClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});

		final EditText edtValue = (EditText)alertDialog.getWindow().findViewById(R.id.edtvalue);
		edtValue.setText(String.format("%d", nValue));

		Button btnAlerCommit = (Button)alertDialog.getWindow().findViewById(R.id.commit);
		Button btnAlerCancel = (Button)alertDialog.getWindow().findViewById(R.id.cancel);
		btnAlerCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Empty or non-positive amounts show a tip and leave the dialog open. Text
					// that is not a number throws; the catch resets bZfbCall and the dialog stays
					// open.
					if (edtValue.getText().toString().length() <= 0 
							|| Float.parseFloat(edtValue.getText().toString()) <= 0) {
						TTToast.makeText(UserActivity.this, R.string.valuetips_activity_recharge, 1500).show();
					}
					else {
						// A second commit while a payment is running builds no order but still
						// closes the dialog.
						if (!bZfbCall) {
							bZfbCall = true;

							String appid = getResources().getString(R.string.key_zfb);
							Map<String, String> params = OrderInfoUtil2_0.buildOrderParamMap(
									appid, true, "TT任务充值", "发布TT任务，充值任务费用",
									Float.parseFloat(edtValue.getText().toString()));
							String orderParam = OrderInfoUtil2_0.buildOrderParam(params);
							String privateKey = getResources().getString(R.string.rsa_zfb);
							String sign = OrderInfoUtil2_0.getSign(params, privateKey, true);
							// The order string is the encoded parameters, then &, then the
							// signature computed over the same map.
							final String orderInfo = orderParam + "&" + sign;

							// payV2 会阻塞，放到线程中执行
							new Thread(new Runnable() {
								@Override
								public void run() {
									// The result map travels as msg.obj with SDK_PAY_FLAG;
									// mHandler casts it back to a map for PayResult.
									PayTask alipay = new PayTask(UserActivity.this);
									Map<String, String> result = alipay.payV2(orderInfo, true);
									Log.i("msp", result.toString());

									Message msg = new Message();
									msg.what = SDK_PAY_FLAG;
									msg.obj = result;
									mHandler.sendMessage(msg);
								}
							}).start();
						}

						alertDialog.dismiss();
					}
				}
				catch (Exception e) {
					bZfbCall = false;
					e.printStackTrace();
				}
			}
		});
		btnAlerCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
	}

	private class UserReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.SOFT_BROADCAST")) {
				intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
			}
			else if (intent.getAction().equals("android.intent.action.USER_BROADCAST")) {
				// Each reply carries a command code, a result flag where 1 means success, and a
				// JSON string.
				int nIntCMD = intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
				String strJsn = intent.getStringExtra("STRJSN");
				int nResult = intent.getIntExtra("INTRES", 0);
				Log.e(TAG, nIntCMD + "," + nResult + "," + strJsn);

				switch (nIntCMD) {
				case SockThread.CMD_GETUSERINFO: { // 用户信息
					// Any result other than 1 is ignored without a message, and the display keeps
					// its old values.
					if (1 == nResult) {
						try {
							showUser(new JSONObject(strJsn));
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
					break;
				case SockThread.CMD_USERINFO: { // 修改昵称结果
					if (1 == nResult) {
						try {
							showUser(new JSONObject(strJsn));
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						// The success toast shows even when the returned JSON fails to parse.
						TTToast.makeText(UserActivity.this, R.string.savesucc_activity_user, 1500).show();
					}
					else {
						TTToast.makeText(UserActivity.this, R.string.savefail_activity_user, 1500).show();
					}
				}
					break;
				case SockThread.CMD_SELFRECH: { // 充值结果
					if (1 == nResult) {
						TTToast.makeText(UserActivity.this, "充值成功！", 4500).show();
						// 刷新话费
						Intent intService = new Intent(UserActivity.this, MainService.class);
						intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.UserActivity");
						intService.putExtra("STARTQUERY", "getUserInfo");
						startService(intService);
					}
					else {
						TTToast.makeText(UserActivity.this, "命令超时，充值异常！", 4500).show();
					}
				}
					break;
				case SyhzBroadcast.MSG_BTNRIGHT: { // 标题栏右键：刷新
					// The title bar's right button asks MainService for the user info again.
					Intent intService = new Intent(UserActivity.this, MainService.class);
					intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.UserActivity");
					intService.putExtra("STARTQUERY", "getUserInfo");
					startService(intService);
				}
					break;
				default:
					break;
				}
			}
		}
	}
}
