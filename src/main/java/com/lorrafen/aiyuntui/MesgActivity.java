/*
 * Shows a user's system messages for a chosen time range. Two text fields hold the range start and
 * end as "yyyy-MM-dd HH:mm:ss" strings, and tapping either opens a date/time dialog that writes a
 * new value back. The list is not loaded when the screen opens: it is read from the shared
 * MainActivity database only when a MESG_BROADCAST arrives. The menu and the back key are not
 * handled here; they are forwarded as SOFT_BROADCAST messages for another receiver to act on.
 */
package com.lorrafen.aiyuntui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import com.lorrafen.util.SyhzBroadcast;

public class MesgActivity extends Activity {
	private static final String TAG = "MesgActivity";
	/**
	 * Registered in onCreate and unregistered in onDestroy, so messages are received for the whole
	 * life of the activity, not only while it is visible.
	 */
	private MesgReceiver receiver = new MesgReceiver();				// 消息广播接收器
	private EditText edtBegDate = null;								// 开始日期编辑
	private EditText edtEndDate = null;								// 结束日期编辑
	private TextView edtSysMesg = null;								// 系统消息
	/**
	 * Set to 1 for the start field or 2 for the end field when the dialog opens; the dialog's OK
	 * handler reads it to decide which field to fill.
	 */
	private int nSeleDate = 0;										// 当前选择的时间控件
	/**
	 * Stays 0 until a MSG_FLASHVALUE broadcast supplies USERID, so a query before then uses user
	 * 0.
	 */
	private int nUserId = 0;										// 当前用户ID

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mesg);
		
		// 绑定组件
		this.edtBegDate = (EditText) this.findViewById(R.id.begdate);
		this.edtEndDate = (EditText) this.findViewById(R.id.enddate);
		this.edtSysMesg = (TextView) this.findViewById(R.id.sysmesg);
		
		this.edtBegDate.setFocusable(true);
		this.edtBegDate.requestFocus();
		this.edtBegDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDateDialog(1);
			}
		});
		
		this.edtEndDate.setFocusable(true);
		this.edtEndDate.requestFocus();
		this.edtEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDateDialog(2);
			}
		});
		
		// 注册广播接收器
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SOFT_BROADCAST");
        filter.addAction("android.intent.action.MESG_BROADCAST");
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
		
		Date dtNow = new Date();
		SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
		
		// Subtracts 7*24*60*60*1000 = 604800000 ms, which still fits in an int, so the start is
		// midnight seven days ago. Each resume resets both fields, so a range picked earlier lasts
		// only until the next resume.
		this.edtBegDate.setText(dfDate.format(new Date((dtNow.getTime() - 7*24*60*60*1000)))
				                .toString()+" 00:00:00");
		this.edtEndDate.setText(dfDate.format(dtNow)+" 23:59:59");
		
		// 启动服务
		Intent intService = new Intent(this, MainService.class);
		// Tells MainService which activity started it.
		intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.MesgActivity");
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
		this.unregisterReceiver(receiver);
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mesg, menu);
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		Intent myIntent = new Intent();

		myIntent.setAction("android.intent.action.SOFT_BROADCAST");
		myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_MAINMENU);
		myIntent.putExtra("INTRES", 0);
		this.sendBroadcast(myIntent);
		// Returning false keeps the options menu from opening; opening it only sends MSG_MAINMENU.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent myIntent = new Intent();

			myIntent.setAction("android.intent.action.SOFT_BROADCAST");
			myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_CODEBACK);
			myIntent.putExtra("INTRES", 0);
			this.sendBroadcast(myIntent);
			
			// Returning true consumes the back key, so the activity does not finish itself; it
			// only sends MSG_CODEBACK.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 时间选择
	 * */
	private void alertDateDialog(int nType) {
		this.nSeleDate = nType;

		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		// The content view is set after show(), because the dialog builds its own window content
		// when it is shown and would replace a layout set earlier.
		alertDialog.getWindow().setContentView(R.layout.alert_datetime);
		// An AlertDialog window blocks the soft keyboard by default; clearing this flag lets its
		// views take text input.
		alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); 
		
		// 关闭按钮
		ImageView imgClose = (ImageView) alertDialog.getWindow().findViewById(R.id.dateclose);
		imgClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
		
		DatePicker datePicker = (DatePicker) alertDialog.getWindow().findViewById(R.id.dpicker);//获取布局中的DatePicker 
		TimePicker timePicker = (TimePicker) alertDialog.getWindow().findViewById(R.id.tpicker);//获取布局中的TimePicker
		
		Calendar calDate = Calendar.getInstance();
		try {
			String strDateTime = "";
			switch (nSeleDate) {
			case 1:
				strDateTime = edtBegDate.getText().toString();
				break;
			case 2:
				strDateTime = edtEndDate.getText().toString();
				break;
			
			default:
				break;
			}
			
			SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Parses the current field text with the same pattern the fields use, so the pickers
			// open at the value already shown.
			calDate.setTime(dfDate.parse(strDateTime));
		}catch(Exception e){
			// If the text cannot be parsed, or nSeleDate is neither 1 nor 2 so the string is
			// empty, the pickers open at the current time.
			calDate.setTimeInMillis(System.currentTimeMillis());
			
			e.printStackTrace();
		}
		
		// Calendar months are 0-based, the same as DatePicker, so the month is passed through
		// without adjustment.
		datePicker.init(
				calDate.get(Calendar.YEAR),
				calDate.get(Calendar.MONTH),
				calDate.get(Calendar.DAY_OF_MONTH),
				null);
		
		timePicker.setIs24HourView(true);                   //设置使用24小时制 
		timePicker.setCurrentHour(calDate.get(Calendar.HOUR_OF_DAY));                //设置小时 
		timePicker.setCurrentMinute(calDate.get(Calendar.MINUTE));             //设置分钟 
				
		// 初始化控件
		Button btnAlerOk = (Button) alertDialog.getWindow().findViewById(R.id.ok);
		Button btnAlerCancel = (Button) alertDialog.getWindow().findViewById(R.id.cancel);
		
		btnAlerOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strDateTime = "";
				
				switch (nSeleDate) {
				case 1:
					DatePicker datePicker = (DatePicker) alertDialog.getWindow().findViewById(R.id.dpicker);//获取布局中的DatePicker 
					TimePicker timePicker = (TimePicker) alertDialog.getWindow().findViewById(R.id.tpicker);//获取布局中的TimePicker 
				
					// getMonth() is 0-based, hence the +1: the first month is written as 01.
					// Seconds are always written as 00, and the result matches the pattern that
					// querySysMessage parses.
					strDateTime = String.format("%04d-%02d-%02d %02d:%02d:00", 
							datePicker.getYear(),
							datePicker.getMonth()+1,
							datePicker.getDayOfMonth(),
							timePicker.getCurrentHour(),
							timePicker.getCurrentMinute());
					edtBegDate.setText(strDateTime);
					break;
				case 2:
					datePicker = (DatePicker) alertDialog.getWindow().findViewById(R.id.dpicker);//获取布局中的DatePicker 
					timePicker = (TimePicker) alertDialog.getWindow().findViewById(R.id.tpicker);//获取布局中的TimePicker 
				
					strDateTime = String.format("%04d-%02d-%02d %02d:%02d:00", 
							datePicker.getYear(),
							datePicker.getMonth()+1,
							datePicker.getDayOfMonth(),
							timePicker.getCurrentHour(),
							timePicker.getCurrentMinute());
					edtEndDate.setText(strDateTime);					
					break;
				
				default:
					break;
				}
				
				// Runs even when nSeleDate matches neither case, so the dialog always closes.
				alertDialog.cancel();
			}
		});
		
		btnAlerCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
	}	
	
	/**
	 * 查询系统消息
	 * */
	private void querySysMessage() {
		try {
			SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Converts to whole seconds, the unit readSysMessage is given for both bounds.
			long lBegTime = dfDate.parse(this.edtBegDate.getText().toString()).getTime()/1000;
			long lEndTime = dfDate.parse(this.edtEndDate.getText().toString()).getTime()/1000;
			
			JSONArray arrJsn = MainActivity.mDBase.readSysMessage(nUserId, lBegTime, lEndTime);
			
			if (arrJsn.length() > 0) {
				StringBuilder strBuff = new StringBuilder();
				
				// Shows at most the first 50 messages, however many the query returns.
				for (int ii=0; ii<arrJsn.length() && ii<50; ++ii) {
					JSONObject jsnObj = arrJsn.getJSONObject(ii);
					
					// Each entry is printed as "n. title [date time]", then an indented line with
					// the message and url, followed by two blank lines.
					strBuff.append(ii+1);
					strBuff.append(". ");
					strBuff.append(jsnObj.getString("title"));
					strBuff.append(" [");
					
					long lSysDate = jsnObj.getInt("sysdate");
					// sysdate is stored in seconds and multiplied back to milliseconds for
					// formatting.
					strBuff.append(dfDate.format(1000 * lSysDate));
					strBuff.append("]\r\n");
					
					strBuff.append("    ");
					strBuff.append(jsnObj.getString("message"));
					strBuff.append(" ");
					strBuff.append(jsnObj.getString("url"));
					strBuff.append("\r\n");
					strBuff.append("\r\n");
					strBuff.append("\r\n");
				}
				
				this.edtSysMesg.setText(strBuff.toString());
			} else {
				this.edtSysMesg.setText("无没有系统消息...");
			}
		} catch (Exception e) {
			// A parse or JSON failure leaves the message view showing its previous text.
			e.printStackTrace();
		}
	}
	
	/**
	 * 消息广播接收器
	 * 
	 */
	private class MesgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.SOFT_BROADCAST")) {
				intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
			} else if (intent.getAction().equals("android.intent.action.MESG_BROADCAST")) {
				// Only MESG_BROADCAST triggers a query. MSG_BTNRIGHT re-queries with the current
				// user and range.
				int nIntMesg = intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);

				switch (nIntMesg) {
				case SyhzBroadcast.MSG_BTNRIGHT:
					querySysMessage();
					break;
				case SyhzBroadcast.MSG_FLASHVALUE:
					// MSG_FLASHVALUE stores the user id before querying, so later MSG_BTNRIGHT
					// queries use the same user.
					nUserId = intent.getIntExtra("USERID", 0);
					querySysMessage();
					break;

				default:
					break;
				}
			}
		}
	}
}
