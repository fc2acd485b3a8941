/*
 * Shows payment records for a chosen time range and asks MainService to fetch them. Two text
 * fields hold the range. Tapping either opens a date-and-time dialog that writes back in
 * yyyy-MM-dd HH:mm:ss form, and onResume resets both to the last seven days. A right-button
 * message on PAY_BROADCAST checks the range, allows one request per five minutes, then starts
 * MainService. CMD_GETTASKPAY messages on the same action carry a JSON array, which the receiver
 * formats into PayAdapter rows and the tip text. The back key and the menu are sent out as
 * SOFT_BROADCAST messages instead of being handled here.
 */
package com.lorrafen.aiyuntui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorrafen.util.TTToast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import com.lorrafen.util.SyhzBroadcast;
import com.lorrafen.sock.SockThread;

/**
 * 任务支付记录：按时间段查询（PAY_BROADCAST，应答 29）
 */
@SuppressLint("NewApi")
public class TaskpayActivity extends Activity {
	private static final String TAG = "TaskpayActivity";
	/**
	 * Registered in onCreate and unregistered in onDestroy. Broadcasts are therefore handled for
	 * the whole life of the activity, even while it is stopped.
	 */
	private TTReceiver receiver = new TTReceiver();
	private TextView txtPayTips = null;
	private PayAdapter mPayAdapter = null;
	private ListView mPayList = null;
	private EditText  edtPayBegDate = null; // 查询起始日期
	private EditText  edtPayEndDate = null; // 查询终止日期
	/**
	 * Starts five minutes in the past so the first query passes the throttle in the receiver.
	 * lPayTime + 300000 equals the creation time, which is already below the current time when the
	 * button is pressed.
	 */
	private long      lPayTime = System.currentTimeMillis() - 300000L; // 查询间隔时间间隔
	/**
	 * Set by alertDateDialog before the dialog opens. The dialog's OK handler reads it to decide
	 * which field receives the chosen time.
	 */
	private int       nSeleDate = 0; //0=nothing,1=beg,2=end
	// 支付类型 1..13 对应的文字
	private static final int[] PAY_TYPES = {
		R.string.paytype1_activity_taskpay, R.string.paytype2_activity_taskpay,
		R.string.paytype3_activity_taskpay, R.string.paytype4_activity_taskpay,
		R.string.paytype5_activity_taskpay, R.string.paytype6_activity_taskpay,
		R.string.paytype7_activity_taskpay, R.string.paytype8_activity_taskpay,
		R.string.paytype9_activity_taskpay, R.string.paytype10_activity_taskpay,
		R.string.paytype11_activity_taskpay, R.string.paytype12_activity_taskpay,
		R.string.paytype13_activity_taskpay
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taskpay);
		
