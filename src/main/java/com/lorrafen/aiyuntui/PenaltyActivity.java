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
 * 罚款记录：按时间段查询（PENA_BROADCAST，应答 7）
 */
@SuppressLint("NewApi")
public class PenaltyActivity extends Activity {
	private static final String TAG = "PenaltyActivity";
	private TTReceiver receiver = new TTReceiver();
	private TextView txtPenaTips = null;
	private PenaAdapter mPenaAdapter = null;
	private ListView mPenaList = null;
	private EditText  edtPenaBegDate = null; // 查询起始日期
	private EditText  edtPenaEndDate = null; // 查询终止日期
	private long      lPenaTime = System.currentTimeMillis() - 300000L; // 查询间隔时间间隔
	private int       nSeleDate = 0; //0=nothing,1=beg,2=end
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_penalty);
		
		this.txtPenaTips    = (TextView) findViewById(R.id.penawaittips);
		this.edtPenaBegDate = (EditText) findViewById(R.id.penabegdate);
		this.edtPenaEndDate = (EditText) findViewById(R.id.penaenddate);
		// 获取焦点
		this.edtPenaBegDate.setFocusable(true);
		this.edtPenaBegDate.requestFocus();
		// 添加点击事件
		this.edtPenaBegDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDateDialog(1);
			}
		});
		// 获取焦点
		this.edtPenaEndDate.setFocusable(true);
		this.edtPenaEndDate.requestFocus();
		// 添加点击事件
		this.edtPenaEndDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDateDialog(2);
			}
		});
		
		this.mPenaAdapter = new PenaAdapter(this);
		this.mPenaList    = (ListView) findViewById(R.id.penalistview);
		this.mPenaList.setAdapter(mPenaAdapter);
		this.mPenaList.setItemsCanFocus(false);
		this.mPenaList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		this.mPenaList.setOnKeyListener(new View.OnKeyListener() {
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
	    filter.addAction("android.intent.action.PENA_BROADCAST");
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
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return;
		}
		ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 50;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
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
		this.edtPenaBegDate.setText(dfDate.format(new Date(dtNow.getTime() - 86400000L * 7L)) + " 00:00:00");
		this.edtPenaEndDate.setText(dfDate.format(dtNow) + " 23:59:59");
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
		unregisterReceiver(this.receiver);
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.penalty, menu);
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
		boolean bReturn = false;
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
        try {
        	String strDateTime = (1 == this.nSeleDate) ? this.edtPenaBegDate.getText().toString() 
        			: this.edtPenaEndDate.getText().toString();
        	SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	calDate.setTime(dfDate.parse(strDateTime));
		} catch (Exception e) {
			calDate.setTimeInMillis(System.currentTimeMillis());
			e.printStackTrace();
		}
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
		        String strDateTime = String.format("%04d-%02d-%02d %02d:%02d:00", 
		                							datePicker.getYear(), 
		                							datePicker.getMonth() + 1,
		                							datePicker.getDayOfMonth(), 
		                							timePicker.getCurrentHour(), 
		                							timePicker.getCurrentMinute());
				switch(PenaltyActivity.this.nSeleDate) {
				case 1:
			        edtPenaBegDate.setText(strDateTime);
					break;
				case 2:
			        edtPenaEndDate.setText(strDateTime);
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
	
	private class PenaAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
    	private List<Map<String, Object>> mListData = new ArrayList<Map<String, Object>>();
	
    	public PenaAdapter(Context context) {   
    		this.mInflater = LayoutInflater.from(context);   
    	}
    	
    	public void addItem(String strPenaDate, String strPenaPoint, String strPenaMemo) {
    		Map<String, Object> map = new HashMap<String, Object>();
    		map.put("penadate", strPenaDate);
    		map.put("penapoint", strPenaPoint);
    		map.put("penamemo", strPenaMemo);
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
			if (position>=0) {
	    		if(this.mListData.size() > 0) { 
					PenaListTag listTag = null;
					if (convertView == null) {
						listTag = new PenaListTag();
						convertView = mInflater.inflate(R.layout.list_pena, null);	
						listTag.penaindex = (TextView) convertView.findViewById(R.id.penaindex);
						listTag.penadate  = (TextView) convertView.findViewById(R.id.penadate);
						listTag.penapoint = (TextView) convertView.findViewById(R.id.penapoint);
						listTag.penamemo  = (TextView) convertView.findViewById(R.id.penamemo);
						convertView.setTag(listTag);  // 绑定ViewHolder对象
					} else {
						listTag = (PenaListTag) convertView.getTag();  // 取出ViewHolder对象
					}
					listTag.penaindex.setText(Integer.toString(position+1));
					listTag.penadate.setText(this.mListData.get(position).get("penadate").toString());
					listTag.penapoint.setText(this.mListData.get(position).get("penapoint").toString());
					listTag.penamemo.setText(this.mListData.get(position).get("penamemo").toString());
					objectView = convertView;
	    		}
			}
			return objectView;
		}
		
		private final class PenaListTag {
			public TextView penaindex; // 序号
			public TextView penadate;  // 罚款时间
			public TextView penapoint; // 罚款话费
			public TextView penamemo;  // 罚款原因
		}
	}
	
	private class TTReceiver extends BroadcastReceiver {	
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.intent.action.SOFT_BROADCAST")) {
				intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
			} 
			else if (intent.getAction().equals("android.intent.action.PENA_BROADCAST")) {
				int nMsg = intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
				switch(nMsg) {
					case SockThread.CMD_GETPENALTY: {
						PenaltyActivity.this.mPenaAdapter.deleItemAll();
						String strJsn = intent.getStringExtra("STRJSN");
						int nResult = intent.getIntExtra("INTRES", 0);
						Log.e(TAG, nResult +","+ strJsn);
						// 987654321 表示查询超时
						if (987654321 != nResult) {
							try {
								// 话费以分为单位，显示两位小数
								DecimalFormat dlTemp = new DecimalFormat("0.00"); 
								JSONArray jsnArr = new JSONArray(strJsn);
								for (int i = 0; i < jsnArr.length(); i++) {
									JSONObject jsnVal = jsnArr.getJSONObject(i);
									PenaltyActivity.this.mPenaAdapter.addItem(
											jsnVal.getString("penadate"), 
											dlTemp.format(jsnVal.getDouble("penapoint")/100),
											jsnVal.getString("penamemo")
											);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (PenaltyActivity.this.mPenaAdapter.isEmpty()) {
							PenaltyActivity.this.txtPenaTips.setText(
									PenaltyActivity.this.getResources().getString(
											(987654321 == nResult) ? R.string.timeout_tips : R.string.nothing_tips));
							PenaltyActivity.this.txtPenaTips.setVisibility(View.VISIBLE);
						} else {
							PenaltyActivity.this.txtPenaTips.setText(
									PenaltyActivity.this.getResources().getString(R.string.wait_tips));
							PenaltyActivity.this.txtPenaTips.setVisibility(View.GONE);
						}
						PenaltyActivity.this.mPenaAdapter.notifyDataSetChanged();
						PenaltyActivity.this.setListViewHeightBasedOnChildren(PenaltyActivity.this.mPenaList);
					}
						break;
					case SyhzBroadcast.MSG_BTNRIGHT:
						// 五分钟内只查询一次
						if ((PenaltyActivity.this.lPenaTime + 300000L) < System.currentTimeMillis()) {
							try {
								SimpleDateFormat fDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								Date dtBeg = fDate.parse(PenaltyActivity.this.edtPenaBegDate.getText().toString());
								Date dtEnd = fDate.parse(PenaltyActivity.this.edtPenaEndDate.getText().toString());
								// 查询范围不能超过30天（秒）
								if (((dtEnd.getTime() - dtBeg.getTime()) / 1000L) > 2592000L) {
									TTToast.makeText(PenaltyActivity.this, PenaltyActivity.this.getResources().getString(R.string.thirty_long), 1500).show();
									return;
								}
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}
							PenaltyActivity.this.lPenaTime = System.currentTimeMillis();
							Intent intService = new Intent(PenaltyActivity.this, MainService.class);
							intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.PenaltyActivity");
							intService.putExtra("STARTQUERY",  "getPenalty");
							intService.putExtra("begin", PenaltyActivity.this.edtPenaBegDate.getText().toString());
							intService.putExtra("end",   PenaltyActivity.this.edtPenaEndDate.getText().toString());
							startService(intService);
						} else {
							TTToast.makeText(PenaltyActivity.this, R.string.query_tips, 1500).show();
						}
						break;
					default:
						break;
				}
			}
		}
	}
}
