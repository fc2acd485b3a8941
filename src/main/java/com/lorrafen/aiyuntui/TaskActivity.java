/*
 * Shows two date-filtered task lists on one Android screen, current tasks and past tasks, with two
 * buttons that swap which panel is visible. Each panel has begin and end fields in "yyyy-MM-dd
 * HH:mm:ss" form, and tapping one opens a date/time dialog. A query starts when a MSG_BTNRIGHT
 * message arrives on TASK_BROADCAST: it sends the selected range to MainService as JSON. The
 * service's replies come back as TASK_BROADCAST intents, and TaskReceiver turns them into refills
 * or patches of NowAdapter and OldAdapter. The receiver is registered in onCreate and unregistered
 * in onDestroy, and the inner classes share the activity's fields for busy flags and row
 * highlighting.
 */
package com.lorrafen.aiyuntui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorrafen.util.TTToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import com.lorrafen.util.SyhzBroadcast;
import com.lorrafen.sock.SockThread;

public class TaskActivity extends Activity {
	// TAG
	private static final String TAG = "TaskActivity";
	// BROADCAST
	private TaskReceiver receiver = new TaskReceiver();
	// CONTROL
	private Button btnNow = null;
	private Button btnOld = null;
	/**
	 * Decides which query MSG_BTNRIGHT sends: 1 runs the current-task branch, and any other value
	 * runs the past-task branch. Only the two tab buttons change it.
	 */
	private int nSeleIndex = 1; //1:NOW 2:OLD
	private LinearLayout mLayNow = null;
	private TextView txtNowTips = null;
	private NowAdapter mNowAdapter = null;
	private ListView mNowList = null;
	private EditText edtNowBegDate = null;
	private EditText edtNowEndDate = null;
	/**
	 * Busy flag for the current-task query. It is set when a request is sent and cleared only when
	 * a CMD_GETNOWTASK reply arrives. While it is true, further requests only show the load tip,
	 * so a reply that never comes blocks new queries on this panel.
	 */
	private boolean bGetNowTask = false;
	/**
	 * Task id of the last tapped current row, which NowAdapter.getView paints khaki. A new query
	 * resets it to 0, so no row is highlighted unless a task actually has id 0.
	 */
	private int nSeleNowTaskId = 0;
	private LinearLayout mLayOld = null;
	private TextView txtOldTips = null;
	private OldAdapter mOldAdapter = null;
	private ListView mOldList = null;
	private EditText edtOldBegDate = null;
	private EditText edtOldEndDate = null;
	/**
	 * Busy flag for the past-task query, with the same rules as bGetNowTask but cleared by
	 * CMD_GETOLDTASK.
	 */
	private boolean bGetOldTask = false;
	/**
	 * Highlight id for OldAdapter rows; it is reset to 0 when a past-task query is sent.
	 */
	private int nSeleOldTaskId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ORG
		super.onCreate(savedInstanceState);
		// The layout must provide every id looked up below, because a missing view gives null and
		// the first call on it throws.
		setContentView(R.layout.activity_task);
		// CONTROL
		btnNow = (Button)findViewById(R.id.btnnow);
		btnOld = (Button)findViewById(R.id.btnold);
		mLayNow = (LinearLayout)findViewById(R.id.laynow);
		mLayOld = (LinearLayout)findViewById(R.id.layold);
		txtNowTips = (TextView)findViewById(R.id.nowwaittips);
		txtOldTips = (TextView)findViewById(R.id.oldwaittips);
		edtNowBegDate = (EditText)findViewById(R.id.nowbegdate);
		edtNowEndDate = (EditText)findViewById(R.id.nowenddate);
		edtNowBegDate.setFocusable(true);
		edtNowBegDate.requestFocus();
		// The number passed to alertDateDialog chooses the field: 1 current begin, 2 current end,
		// 3 past begin, 4 past end. The dialog uses the same number to read the field's value and
		// to write the result back.
		edtNowBegDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDateDialog(1);
			}
		});
		edtNowEndDate.setFocusable(true);
		edtNowEndDate.requestFocus();
		edtNowEndDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDateDialog(2);
			}
		});
		edtOldBegDate = (EditText)findViewById(R.id.oldbegdate);
		edtOldEndDate = (EditText)findViewById(R.id.oldenddate);
		edtOldBegDate.setFocusable(true);
		edtOldBegDate.requestFocus();
		edtOldBegDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDateDialog(3);
			}
		});
		edtOldEndDate.setFocusable(true);
		edtOldEndDate.requestFocus();
		edtOldEndDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDateDialog(4);
			}
		});
		// Text colours start in the "current" look, matching the default nSeleIndex of 1.
		// Backgrounds are only swapped inside the click handlers, so their first state comes from
		// the layout.
		btnNow.setTextColor(Color.BLACK);
		btnNow.setFocusable(true);
		btnNow.requestFocus();
		btnNow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Select the current panel: highlight its button, dim the other, and hide the past
				// layout with GONE so it takes no space.
				nSeleIndex = 1;
				btnNow.setBackgroundResource(R.drawable.imgnoisesele);
				btnNow.setTextColor(Color.BLACK);
				btnOld.setBackgroundResource(R.drawable.imgnoisenorm);
				btnOld.setTextColor(Color.GRAY);
				mLayNow.setVisibility(View.VISIBLE);
				mLayOld.setVisibility(View.GONE);
			}
		});
		btnOld.setTextColor(Color.GRAY);
		btnOld.setFocusable(true);
		btnOld.requestFocus();
		btnOld.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Mirror of the handler above, selecting the past panel. From now on MSG_BTNRIGHT
				// queries the past range.
				nSeleIndex = 2;
				btnNow.setBackgroundResource(R.drawable.imgnoisenorm);
				btnNow.setTextColor(Color.GRAY);
				btnOld.setBackgroundResource(R.drawable.imgnoisesele);
				btnOld.setTextColor(Color.BLACK);
				mLayNow.setVisibility(View.GONE);
				mLayOld.setVisibility(View.VISIBLE);
			}
		});
		mNowAdapter = new NowAdapter(this);
		mNowList = (ListView)findViewById(R.id.nowlistview);
		mNowList.setAdapter(mNowAdapter);
		mNowList.setItemsCanFocus(false);
        mNowList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        // The list consumes key events while it has focus, so back must be caught here as well as
        // in onKeyDown.
        mNowList.setOnKeyListener(new View.OnKeyListener() {
        	public boolean onKey(android.view.View v, int keyCode, KeyEvent event) {
	        	boolean status = false ;
	    		// Key code 4 is KeyEvent.KEYCODE_BACK. Instead of finishing the activity, back is
	    		// forwarded as a SOFT_BROADCAST carrying MSG_CODEBACK, and returning true consumes
	    		// the key.
	    		if(keyCode == 4)
				{
	    			Intent myIntent = new Intent();
	    			myIntent.setAction("android.intent.action.SOFT_BROADCAST");
	    			myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_CODEBACK);
	    			myIntent.putExtra("INTRES", 0);
	    			sendBroadcast(myIntent);

	    			status = true ;
				}
	            return status;
        	}
        });
        mOldAdapter = new OldAdapter(this);
		mOldList = (ListView)findViewById(R.id.oldlistview);
		mOldList.setAdapter(mOldAdapter);
		mOldList.setItemsCanFocus(false);
        mOldList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        // Same back-key forwarding as on the current list, needed because this list can hold focus
        // when the past panel is shown.
        mOldList.setOnKeyListener(new View.OnKeyListener() {
        	public boolean onKey(android.view.View v, int keyCode, KeyEvent event) {
	        	boolean status = false ;
	    		if(keyCode == 4)
				{
	    			Intent myIntent = new Intent();
	    			myIntent.setAction("android.intent.action.SOFT_BROADCAST");
	    			myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_CODEBACK);
	    			myIntent.putExtra("INTRES", 0);
	    			sendBroadcast(myIntent);

	    			status = true ;
				}
	            return status;
        	}
        });
		// BROADCAST
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SOFT_BROADCAST");
		filter.addAction("android.intent.action.TASK_BROADCAST");
		// The three-argument registerReceiver with RECEIVER_NOT_EXPORTED exists from API 33 and
		// accepts only broadcasts from this app. Older versions use the two-argument form.
		if(Build.VERSION.SDK_INT >= 33){
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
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
        // Runs the setup only while the current-begin field is empty, so usually just on the first
        // resume; later resumes keep ranges the user edited. If TIPS_LASTDATE is 7, each end field
        // is today 23:59:59 and each begin field is seven days earlier at 00:00:00. A missing key
        // gives 0, so the range covers only today.
        if(edtNowBegDate.getText().toString().length() <= 0){
        	int nDay = MainActivity.mSpConfig.getInt("TIPS_LASTDATE",0);
	    	Calendar cal = Calendar.getInstance();
        	cal.setTime(new Date());
	    	SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
    		edtNowEndDate.setText(dfDate.format(cal.getTime())+" 23:59:59");
    		edtOldEndDate.setText(dfDate.format(cal.getTime())+" 23:59:59");
    		// The end fields are filled before this shift, so they keep today's date. Moving this
    		// line above them would also move the end date back.
    		cal.add(Calendar.DAY_OF_MONTH, -nDay);
    		edtNowBegDate.setText(dfDate.format(cal.getTime())+" 00:00:00");
    		edtOldBegDate.setText(dfDate.format(cal.getTime())+" 00:00:00");
    		// SEND UPDATE
	    	Intent intService = new Intent(TaskActivity.this, MainService.class);
	        intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.TaskActivity");
	        intService.putExtra("STARTQUERY", "load");
	        startService(intService);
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
        // Undoes the registration made in onCreate; the same receiver object must be passed.
        unregisterReceiver(receiver);
    	super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Opening the menu is forwarded to other listeners as a MSG_MAINMENU broadcast.
		Intent myIntent = new Intent();
		myIntent.setAction("android.intent.action.SOFT_BROADCAST");
		myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_MAINMENU);
		myIntent.putExtra("INTRES", 0);
		sendBroadcast(myIntent);

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = false;
		// Back (key code 4) is consumed and forwarded as MSG_CODEBACK, the same as the list key
		// listeners do. All other keys get the default handling.
		if(keyCode == 4)
		{
			Intent myIntent = new Intent();
			myIntent.setAction("android.intent.action.SOFT_BROADCAST");
			myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_CODEBACK);
			myIntent.putExtra("INTRES", 0);
			sendBroadcast(myIntent);

			status = true ;
		} else {
			status = super.onKeyDown(keyCode, event);
		}

        return status;
	}

	public void setListViewHeightBasedOnChildren(ListView listView){
		// Resizes only below API 17; on newer systems the method does nothing. Each row is
		// measured with an unspecified spec (0, 0), and the total is rows + 50 + divider × (count
		// − 1). Three 60px rows with a 2px divider give 180 + 50 + 4 = 234. An empty list gives 50
		// − divider.
		if(Build.VERSION.SDK_INT < 17){
	        ListAdapter listAdapter = listView.getAdapter();
	        if (listAdapter == null) { 
	            return;
	        }
	        int totalHeight = 0;
	        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { 
	            View listItem = listAdapter.getView(i, null, listView);
	            listItem.measure(0, 0);
	            totalHeight += listItem.getMeasuredHeight(); 
	        }
	
	        ViewGroup.LayoutParams params = listView.getLayoutParams();
	        params.height = totalHeight+50+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	        listView.setLayoutParams(params);
		}
    }
	
	private void alertDateDialog(final int nType){
		// show() runs before setContentView, so the dialog installs its own content first and
		// alert_datetime then replaces it.
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.show();
		alertDialog.getWindow().setContentView(R.layout.alert_datetime);
		// An AlertDialog can carry FLAG_ALT_FOCUSABLE_IM, which keeps the soft keyboard away.
		// Clearing it lets the pickers' text entry raise the keyboard.
		alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		ImageView imgClose = (ImageView)alertDialog.getWindow().findViewById(R.id.dateclose);
		imgClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
		DatePicker datePicker = (DatePicker)alertDialog.getWindow().findViewById(R.id.dpicker);
		TimePicker timePicker = (TimePicker)alertDialog.getWindow().findViewById(R.id.tpicker);
		// GET DATE/TIME
		Calendar calDate = Calendar.getInstance();
		// Seeds the pickers from the chosen field. An empty or mis-formatted value makes parse
		// throw, and the pickers then start at the current time.
		try{
			String strDateTime = "";
			switch(nType){
				case 1:strDateTime = edtNowBegDate.getText().toString();break;
				case 2:strDateTime = edtNowEndDate.getText().toString();break;
				case 3:strDateTime = edtOldBegDate.getText().toString();break;
				case 4:strDateTime = edtOldEndDate.getText().toString();break;
			}
			SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			calDate.setTime(dfDate.parse(strDateTime));
		}catch(Exception e){
			calDate.setTimeInMillis(System.currentTimeMillis());
			e.printStackTrace();
		}
		// INIT TIME
		datePicker.init(calDate.get(Calendar.YEAR), calDate.get(Calendar.MONTH), calDate.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setIs24HourView(true);
		// Seconds are not shown. Confirming the dialog always writes ":00", so reopening "…
		// 23:59:59" and pressing OK turns it into 23:59:00.
		timePicker.setCurrentHour(calDate.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calDate.get(Calendar.MINUTE));
		
		Button btnAlerOk = (Button)alertDialog.getWindow().findViewById(R.id.ok);
		Button btnAlerCancel = (Button)alertDialog.getWindow().findViewById(R.id.cancel); 
		btnAlerOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every case formats the pickers as "%04d-%02d-%02d %02d:%02d:00", the same
				// pattern the query code parses. Month index 0 becomes "01", and hour 9 with
				// minute 5 becomes "09:05:00".
				switch(nType){
					case 1:
						DatePicker datePicker = (DatePicker)alertDialog.getWindow().findViewById(R.id.dpicker);
						TimePicker timePicker = (TimePicker)alertDialog.getWindow().findViewById(R.id.tpicker);
						String strDateTime = String.format("%04d-%02d-%02d %02d:%02d:00",datePicker.getYear(),datePicker.getMonth() + 1, datePicker.getDayOfMonth(),timePicker.getCurrentHour(),timePicker.getCurrentMinute());
						edtNowBegDate.setText(strDateTime);
						break;
					case 2:
						datePicker = (DatePicker)alertDialog.getWindow().findViewById(R.id.dpicker);
						timePicker = (TimePicker)alertDialog.getWindow().findViewById(R.id.tpicker);
						strDateTime = String.format("%04d-%02d-%02d %02d:%02d:00",datePicker.getYear(),datePicker.getMonth() + 1, datePicker.getDayOfMonth(),timePicker.getCurrentHour(),timePicker.getCurrentMinute());
						edtNowEndDate.setText(strDateTime);
						break;
					case 3:
						datePicker = (DatePicker)alertDialog.getWindow().findViewById(R.id.dpicker);
						timePicker = (TimePicker)alertDialog.getWindow().findViewById(R.id.tpicker);
						strDateTime = String.format("%04d-%02d-%02d %02d:%02d:00",datePicker.getYear(),datePicker.getMonth() + 1, datePicker.getDayOfMonth(),timePicker.getCurrentHour(),timePicker.getCurrentMinute());
						edtOldBegDate.setText(strDateTime);
						break;
					case 4:
						datePicker = (DatePicker)alertDialog.getWindow().findViewById(R.id.dpicker);
						timePicker = (TimePicker)alertDialog.getWindow().findViewById(R.id.tpicker);
						strDateTime = String.format("%04d-%02d-%02d %02d:%02d:00",datePicker.getYear(),datePicker.getMonth() + 1, datePicker.getDayOfMonth(),timePicker.getCurrentHour(),timePicker.getCurrentMinute());
						edtOldEndDate.setText(strDateTime);
						break;
				}
				// CANCEL DLG
				alertDialog.cancel();
			}
		});
		btnAlerCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// CANCEL DLG
				alertDialog.cancel();
			}
		});
	}
	
	
	/**
	 * Every branch of onReceive runs on the main thread, so it may touch the adapters and views
	 * directly. Only TASK_BROADCAST messages change state; SOFT_BROADCAST does nothing further
	 * here.
	 */
	private class TaskReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent){
			// INTENT ACTION
			if(intent.getAction().equals("android.intent.action.SOFT_BROADCAST")){
				intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
			} else if(intent.getAction().equals("android.intent.action.TASK_BROADCAST")){
				int nMsg = intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
				switch(nMsg){
					// Reply to the current-task query. It clears the busy flag and empties the
					// list before parsing, so a failed or rejected reply leaves an empty list with
					// the tip shown.
					case SockThread.CMD_GETNOWTASK:
						bGetNowTask = false;
						mNowAdapter.deleItemAll();
						String strJsn = intent.getStringExtra("STRJSN");
						int nResult = intent.getIntExtra("INTRES", 0);
						Log.e(TAG, nResult+","+strJsn);
						// When INTRES equals 987654321 the payload is not parsed at all.
						if(987654321 != nResult){
							try{
								JSONArray jsnVal = new JSONArray(strJsn);
								// addItem inserts at index 0, so the array ends up reversed: [A,
								// B, C] shows as C, B, A. Entries with the same taskid collapse,
								// and the later one in the array wins.
								for(int i=0;i<jsnVal.length();i++){
									mNowAdapter.addItem(jsnVal.getJSONObject(i));
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						// TIPS
						if(mNowAdapter.isEmpty()){
							txtNowTips.setText(getResources().getString(R.string.waittips_activity_task));
							txtNowTips.setVisibility(View.VISIBLE);
						} else {
							txtNowTips.setText(getResources().getString(R.string.waittips_activity_task));
							txtNowTips.setVisibility(View.GONE);
						}
						// Must follow the data changes so the ListView redraws, and the height fix
						// measures the new rows.
						mNowAdapter.notifyDataSetChanged();
						setListViewHeightBasedOnChildren(mNowList);	
						break;
					// Reply to the past-task query, handled exactly like the current-task reply
					// but on OldAdapter and bGetOldTask.
					case SockThread.CMD_GETOLDTASK:
						bGetOldTask = false;
						mOldAdapter.deleItemAll();
						strJsn = intent.getStringExtra("STRJSN");
						nResult = intent.getIntExtra("INTRES", 0);
						Log.e(TAG, nResult+","+strJsn);
						if(987654321 != nResult){
							try{
								JSONArray jsnVal = new JSONArray(strJsn);
								for(int i=0;i<jsnVal.length();i++){
									mOldAdapter.addItem(jsnVal.getJSONObject(i));
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						// TIPS
						if(mOldAdapter.isEmpty()){
							txtOldTips.setText(getResources().getString(R.string.waittips_activity_task));
							txtOldTips.setVisibility(View.VISIBLE);
						} else {
							txtOldTips.setText(getResources().getString(R.string.waittips_activity_task));
							txtOldTips.setVisibility(View.GONE);
						}
						mOldAdapter.notifyDataSetChanged();
						setListViewHeightBasedOnChildren(mOldList);	
						break;
					// One task update for the current list. If "cmit" is non-zero and "max"
					// exceeds "succ", the task is inserted or moved to the top; otherwise it is
					// removed. With cmit 1 and max 10, succ 4 keeps it and succ 10 removes it. A
					// missing key throws before either happens.
					case SockThread.CMD_UPDATETASK://add
						strJsn = intent.getStringExtra("STRJSN");
						nResult = intent.getIntExtra("INTRES", 0);
						Log.e(TAG, nResult+","+strJsn);
						if(987654321 != nResult){
							try{
								JSONObject jsnVal = new JSONObject(strJsn);
								if(0 != jsnVal.getInt("cmit") && jsnVal.getInt("max") > jsnVal.getInt("succ")){
									mNowAdapter.addItem(jsnVal);
								} else {
									mNowAdapter.deleItem(jsnVal.getInt("taskid"));
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						mNowAdapter.notifyDataSetChanged();
						setListViewHeightBasedOnChildren(mNowList);
						break;
					// A stopped task is removed from the current list only. An id not in the list
					// changes nothing.
					case SockThread.CMD_STOPTASK://delete
						strJsn = intent.getStringExtra("STRJSN");
						nResult = intent.getIntExtra("INTRES", 0);
						Log.e(TAG, nResult+","+strJsn);
						if(987654321 != nResult){
							try{
								JSONObject jsnVal = new JSONObject(strJsn);
								mNowAdapter.deleItem(jsnVal.getInt("taskid"));
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						mNowAdapter.notifyDataSetChanged();
						setListViewHeightBasedOnChildren(mNowList);
						break;
					// Sends the query for whichever panel is selected. A range longer than 30 days
					// (2,592,000 seconds) triggers a warning. Day 1 00:00:00 to day 31 23:59:59 is
					// 2,678,399 seconds, so it warns.
					case SyhzBroadcast.MSG_BTNRIGHT:
						try{
							if(1 == nSeleIndex){
								// DIFIS TIME
								try{
									SimpleDateFormat fDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									Date dtBeg = fDate.parse(edtNowBegDate.getText().toString());
									Date dtEnd = fDate.parse(edtNowEndDate.getText().toString());
									// Dividing the millisecond difference by 1000 gives seconds.
									// An end before the begin gives a negative value and passes
									// the check.
									long nDiffV = (dtEnd.getTime() - dtBeg.getTime())/1000;
									// In the current-task branch this only warns and the request
									// is still sent. A parse failure skips the check entirely.
									if(nDiffV > 30*24*60*60){
										TTToast.makeText(TaskActivity.this, getResources().getString(R.string.thirty_long), 1500).show();
									}
								}catch(Exception e){
									e.printStackTrace();
								}
								// Only one current-task query may be outstanding. The flag is
								// cleared by the CMD_GETNOWTASK reply.
								if(!bGetNowTask){
									bGetNowTask = true;
									// A new result set starts with no highlighted row.
									nSeleNowTaskId = 0;
									JSONObject jsnVal = new JSONObject();
									// The service gets the trimmed range with empty "title" and
									// "address" filters.
									jsnVal.put("begin", edtNowBegDate.getText().toString().trim());
									jsnVal.put("end", edtNowEndDate.getText().toString().trim());
									jsnVal.put("title", "");
									jsnVal.put("address", "");
									Log.e(TAG, jsnVal.toString());
									Intent intService = new Intent(TaskActivity.this, MainService.class);
									intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.TaskActivity");
									intService.putExtra("STARTQUERY", "getNowTask");
									intService.putExtra("STRJSN", jsnVal.toString());
									startService(intService);
								} else {
									TTToast.makeText(TaskActivity.this, R.string.load_tips, 4500).show();
								}
							} else {
								// DIFIS TIME
								try{
									SimpleDateFormat fDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									Date dtBeg = fDate.parse(edtOldBegDate.getText().toString());
									Date dtEnd = fDate.parse(edtOldEndDate.getText().toString());
									long nDiffV = (dtEnd.getTime() - dtBeg.getTime())/1000;
									// In the past-task branch the break leaves the switch, so a
									// range over 30 days is refused rather than just warned about.
									if(nDiffV > 30*24*60*60){
										TTToast.makeText(TaskActivity.this, getResources().getString(R.string.thirty_long), 1500).show();
										break;
									}
								}catch(Exception e){
									e.printStackTrace();
								}
								// Same single-request guard as the current-task branch, using
								// bGetOldTask.
								if(!bGetOldTask){
									bGetOldTask = true;
									nSeleOldTaskId = 0;
									JSONObject jsnVal = new JSONObject();
									jsnVal.put("begin", edtOldBegDate.getText().toString().trim());
									jsnVal.put("end", edtOldEndDate.getText().toString().trim());
									jsnVal.put("title", "");
									jsnVal.put("address", "");
									Log.e(TAG, jsnVal.toString());
									Intent intService = new Intent(TaskActivity.this, MainService.class);
									intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.TaskActivity");
									intService.putExtra("STARTQUERY", "getOldTask");
									intService.putExtra("STRJSN", jsnVal.toString());
									startService(intService);
								} else {
									TTToast.makeText(TaskActivity.this, R.string.load_tips, 4500).show();
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
						break;
					default:break;
				}
			}
		}
	}
	
	/* ADAPTER */
	private class NowAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		/**
		 * Task rows, each a JSON object with a unique "taskid". Index 0 is the top of the list.
		 */
		private List<JSONObject> mListData = new ArrayList<JSONObject>();
		public NowAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}
		/**
		 * Removes any row with the same taskid, then inserts at the top, so an update also moves
		 * the task up. List [5, 3] plus task 3 gives [3, 5]. A getInt failure inside the loop
		 * aborts before the insert.
		 */
		public void addItem(JSONObject jsnVal){
			try{
				for(int i=0;i<mListData.size();i++){
					if(jsnVal.getInt("taskid") == mListData.get(i).getInt("taskid")){
						mListData.remove(i);
						break;
					}
				}
				mListData.add(0, jsnVal);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		/**
		 * Removes only the first row whose taskid matches. An unknown id leaves the list
		 * unchanged.
		 */
		public void deleItem(int nTaskId) {
			try{
				for(int i=0;i<mListData.size();i++){
					if(nTaskId == mListData.get(i).getInt("taskid")){
						mListData.remove(i);
						break;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		public void deleItem(JSONObject jsnVal) {
			try{
				for(int i=0;i<mListData.size();i++){
					if(jsnVal.getInt("taskid") == mListData.get(i).getInt("taskid")){
						mListData.remove(i);
						break;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		public void deleItemAll() {
			mListData.clear();
		}
		@Override
		public int getCount() {
			return mListData.size();
		}
		@Override
		public Object getItem(int nPosi) {
			return mListData.get(nPosi);
		}
		@Override
		public long getItemId(int nPosi) {
			return nPosi;
		}
		@Override
		public View getView(final int nPosi, View convertView, ViewGroup parent) {
			View rowView = null ; 
			// A negative position or an empty list returns a null row.
			if (!(0 > nPosi || 0 >= mListData.size())) {
				try{
					NowListTag listTag ;
					// A recycled view already carries its holder in its tag, so the findViewById
					// lookups run only for newly inflated rows.
					if(null == convertView){
						listTag = new NowListTag();
						convertView = mInflater.inflate(R.layout.list_tasknow , null);
						listTag.nowTitle = (TextView)convertView.findViewById(R.id.nowtitle);
						listTag.nowWait = (TextView)convertView.findViewById(R.id.nowwait);
						listTag.nowSucc = (TextView)convertView.findViewById(R.id.nowsucc);
						listTag.nowDetail = (ImageView)convertView.findViewById(R.id.nowdetail);
						convertView.setTag(listTag);
					} else {
						listTag = (NowListTag)convertView.getTag();
					}
					final int nTaskId = mListData.get(nPosi).getInt("taskid");
					final int nMaxSize = mListData.get(nPosi).getInt("max");
					final int nWaitSize = mListData.get(nPosi).getInt("wait");
					final int nSuccSize = mListData.get(nPosi).getInt("succ");
					final String strAddress = mListData.get(nPosi).getString("addr");
					listTag.nowTitle.setText(mListData.get(nPosi).getString("title"));
					// The title turns blue once wait + succ reaches max. Max 10 with wait 3 and
					// succ 7 is blue; succ 6 stays black.
					if((nWaitSize+nSuccSize) >= nMaxSize){
						listTag.nowTitle.setTextColor(getResources().getColor(R.color.blue));
					} else {
						listTag.nowTitle.setTextColor(getResources().getColor(R.color.black));
					}
					listTag.nowWait.setText(Integer.toString(mListData.get(nPosi).getInt("wait")));
					listTag.nowSucc.setText(Integer.toString(mListData.get(nPosi).getInt("succ")));
					listTag.nowWait.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
					listTag.nowWait.getPaint().setAntiAlias(true);
					// The counts, id and address are captured when the row is bound, so a click
					// uses those values even if the data changed afterwards.
					listTag.nowWait.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							nSeleNowTaskId = nTaskId;
							try{
								// With pending entries, three steps run in order: a MSG_SELEVIEW
								// broadcast switches to the LIST view with TASK_BROADCAST as the
								// way back, "looktask" is requested for this task and address, and
								// "getTaskComm" is requested with export -1 and SUCC false.
								if(nWaitSize > 0){
									// BROADCAST
									Intent myIntent = new Intent();
									myIntent.setAction("android.intent.action.SOFT_BROADCAST");
									myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_SELEVIEW);
									myIntent.putExtra("INTRES", 0);
									myIntent.putExtra("TABNAME", "android.intent.action.LIST_BROADCAST");
									myIntent.putExtra("BCKNAME", "android.intent.action.TASK_BROADCAST");
									myIntent.putExtra("STRJSN", "");
									sendBroadcast(myIntent);
									// FLASH TASK
									Intent taskService = new Intent(TaskActivity.this, MainService.class);
									taskService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.TaskActivity");
									taskService.putExtra("STARTQUERY", "looktask");
									taskService.putExtra("TASKID", nTaskId);
									taskService.putExtra("ADDRESS", strAddress);
									startService(taskService);
									// UPDATE TASK
									JSONObject jsnVal = new JSONObject();
									jsnVal.put("taskid", nTaskId);
									jsnVal.put("export", -1);
									Intent intService = new Intent(TaskActivity.this, MainService.class);
							        intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.TaskActivity");
							        intService.putExtra("STARTQUERY", "getTaskComm");
							        intService.putExtra("STRJSN", jsnVal.toString());
							        intService.putExtra("SUCC", false);
	        	       				startService(intService);
	        	       				// TIPS
									TTToast.makeText(TaskActivity.this, R.string.load_tips, 4500).show();
								} else {
									TTToast.makeText(TaskActivity.this, R.string.nowaitvote_activity_task, 4500).show();
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});
					listTag.nowSucc.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
					listTag.nowSucc.getPaint().setAntiAlias(true);
					listTag.nowSucc.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							nSeleNowTaskId = nTaskId;
							try{
								// Same three steps as the wait click, but targeting the EXPORT
								// view with SUCC true.
								if(nSuccSize > 0){
									// BROADCAST
									Intent myIntent = new Intent();
									myIntent.setAction("android.intent.action.SOFT_BROADCAST");
									myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_SELEVIEW);
									myIntent.putExtra("INTRES", 0);
									myIntent.putExtra("TABNAME", "android.intent.action.EXPORT_BROADCAST");
									myIntent.putExtra("BCKNAME", "android.intent.action.TASK_BROADCAST");
									myIntent.putExtra("STRJSN", "");
									sendBroadcast(myIntent);
									// FLASH TASK
									Intent taskService = new Intent(TaskActivity.this, MainService.class);
									taskService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.TaskActivity");
									taskService.putExtra("STARTQUERY", "looktask");
									taskService.putExtra("TASKID", nTaskId);
									taskService.putExtra("ADDRESS", strAddress);
									startService(taskService);
									// UPDATE TASK
									JSONObject jsnVal = new JSONObject();
									jsnVal.put("taskid", nTaskId);
									jsnVal.put("export", -1);
									Intent intService = new Intent(TaskActivity.this, MainService.class);
							        intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.TaskActivity");
							        intService.putExtra("STARTQUERY", "getTaskComm");
							        intService.putExtra("STRJSN", jsnVal.toString());
							        intService.putExtra("SUCC", true);
	        	       				startService(intService);
	        	       				// TIPS
									TTToast.makeText(TaskActivity.this, R.string.load_tips, 4500).show();
								} else {
									TTToast.makeText(TaskActivity.this, R.string.nosuccvote_activity_task, 4500).show();
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});
					listTag.nowDetail.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							nSeleNowTaskId = nTaskId;
							try{
								// Sends the row's full JSON to "flashTaskInfo", then switches to
								// the DETAIL view. The row is read by its bound position at click
								// time, so it reflects the list as it is then; any failure is
								// caught.
								Intent intService = new Intent(TaskActivity.this, MainService.class);
								intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.TaskActivity");
								intService.putExtra("STARTQUERY", "flashTaskInfo");
								intService.putExtra("STRJSN", mListData.get(nPosi).toString());
								startService(intService);
								// BROADCAST
								Intent myIntent = new Intent();
								myIntent.setAction("android.intent.action.SOFT_BROADCAST");
								myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_SELEVIEW);
								myIntent.putExtra("INTRES", 0);
								myIntent.putExtra("TABNAME", "android.intent.action.DETAIL_BROADCAST");
								myIntent.putExtra("BCKNAME", "android.intent.action.TASK_BROADCAST");
								myIntent.putExtra("STRJSN", "");
								sendBroadcast(myIntent);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});
					// get returns an Object, so the taskid goes through toString and parseInt
					// before the highlight comparison.
					if(nSeleNowTaskId == Integer.parseInt(mListData.get(nPosi).get("taskid").toString())){
						convertView.setBackgroundColor(getResources().getColor(R.color.khaki));
					} else {
						convertView.setBackgroundColor(Color.TRANSPARENT);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// RET
				rowView = convertView;
			}
			return rowView ;
		}
	    
		/**
		 * View holder for one current-task row, stored in the row's tag.
		 */
		private final class NowListTag {
			public TextView nowTitle;
			public TextView nowWait;
			public TextView nowSucc;
			public ImageView nowDetail;
		}
	}
	
	private class OldAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		/**
		 * Past-task rows. addItem and deleItem follow the same taskid rules as NowAdapter.
		 */
		private List<JSONObject> mListData = new ArrayList<JSONObject>();
		public OldAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}
		/**
		 * Removes any row with the same taskid, then inserts at the top, exactly like
		 * NowAdapter.addItem.
		 */
		public void addItem(JSONObject jsnVal){
			try{
				for(int i=0;i<mListData.size();i++){
					if(jsnVal.getInt("taskid") == mListData.get(i).getInt("taskid")){
						mListData.remove(i);
						break;
					}
				}
				mListData.add(0, jsnVal);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		public void deleItem(JSONObject jsnVal) {
			try{
				for(int i=0;i<mListData.size();i++){
					if(jsnVal.getInt("taskid") == mListData.get(i).getInt("taskid")){
						mListData.remove(i);
						break;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		public void deleItemAll() {
			mListData.clear();
		}
		@Override
		public int getCount() {
			return mListData.size();
		}
		@Override
		public Object getItem(int nPosi) {
			return mListData.get(nPosi);
		}
		@Override
		public long getItemId(int nPosi) {
			return nPosi;
		}
		@Override
		public View getView(final int nPosi, View convertView, ViewGroup parent) {
			View rowView = null ; 
			if (!(0 > nPosi || 0 >= mListData.size())) {
				try{
					OldListTag listTag ;
					if(null == convertView){
						listTag = new OldListTag();
						convertView = mInflater.inflate(R.layout.list_taskold , null);
						listTag.oldTitle = (TextView)convertView.findViewById(R.id.oldtitle);
						listTag.oldMax = (TextView)convertView.findViewById(R.id.oldmax);
						listTag.oldSucc = (TextView)convertView.findViewById(R.id.oldsucc);
						listTag.oldDetail = (ImageView)convertView.findViewById(R.id.olddetail);
						convertView.setTag(listTag);
					} else {
						listTag = (OldListTag)convertView.getTag();
					}
					final int nTaskId = mListData.get(nPosi).getInt("taskid");
					// The value is not kept, but a missing or non-numeric "max" throws here and
					// ends the bind.
					mListData.get(nPosi).getInt("max");
					final int nSuccSize = mListData.get(nPosi).getInt("succ");
					final String strAddress = mListData.get(nPosi).getString("addr");
					listTag.oldTitle.setText(mListData.get(nPosi).getString("title"));
					listTag.oldMax.setText(Integer.toString(mListData.get(nPosi).getInt("max")));
					listTag.oldSucc.setText(Integer.toString(mListData.get(nPosi).getInt("succ")));
					/* EXPORT */
					if(1 == MainActivity.mDBase.readTaskExport(nTaskId,1)){
						listTag.oldTitle.setTextColor(getResources().getColor(R.color.gray));
						listTag.oldMax.setTextColor(getResources().getColor(R.color.gray));
						listTag.oldSucc.setTextColor(getResources().getColor(R.color.gray));
					} else {
						listTag.oldTitle.setTextColor(getResources().getColor(R.color.black));
						listTag.oldMax.setTextColor(getResources().getColor(R.color.black));
						listTag.oldSucc.setTextColor(getResources().getColor(R.color.green));
					}
					listTag.oldSucc.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
					listTag.oldSucc.getPaint().setAntiAlias(true);
					// Same steps as the current list's succ click: a MSG_SELEVIEW broadcast to the
					// EXPORT view, then "looktask", then "getTaskComm" with SUCC true. Nothing is
					// sent when succ is 0.
					listTag.oldSucc.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							nSeleOldTaskId = nTaskId;
							try{
								if(nSuccSize > 0){
									// BROADCAST
									Intent myIntent = new Intent();
									myIntent.setAction("android.intent.action.SOFT_BROADCAST");
									myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_SELEVIEW);
									myIntent.putExtra("INTRES", 0);
									myIntent.putExtra("TABNAME", "android.intent.action.EXPORT_BROADCAST");
									myIntent.putExtra("BCKNAME", "android.intent.action.TASK_BROADCAST");
									myIntent.putExtra("STRJSN", "");
									sendBroadcast(myIntent);
									// FLASH TASK
									Intent taskService = new Intent(TaskActivity.this, MainService.class);
									taskService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.TaskActivity");
									taskService.putExtra("STARTQUERY", "looktask");
									taskService.putExtra("TASKID", nTaskId);
									taskService.putExtra("ADDRESS", strAddress);
									startService(taskService);
									// UPDATE TASK
									JSONObject jsnVal = new JSONObject();
									jsnVal.put("taskid", nTaskId);
									jsnVal.put("export", -1);
									Intent intService = new Intent(TaskActivity.this, MainService.class);
							        intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.TaskActivity");
							        intService.putExtra("STARTQUERY", "getTaskComm");
							        intService.putExtra("STRJSN", jsnVal.toString());
	        	       				intService.putExtra("SUCC", true);
	        	       				startService(intService);
	        	       				// TIPS
	        	       				TTToast.makeText(TaskActivity.this, R.string.load_tips, 4500).show();
								} else {
									TTToast.makeText(TaskActivity.this, R.string.nosuccvote_activity_task, 4500).show();
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});
					listTag.oldDetail.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							// Marks this row for the khaki highlight, then requests
							// "flashTaskInfo" with the row's JSON and switches to the DETAIL view.
							nSeleOldTaskId = nTaskId;
							try{
								Intent intService = new Intent(TaskActivity.this, MainService.class);
								intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.TaskActivity");
								intService.putExtra("STARTQUERY", "flashTaskInfo");
								intService.putExtra("STRJSN", mListData.get(nPosi).toString());
								startService(intService);
								// BROADCAST
								Intent myIntent = new Intent();
								myIntent.setAction("android.intent.action.SOFT_BROADCAST");
								myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_SELEVIEW);
								myIntent.putExtra("INTRES", 0);
								myIntent.putExtra("TABNAME", "android.intent.action.DETAIL_BROADCAST");
								myIntent.putExtra("BCKNAME", "android.intent.action.TASK_BROADCAST");
								myIntent.putExtra("STRJSN", "");
								sendBroadcast(myIntent);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});
					// Highlights the last tapped past row. A new past query resets nSeleOldTaskId
					// to 0.
					if(nSeleOldTaskId == Integer.parseInt(mListData.get(nPosi).get("taskid").toString())){
						convertView.setBackgroundColor(getResources().getColor(R.color.khaki));
					} else {
						convertView.setBackgroundColor(Color.TRANSPARENT);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// RET
				rowView = convertView;
			}
			return rowView ;
		}
	    
		/**
		 * View holder for one past-task row, stored in the row's tag.
		 */
		private final class OldListTag {
			public TextView oldTitle;
			public TextView oldMax;
			public TextView oldSucc;
			public ImageView oldDetail;
		}
	}
}
