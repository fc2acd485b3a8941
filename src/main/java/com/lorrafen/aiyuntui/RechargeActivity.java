/*
 * Shows a list of recharge records for a chosen date-time range and drives the query that fills
 * it. onCreate wires the two date fields to a date-time dialog, sets up the list, and registers
 * TTReceiver for two broadcast actions; onResume then resets the range to the last seven days. A
 * RECH_BROADCAST carrying MSG_BTNRIGHT checks the range and a five-minute cooldown before starting
 * MainService with the query. A RECH_BROADCAST carrying CMD_GETRECHARGE brings a JSON array that
 * replaces the adapter's rows and picks the tip text. The back key and menu opening are not
 * handled here but sent out as SOFT_BROADCAST messages.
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
import android.widget.AdapterView;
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

@SuppressLint("NewApi")
public class RechargeActivity extends Activity {
	private static final String TAG = "RechargeActivity";
	/**
	 * Created with the activity, registered at the end of onCreate and unregistered in onDestroy,
	 * so each instance registers it exactly once.
	 */
	private TTReceiver receiver = new TTReceiver();
	private TextView txtRechTips = null;
	private RechAdapter mRechAdapter = null;
	private ListView mRechList = null;
	private EditText  edtRechBegDate = null; // 查询起始日期
	private EditText  edtRechEndDate = null; // 查询终止日期
	/**
	 * Starting five minutes in the past makes lRechTime + 300000 equal the construction time, so
	 * the cooldown check in TTReceiver lets the first query through at once.
	 */
	private long      lRechTime = System.currentTimeMillis() - 300000L; // 查询间隔时间间隔
	/**
	 * Written by alertDateDialog and read later by the dialog's OK handler to decide which field
	 * receives the picked value.
	 */
	private int       nSeleDate = 0; //0=nothing,1=beg,2=end
	
	@SuppressLint("ClickableViewAccessibility") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		
		this.txtRechTips   = (TextView) findViewById(R.id.rechwaittips);
		this.edtRechBegDate= (EditText) findViewById(R.id.rechbegdate);
		this.edtRechEndDate= (EditText) findViewById(R.id.rechenddate);
		// 获取焦点
		this.edtRechBegDate.setFocusable(true);
		this.edtRechBegDate.requestFocus();
		// 添加点击事件
		this.edtRechBegDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDateDialog(1);
			}
		});
		// 获取焦点
		this.edtRechEndDate.setFocusable(true);
		this.edtRechEndDate.requestFocus();
		// 添加点击事件
		this.edtRechEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDateDialog(2);
			}
		});
		
		this.mRechAdapter = new RechAdapter(this);
		this.mRechList    = (ListView) findViewById(R.id.rechlistview);
		this.mRechList.setAdapter(mRechAdapter);
		this.mRechList.setItemsCanFocus(false);
		// Item click and long-click handlers below do nothing and the long-click returns false, so
		// rows have no actions of their own.
		this.mRechList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		this.mRechList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				
			}
		});
		this.mRechList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int index, long id) {
				return false;
			}
		});
		// When the list has focus it gets the back key first; returning true consumes the event,
		// so the activity's onKeyDown does not also see it, and the same MSG_CODEBACK broadcast is
		// sent from here instead.
		this.mRechList.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean bReturn = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
			        Intent myIntent = new Intent();
			        myIntent.setAction("android.intent.action.SOFT_BROADCAST");
			        myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_CODEBACK);
			        myIntent.putExtra("INTRES", 0);
			        sendBroadcast(myIntent);
			        bReturn = true;
			        return bReturn;
			    }
				return bReturn;
			}
		});
		
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("android.intent.action.SOFT_BROADCAST");
	    filter.addAction("android.intent.action.RECH_BROADCAST");
	    // From Android 13 a runtime receiver must state whether it is exported;
	    // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out while this app's own
	    // sendBroadcast calls still arrive.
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
		// On API 17 and newer the method returns at once, so the manual height is only applied on
		// older devices.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return;
		}
		ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        // Starts with 50 pixels of extra room; e.g. three rows of 40 px and a 1 px divider give 50
        // + 120 + 2 = 172.
        int totalHeight = 50;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { //listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED for both sizes, so each row reports its natural
            // height.
            listItem.measure(0, 0); //计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); //统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        //listView.getDividerHeight()获取子项间分隔符占用的高度
        //params.height最后得到整个ListView完整显示需要的高度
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
		
		Date dtNow = new Date();
		SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
		// 86400000 ms is one day, so the range starts at midnight seven days back and ends at
		// 23:59:59 today, just under eight days and inside the 30-day limit; any values picked
		// earlier are overwritten each time the activity resumes.
		this.edtRechBegDate.setText(dfDate.format(new Date(dtNow.getTime() - 86400000L * 7L)) + " 00:00:00");
		this.edtRechEndDate.setText(dfDate.format(dtNow) + " 23:59:59");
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
		// Unregistered before super.onDestroy so the receiver cannot touch views of a destroyed
		// activity.
		unregisterReceiver(this.receiver);
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.recharge, menu);
		return true;
	}
	
	/**
	 * Returning false stops the options menu from showing; opening it only broadcasts
	 * MSG_MAINMENU.
	 */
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
		boolean bReturn = false;
    	// Back does not finish this activity here; it broadcasts MSG_CODEBACK, and TTReceiver
    	// reads but does not act on SOFT_BROADCAST, so the response lies with another receiver of
    	// that action.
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
	
	private void alertDateDialog(int nType) {
		// Remembered in a field because the OK listener runs later and needs to know which field
		// to fill.
		this.nSeleDate = nType;
		
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();  
        alertDialog.show();   
        // The custom layout is set on the dialog's window after show(), and every findViewById
        // below looks in that window.
        alertDialog.getWindow().setContentView(R.layout.alert_datetime);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog's input fields bring up the soft
        // keyboard.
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
        // Seeds the pickers from the current field text; if nSeleDate is neither 1 nor 2 the
        // string stays empty, parsing throws, and the pickers fall back to the current time.
        try {
        	String strDateTime = "";
			switch(this.nSeleDate) {
			case 1:
				strDateTime = this.edtRechBegDate.getText().toString();
				break;
			case 2:
				strDateTime = this.edtRechEndDate.getText().toString();
				break;
			default:
				break;
			}
        	SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	calDate.setTime(dfDate.parse(strDateTime));
		} catch (Exception e) {
			calDate.setTimeInMillis(System.currentTimeMillis());
			e.printStackTrace();
		}
        // Calendar.MONTH is zero-based like DatePicker's month, so it is passed unchanged; the
        // null listener means date changes are only read when OK is pressed.
        datePicker.init(calDate.get(Calendar.YEAR), calDate.get(Calendar.MONTH), calDate.get(Calendar.DAY_OF_MONTH), null);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calDate.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calDate.get(Calendar.MINUTE));
		
        Button btnAlerOk = (Button)alertDialog.getWindow().findViewById(R.id.ok);
        Button btnAlerCancel = (Button)alertDialog.getWindow().findViewById(R.id.cancel);
		btnAlerOk.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(RechargeActivity.this.nSeleDate) {
				case 1: {
						DatePicker  datePicker = (DatePicker) alertDialog.getWindow().findViewById(R.id.dpicker);
				        TimePicker  timePicker = (TimePicker) alertDialog.getWindow().findViewById(R.id.tpicker);
				        // DatePicker months are zero-based, hence the +1, and seconds are always
				        // written as 00; e.g. month index 2, day 5, 14:07 gives "yyyy-03-05
				        // 14:07:00", which the pattern used when querying parses back.
				        String strDateTime = String.format("%04d-%02d-%02d %02d:%02d:00", 
				                							datePicker.getYear(), 
				                							datePicker.getMonth() + 1,
				                							datePicker.getDayOfMonth(), 
				                							timePicker.getCurrentHour(), 
				                							timePicker.getCurrentMinute());
				        edtRechBegDate.setText(strDateTime);
					}
					break;
				case 2: {
						DatePicker  datePicker = (DatePicker) alertDialog.getWindow().findViewById(R.id.dpicker);
				        TimePicker  timePicker = (TimePicker) alertDialog.getWindow().findViewById(R.id.tpicker);
				        String strDateTime = String.format("%04d-%02d-%02d %02d:%02d:00", 
				                							datePicker.getYear(), 
				                							datePicker.getMonth() + 1,
				                							datePicker.getDayOfMonth(), 
				                							timePicker.getCurrentHour(), 
				                							timePicker.getCurrentMinute());
				        edtRechEndDate.setText(strDateTime);
					}
					break;
				default:
					break;
				}
				// The dialog closes after either branch, including when no field was selected.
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
	 * Rows are maps keyed rechdate, rechpoint and usepoint whose values are already display
	 * strings; TTReceiver clears and refills them for each result.
	 */
	private class RechAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
    	private List<Map<String, Object>> mListData = new ArrayList<Map<String, Object>>();
	
    	public RechAdapter(Context context) {   
    		this.mInflater = LayoutInflater.from(context);   
    	}
    	
    	public void addItem(String strRechDate, String strRechPoint, String strUsePoint) {
    		Map<String, Object> map = new HashMap<String, Object>();
    		map.put("rechdate", strRechDate);
    		map.put("rechpoint", strRechPoint);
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
			View objectView = null;
			// Gives null for a negative position or an empty list; with an empty list getCount is
			// 0, so the list does not ask for rows.
			if (position>=0) {
	    		if(this.mListData.size() > 0) { 
					PenaListTag listTag = null;
					// Only a newly inflated row looks up its four TextViews; a recycled row reuses
					// the holder kept in its tag.
					if (convertView == null) {
						listTag = new PenaListTag();
						convertView = mInflater.inflate(R.layout.list_rech, null);	
						listTag.rechindex = (TextView) convertView.findViewById(R.id.rechindex);
						listTag.rechdate  = (TextView) convertView.findViewById(R.id.rechdate);
						listTag.rechpoint = (TextView) convertView.findViewById(R.id.rechpoint);
						listTag.usepoint  = (TextView) convertView.findViewById(R.id.usepoint);
						convertView.setTag(listTag);  // 绑定ViewHolder对象
					} else {
						listTag = (PenaListTag) convertView.getTag();  // 取出ViewHolder对象
					}
					// Shown index is one-based, so position 0 reads "1".
					listTag.rechindex.setText(Integer.toString(position+1));
					listTag.rechdate.setText(this.mListData.get(position).get("rechdate").toString());
					listTag.rechpoint.setText(this.mListData.get(position).get("rechpoint").toString());
					listTag.usepoint.setText(this.mListData.get(position).get("usepoint").toString());
					objectView = convertView;
	    		}
			}
			return objectView;
		}
		
		/**
		 * Holds a row's views so rebinding avoids repeated findViewById calls.
		 */
		private final class PenaListTag {
			public TextView rechindex; // 序号
			public TextView rechdate;  // 充值时间
			public TextView rechpoint; // 充值话费
			public TextView usepoint;  // 消费话费
		}
	}
	
	/**
	 * Registered without a Handler, so onReceive runs on the main thread and can update views
	 * directly.
	 */
	private class TTReceiver extends BroadcastReceiver {	
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.SOFT_BROADCAST")) {
				intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
			} 
			else if (intent.getAction().equals("android.intent.action.RECH_BROADCAST")) {
				int nMsg = intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
				switch(nMsg) {
					case SockThread.CMD_GETRECHARGE: {
						// Cleared before parsing so each reply replaces the previous rows, and a
						// timeout leaves the list empty.
						RechargeActivity.this.mRechAdapter.deleItemAll();
						String strJsn = intent.getStringExtra("STRJSN");
						int nResult = intent.getIntExtra("INTRES", 0);
						Log.e(TAG, nResult +","+ strJsn);
						// 987654321 表示查询超时
						if (987654321 != nResult) {
							try {
								// Amounts are divided by 100 and shown with two decimals, e.g.
								// 1234 becomes "12.34" and 5 becomes "0.05"; a malformed entry
								// ends the loop, keeping the rows added before it.
								DecimalFormat dlTemp = new DecimalFormat("0.00"); 
								JSONArray jsnArr = new JSONArray(strJsn);
								for (int i = 0; i < jsnArr.length(); i++) {
									JSONObject jsnVal = jsnArr.getJSONObject(i);
									RechargeActivity.this.mRechAdapter.addItem(
											jsnVal.getString("rechdate"), 
											dlTemp.format(jsnVal.getDouble("rechpoint")/100),
											dlTemp.format(jsnVal.getDouble("usepoint")/100)
											);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// An empty list shows the timeout tip when nResult is 987654321 and the
						// nothing-found tip otherwise; a non-empty list hides the tip view.
						if (RechargeActivity.this.mRechAdapter.isEmpty()) {
							if(987654321 == nResult) {
								RechargeActivity.this.txtRechTips.setText(
										RechargeActivity.this.getResources().getString(R.string.timeout_tips));
								RechargeActivity.this.txtRechTips.setVisibility(View.VISIBLE);
							} else {
								RechargeActivity.this.txtRechTips.setText(
										RechargeActivity.this.getResources().getString(R.string.nothing_tips));
								RechargeActivity.this.txtRechTips.setVisibility(View.VISIBLE);
							}
						} else {
							RechargeActivity.this.txtRechTips.setText(
									RechargeActivity.this.getResources().getString(R.string.wait_tips));
							RechargeActivity.this.txtRechTips.setVisibility(View.GONE);
						}
						RechargeActivity.this.mRechAdapter.notifyDataSetChanged();
						// Re-measures the list after the rows change; on newer devices this
						// returns without doing anything.
						RechargeActivity.this.setListViewHeightBasedOnChildren(RechargeActivity.this.mRechList);
					}
						break;
					case SyhzBroadcast.MSG_BTNRIGHT:
						// Cooldown: if the last query started at time T, another is allowed only
						// once now exceeds T + 300000 ms (five minutes); earlier presses just show
						// query_tips.
						if ((RechargeActivity.this.lRechTime + 300000L) < System.currentTimeMillis()) {
							try {
								SimpleDateFormat fDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								Date dtBeg = fDate.parse(RechargeActivity.this.edtRechBegDate.getText().toString());
								Date dtEnd = fDate.parse(RechargeActivity.this.edtRechEndDate.getText().toString());
								// 查询范围不能超过30天（秒）
								if (((dtEnd.getTime() - dtBeg.getTime()) / 1000L) > 2592000L) {
									TTToast.makeText(RechargeActivity.this, RechargeActivity.this.getResources().getString(R.string.thirty_long), 1500).show();
									return;
								}
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}
							// The timestamp is updated only after both dates parse and the range
							// passes, so a rejected request does not start the cooldown.
							RechargeActivity.this.lRechTime = System.currentTimeMillis();
							// The service receives the query name and the range exactly as typed
							// in the two fields, in the same yyyy-MM-dd HH:mm:ss form.
							Intent intService = new Intent(RechargeActivity.this, MainService.class);
							intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.RechargeActivity");
							intService.putExtra("STARTQUERY",  "getRecharge");
							intService.putExtra("begin", RechargeActivity.this.edtRechBegDate.getText().toString());
							intService.putExtra("end",   RechargeActivity.this.edtRechEndDate.getText().toString());
							startService(intService);
						} else {
							TTToast.makeText(RechargeActivity.this, R.string.query_tips, 1500).show();
						}
						break;
					default:
						break;
				}
			}
		}
	}
}