		this.txtPayTips    = (TextView) findViewById(R.id.paywaittips);
		this.edtPayBegDate = (EditText) findViewById(R.id.paybegdate);
		this.edtPayEndDate = (EditText) findViewById(R.id.payenddate);
		// 获取焦点
		this.edtPayBegDate.setFocusable(true);
		this.edtPayBegDate.requestFocus();
		// 添加点击事件
		this.edtPayBegDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDateDialog(1);
			}
		});
		// 获取焦点
		this.edtPayEndDate.setFocusable(true);
		this.edtPayEndDate.requestFocus();
		// 添加点击事件
		this.edtPayEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDateDialog(2);
			}
		});
		
		// The adapter starts empty and is filled only by the receiver, so the list shows nothing
		// until a CMD_GETTASKPAY message arrives.
		this.mPayAdapter = new PayAdapter(this);
		this.mPayList    = (ListView) findViewById(R.id.paylistview);
		this.mPayList.setAdapter(mPayAdapter);
		this.mPayList.setItemsCanFocus(false);
		this.mPayList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		// A focused list gets the back key before the activity's onKeyDown, so the same
		// MSG_CODEBACK broadcast is sent here. Other keys return false and keep the list's default
		// handling.
		this.mPayList.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean bReturn = false;
				// 列表有焦点时，后退键同样转成 10003 广播
				if (keyCode == KeyEvent.KEYCODE_BACK) {
			        Intent myIntent = new Intent();
			        myIntent.setAction("android.intent.action.SOFT_BROADCAST");
			        myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_CODEBACK);
			        myIntent.putExtra("INTRES", 0);
			        sendBroadcast(myIntent);
			        bReturn = true;
			    }
				return bReturn;
			}
		});
		
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("android.intent.action.SOFT_BROADCAST");
	    filter.addAction("android.intent.action.PAY_BROADCAST");
	    // From Android 13 the registration can take an export flag. RECEIVER_NOT_EXPORTED keeps
	    // broadcasts from other apps out; older versions use the two-argument form.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
	    	registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	    } else {
	    	registerReceiver(receiver, filter);
	    }
	}
	
	/**
	 * 设置ListView的高度
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// On API 17 and above this returns at once and the layout decides the height. Below that,
		// the list is sized to fit every row: 50 px extra, plus each measured row, plus dividers
		// between rows. For example, three rows of 40 px with a 1 px divider give 50 + 120 + 2 =
		// 172.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return;
		}
		ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 50;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            // A null convertView makes the adapter inflate a fresh row just for measuring, so the
            // list's recycled rows are not touched.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); //计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); //统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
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
		
		// 默认查询最近七天
		Date dtNow = new Date();
		SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
		// 86400000 ms is one day. The start is midnight seven days back and the end is the last
		// second of today, about eight days in all, well inside the 30-day limit. This runs on
		// every resume, so a range picked earlier is replaced.
		this.edtPayBegDate.setText(dfDate.format(new Date(dtNow.getTime() - 86400000L * 7L)) + " 00:00:00");
		this.edtPayEndDate.setText(dfDate.format(dtNow) + " 23:59:59");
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
		// Pairs with the registration in onCreate. Unregistering a receiver that was never
		// registered would throw.
		unregisterReceiver(this.receiver);
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.taskpay, menu);
		return true;
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
        Intent myIntent = new Intent();
        myIntent.setAction("android.intent.action.SOFT_BROADCAST");
        myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_MAINMENU);
        myIntent.putExtra("INTRES", 0);
        sendBroadcast(myIntent);
        // Returning false keeps the options menu from opening; the broadcast is the only effect of
        // the menu key.
        return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bReturn = false;
    	// Back is consumed and reported as MSG_CODEBACK, so the activity does not finish by
    	// itself.
    	if(keyCode == KeyEvent.KEYCODE_BACK) {
	        Intent myIntent = new Intent();
	        myIntent.setAction("android.intent.action.SOFT_BROADCAST");
	        myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_CODEBACK);
	        myIntent.putExtra("INTRES", 0);
	        sendBroadcast(myIntent);
	        bReturn = true;
        }else {
        	bReturn = super.onKeyDown(keyCode, event);
        }
    	return bReturn;
	}
	
	/**
	 * 选择日期时间：nType 1=起始，2=终止
	 */
	private void alertDateDialog(int nType) {
		this.nSeleDate = nType;
		
		// show() runs before setContentView because the dialog installs its own content when first
		// shown; setting the layout afterwards makes the custom layout stick. Clearing
		// FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear for the pickers' inputs.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();  
        alertDialog.show();   
        alertDialog.getWindow().setContentView(R.layout.alert_datetime);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        
        ImageView imgClose = (ImageView)alertDialog.getWindow().findViewById(R.id.dateclose);
        imgClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
        
        DatePicker  datePicker = (DatePicker) alertDialog.getWindow().findViewById(R.id.dpicker);
        TimePicker  timePicker = (TimePicker) alertDialog.getWindow().findViewById(R.id.tpicker);
        Calendar    calDate    = Calendar.getInstance();
        // The pickers start from the field being edited. If that text does not parse in the full
        // pattern, they start at the current time instead.
        try {
        	String strDateTime = (1 == this.nSeleDate) ? this.edtPayBegDate.getText().toString() 
        			: this.edtPayEndDate.getText().toString();
        	SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	calDate.setTime(dfDate.parse(strDateTime));
		} catch (Exception e) {
			calDate.setTimeInMillis(System.currentTimeMillis());
			e.printStackTrace();
		}
        // A null listener is passed because the chosen values are read only when OK is pressed.
        datePicker.init(calDate.get(Calendar.YEAR), calDate.get(Calendar.MONTH), calDate.get(Calendar.DAY_OF_MONTH), null);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calDate.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calDate.get(Calendar.MINUTE));
		
        Button btnAlerOk = (Button)alertDialog.getWindow().findViewById(R.id.ok);
        Button btnAlerCancel = (Button)alertDialog.getWindow().findViewById(R.id.cancel);
		btnAlerOk.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePicker  datePicker = (DatePicker) alertDialog.getWindow().findViewById(R.id.dpicker);
		        TimePicker  timePicker = (TimePicker) alertDialog.getWindow().findViewById(R.id.tpicker);
		        // DatePicker months are zero-based, hence the +1, and seconds are always written
		        // as 00. Picking the third month, day 7, at 9:05 therefore gives yyyy-03-07
		        // 09:05:00.
		        String strDateTime = String.format("%04d-%02d-%02d %02d:%02d:00", 
		                							datePicker.getYear(), 
		                							datePicker.getMonth() + 1,
		                							datePicker.getDayOfMonth(), 
		                							timePicker.getCurrentHour(), 
		                							timePicker.getCurrentMinute());
				// Only values 1 and 2 write a field; any other value closes the dialog without
				// changes.
				switch(TaskpayActivity.this.nSeleDate) {
				case 1:
			        edtPayBegDate.setText(strDateTime);
					break;
				case 2:
			        edtPayEndDate.setText(strDateTime);
					break;
				default:
					break;
				}
				alertDialog.cancel();
			}
		});
		btnAlerCancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
	}
	
	/**
	 * 支付类型文字：1..13 有各自的名称，其余为“其他”
	 */
	private String getPayType(int nType) {
		if (nType >= 1 && nType <= PAY_TYPES.length) {
			return getResources().getString(PAY_TYPES[nType - 1]);
		}
		return getResources().getString(R.string.paytypeother_activity_taskpay);
	}
	
	/**
	 * Holds rows that are already formatted as strings in maps. The receiver clears and refills
	 * it, and must call notifyDataSetChanged before the list redraws.
	 */
	private class PayAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
    	private List<Map<String, Object>> mListData = new ArrayList<Map<String, Object>>();
	
    	public PayAdapter(Context context) {   
    		this.mInflater = LayoutInflater.from(context);   
    	}
    	
    	/**
    	 * The four keys must match the ones getView reads; a missing key would make toString throw
    	 * there.
    	 */
    	public void addItem(String strPayDate, String strPayType, String strPayPoint, String strUsePoint) {
    		Map<String, Object> map = new HashMap<String, Object>();
    		map.put("paydate", strPayDate);
    		map.put("paytype", strPayType);
    		map.put("paypoint", strPayPoint);
    		map.put("usepoint", strUsePoint);
    		this.mListData.add(map);
    	}
    	
    	public void deleItemAll() {
    		this.mListData.clear();
    	}
    	
		@Override
		public int getCount() {
			return this.mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return this.mListData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView through the PayListTag holder, so findViewById runs only when a
			// row is first inflated. The index column shows position + 1, so the first row reads
			// 1.
			View objectView = null;
			if (position>=0) {
	    		if(this.mListData.size() > 0) { 
					PayListTag listTag = null;
					if (convertView == null) {
						listTag = new PayListTag();
						convertView = mInflater.inflate(R.layout.list_pay, null);	
						listTag.payindex = (TextView) convertView.findViewById(R.id.payindex);
						listTag.paydate  = (TextView) convertView.findViewById(R.id.paydate);
						listTag.paytype  = (TextView) convertView.findViewById(R.id.paytype);
						listTag.paypoint = (TextView) convertView.findViewById(R.id.paypoint);
						listTag.usepoint = (TextView) convertView.findViewById(R.id.usepoint);
						convertView.setTag(listTag);  // 绑定ViewHolder对象
					} else {
						listTag = (PayListTag) convertView.getTag();  // 取出ViewHolder对象
					}
					listTag.payindex.setText(Integer.toString(position+1));
					listTag.paydate.setText(this.mListData.get(position).get("paydate").toString());
					listTag.paytype.setText(this.mListData.get(position).get("paytype").toString());
					listTag.paypoint.setText(this.mListData.get(position).get("paypoint").toString());
					listTag.usepoint.setText(this.mListData.get(position).get("usepoint").toString());
					objectView = convertView;
	    		}
			}
			return objectView;
		}
		
		private final class PayListTag {
			public TextView payindex; // 序号
			public TextView paydate;  // 支付时间
			public TextView paytype;  // 支付类型
			public TextView paypoint; // 支付话费
			public TextView usepoint; // 可用话费
		}
	}
	
	private class TTReceiver extends BroadcastReceiver {	
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.SOFT_BROADCAST")) {
				intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
			} 
			else if (intent.getAction().equals("android.intent.action.PAY_BROADCAST")) {
				int nMsg = intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
				switch(nMsg) {
					case SockThread.CMD_GETTASKPAY: {
						// Cleared first so each reply replaces the old rows instead of appending.
						// If parsing fails partway, rows added before the bad element remain.
						TaskpayActivity.this.mPayAdapter.deleItemAll();
						String strJsn = intent.getStringExtra("STRJSN");
						int nResult = intent.getIntExtra("INTRES", 0);
						Log.e(TAG, nResult +","+ strJsn);
						// 987654321 表示查询超时
						if (987654321 != nResult) {
							try {
								// 话费以分为单位，显示两位小数
								DecimalFormat dlTemp = new DecimalFormat("0.00"); 
								// Each element needs paydate, paytype, paypoint and usepoint; a
								// missing key throws and stops the loop. Amounts are divided by
								// 100, so a paypoint of 1234 shows as 12.34.
								JSONArray jsnArr = new JSONArray(strJsn);
								for (int i = 0; i < jsnArr.length(); i++) {
									JSONObject jsnVal = jsnArr.getJSONObject(i);
									TaskpayActivity.this.mPayAdapter.addItem(
											jsnVal.getString("paydate"), 
											getPayType(jsnVal.getInt("paytype")),
											dlTemp.format(jsnVal.getDouble("paypoint")/100),
											dlTemp.format(jsnVal.getDouble("usepoint")/100)
											);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// With no rows, the tip shows the timeout text when nResult is the timeout
						// marker, otherwise the no-data text. With rows, the tip is hidden and set
						// back to the waiting text.
						if (TaskpayActivity.this.mPayAdapter.isEmpty()) {
							TaskpayActivity.this.txtPayTips.setText(
									TaskpayActivity.this.getResources().getString(
											(987654321 == nResult) ? R.string.timeout_tips : R.string.nothing_tips));
							TaskpayActivity.this.txtPayTips.setVisibility(View.VISIBLE);
						} else {
							TaskpayActivity.this.txtPayTips.setText(
									TaskpayActivity.this.getResources().getString(R.string.wait_tips));
							TaskpayActivity.this.txtPayTips.setVisibility(View.GONE);
						}
						// Notify comes first so the height pass below measures the new row count.
						TaskpayActivity.this.mPayAdapter.notifyDataSetChanged();
						TaskpayActivity.this.setListViewHeightBasedOnChildren(TaskpayActivity.this.mPayList);
					}
						break;
					case SyhzBroadcast.MSG_BTNRIGHT:
						// 五分钟内只查询一次
						if ((TaskpayActivity.this.lPayTime + 300000L) < System.currentTimeMillis()) {
							try {
								SimpleDateFormat fDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								Date dtBeg = fDate.parse(TaskpayActivity.this.edtPayBegDate.getText().toString());
								Date dtEnd = fDate.parse(TaskpayActivity.this.edtPayEndDate.getText().toString());
								// 查询范围不能超过30天（秒）
								if (((dtEnd.getTime() - dtBeg.getTime()) / 1000L) > 2592000L) {
									TTToast.makeText(TaskpayActivity.this, TaskpayActivity.this.getResources().getString(R.string.thirty_long), 1500).show();
									return;
								}
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}
							// Stamped only after the checks pass, so a rejected range does not
							// start the five-minute wait.
							TaskpayActivity.this.lPayTime = System.currentTimeMillis();
							Intent intService = new Intent(TaskpayActivity.this, MainService.class);
							// 服务按 TaskPayActivity 这个名字接收
							intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.TaskPayActivity");
							// The query name and the begin and end texts are passed exactly as
							// typed, in yyyy-MM-dd HH:mm:ss form.
							intService.putExtra("STARTQUERY",  "getTaskPay");
							intService.putExtra("begin", TaskpayActivity.this.edtPayBegDate.getText().toString());
							intService.putExtra("end",   TaskpayActivity.this.edtPayEndDate.getText().toString());
							startService(intService);
						} else {
							TTToast.makeText(TaskpayActivity.this, R.string.query_tips, 1500).show();
						}
						break;
					default:
						break;
				}
			}
		}
	}
}
