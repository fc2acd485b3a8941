/*
 * Shows one task's details read-only and lets the user add to its size, open its waiting or
 * succeeded entries, and start, pause or stop it. Each action starts MainService with STARTCLASS
 * and STARTQUERY extras, plus STRJSN for JSON payloads, and does not wait for a reply. Results
 * come back later as DETAIL_BROADCAST intents handled by DetailReceiver. The receiver fills the
 * fields, keeps the task JSON in jsnTask, and enables or disables buttons from the task's counts
 * and cmit state. onResume asks the service to "load" each time the activity comes to the front,
 * and the receiver lives from onCreate to onDestroy.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrafen.util.TTToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import com.lorrafen.util.SyhzBroadcast;
import com.lorrafen.sock.SockThread;

/**
 * Every server reply is applied in DetailReceiver on the main thread. The click handlers read the
 * jsnTask it stores, so no action carries real task data until an update with result 1 has
 * arrived.
 */
public class DetailActivity extends Activity {
	/* 声明 */
	private static final String TAG = "DetailActivity";
	/**
	 * Registered at the end of onCreate and unregistered in onDestroy; both calls must stay
	 * paired, or unregisterReceiver throws for a receiver that was never registered.
	 */
	private DetailReceiver receiver = new DetailReceiver();
	/* 定义 */
	private EditText edtTitle = null;
	private EditText edtAddr = null;
	private EditText edtDescr = null;
	private EditText edtSens = null;
	private EditText edtMust = null;
	/**
	 * Holds 56 labels. Items 0..6 are 3..9 字 and items 7..55 are 10..106 字 in steps of two, so an
	 * item index maps directly to a minimum character count.
	 */
	private List<String> lsMinChar = new ArrayList<String>();
	private ArrayAdapter<String> adaMinChar = null;
	private Spinner spinMinChar = null;

	private EditText edtPrice = null;
    private EditText edtTaskSize = null;
    private Button btnAppend = null;
    private EditText edtWaitSize = null;
    private Button btnWait = null;
    private EditText edtSuccSize = null;
    private Button btnSucc = null;
    private EditText edtStatus = null;
    private TextView txtTips = null;
    
    private Button btnStart = null;
    private Button btnPause = null;
    private Button btnStop = null;
    
    /**
     * Base price before the per-item surcharge in getTaskPrice; replaced by "useprice" when a
     * CMD_GETUSERINFO reply with result 1 arrives.
     */
    private double dOnePrice = 10.0;
    private double dUsePoint = 0.0;
    /**
     * Last task received with CMD_UPDATETASK result 1. It is reset to null at the start of every
     * such update, so a failed or non-1 reply leaves it null.
     */
    private JSONObject jsnTask = null;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		/* 控件 */
		edtTitle = (EditText) findViewById(R.id.edttitle); 
		edtAddr = (EditText) findViewById(R.id.edtaddr);
		edtDescr = (EditText) findViewById(R.id.edtdescr);
		edtSens = (EditText) findViewById(R.id.edtsens);
		edtMust = (EditText) findViewById(R.id.edtmust);
		spinMinChar = (Spinner) findViewById(R.id.minchar);
		
		edtPrice = (EditText) findViewById(R.id.edtprice);
	    edtTaskSize = (EditText) findViewById(R.id.edttasksize);
	    btnAppend = (Button) findViewById(R.id.btnappend);
	    edtWaitSize = (EditText) findViewById(R.id.edtwaitsize);
	    btnWait = (Button) findViewById(R.id.btnwait);
	    edtSuccSize = (EditText) findViewById(R.id.edtsuccsize);
	    btnSucc = (Button) findViewById(R.id.btnsucc);
	    edtStatus = (EditText) findViewById(R.id.edtstatus);
	    txtTips = (TextView) findViewById(R.id.txttips);
	    
	    btnStart = (Button) findViewById(R.id.btnstart);
	    btnPause = (Button) findViewById(R.id.btnpause);
	    btnStop = (Button) findViewById(R.id.btnstop);
		
		/* 属性 */
		edtTitle.setKeyListener(null);
		edtAddr.setKeyListener(null);
		edtDescr.setKeyListener(null);
		edtSens.setKeyListener(null);
		edtMust.setKeyListener(null);
		spinMinChar.setEnabled(false);
		
		edtPrice.setKeyListener(null);
	    edtTaskSize.setKeyListener(null);
	    edtWaitSize.setKeyListener(null);
	    edtSuccSize.setKeyListener(null);
	    edtStatus.setKeyListener(null);
	    /* MinChar */
		lsMinChar.add("3 字");
		lsMinChar.add("4 字");
		lsMinChar.add("5 字");
		lsMinChar.add("6 字");
		lsMinChar.add("7 字");
		lsMinChar.add("8 字");
		lsMinChar.add("9 字");
		// With i running 0..48, the values run from 10 (i=0) to 106 (i=48), giving 49 even labels
		// after the seven odd ones.
		for(int i = 0; i < 49; i++)
 	   		lsMinChar.add(String.format("%d 字", i*2 + 10));
 	   	/* 下拉列表 */
 	   	adaMinChar = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, lsMinChar);
 	   	adaMinChar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
 	   	spinMinChar.setAdapter(adaMinChar);
 	   	// Index 7 is "10 字", the last index that getTaskPrice prices at the base rate.
 	   	spinMinChar.setSelection(7);
 	   	spinMinChar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int arg2, long arg3) {
				Log.e(TAG, "Select:"+arg2);
				// Shows the price divided by 100 to three decimals. With the default base of 10.0
				// and item 9 ("14 字"), getTaskPrice gives 10 + (9 - 7) = 12, which is shown as
				// "0.120".
				edtPrice.setText(String.format("%.3f", getTaskPrice()/100));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
 	   		
 	   	});
 	   	/* 按键 */
 	   	btnAppend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					/* 收键 */
					hideSoftInput(btnAppend, true);
					// 生成Dialog
			   	   	final AlertDialog alertDialog = (new AlertDialog.Builder(DetailActivity.this)).create();
			   	   	alertDialog.show();
			   	   	alertDialog.getWindow().setContentView(R.layout.alert_append);
			   	   	alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM); //添加此句，键盘才可以见
			   	   	ImageView imgClose = (ImageView) alertDialog.getWindow().findViewById(R.id.appendclose);
			   	   	imgClose.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							alertDialog.cancel();
						}
			   	   	});
			   	   	// This local is looked up in the dialog's layout and hides the activity's
			   	   	// field of the same name, so only the dialog copy is written here.
			   	   	final EditText edtTaskSize = (EditText) alertDialog.getWindow().findViewById(R.id.edttasksize);
					final EditText edtAddSize = (EditText) alertDialog.getWindow().findViewById(R.id.edtaddsize);
					Button btnAlerCommit = (Button) alertDialog.getWindow().findViewById(R.id.commit);
		   	   		Button btnAlerCancel = (Button) alertDialog.getWindow().findViewById(R.id.cancel);
		   	   		
					// Prefills the current size from jsnTask. If no task has loaded, this throws,
					// and the outer catch only prints the exception.
					edtTaskSize.setText(Integer.toString(jsnTask.getInt("max")));
					edtAddSize.setText("0");
					
					btnAlerCommit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// Rejects an empty or non-positive amount with a toast and the
								// tips line. Non-numeric text makes parseInt throw into the catch
								// below, so the dialog stays open without a message.
								if(edtAddSize.getText().toString().trim().length() <= 0 || Integer.parseInt(edtAddSize.getText().toString().trim()) <= 0) {
									TTToast.makeText(DetailActivity.this, R.string.sizetips_activity_append, 4500).show();
									txtTips.setVisibility(View.VISIBLE);
									txtTips.setText(R.string.sizetips_activity_append);
									return;
								}
								/* 提交数据 */
								JSONObject jsnVal = new JSONObject();
								jsnVal.put("taskid", jsnTask.getInt("taskid"));
								// Sends the new total rather than the increment. With max 100 and
								// 50 entered, "max" is 150.
								jsnVal.put("max", jsnTask.getInt("max") + Integer.parseInt(edtAddSize.getText().toString().trim()));
								jsnVal.put("append", 1);
								// Append reuses the editTask query, so its reply is handled by the
								// CMD_EDITTASK branch of DetailReceiver together with replies from
								// btnStart.
								Intent intService = new Intent(DetailActivity.this, MainService.class);
								intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.DetailActivity");
								intService.putExtra("STARTQUERY", "editTask");
								intService.putExtra("STRJSN", jsnVal.toString());
								startService(intService);
								alertDialog.dismiss();
							} catch(Exception e) {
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
			   		
		   	   	} catch(Exception e) {
		   	   		e.printStackTrace();
		   	   	}
			}
 	   		
 	   	});
 	   	// First broadcasts a view switch to the list tab with TASK_BROADCAST as the return target.
 	   	// It then asks the service to open the task by id and address, and to fetch its entries
 	   	// with SUCC false. btnSucc below does the same with the export tab and SUCC true.
 	   	btnWait.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					hideSoftInput(btnWait, true);
					int nTaskId = jsnTask.getInt("taskid");
					String strAddress = jsnTask.getString("addr");
					Intent myIntent = new Intent();  
					myIntent.setAction("android.intent.action.SOFT_BROADCAST");  
				    myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_SELEVIEW);  
				    myIntent.putExtra("INTRES", 0);  
				    myIntent.putExtra("TABNAME", "android.intent.action.LIST_BROADCAST");  
				    myIntent.putExtra("BCKNAME", "android.intent.action.TASK_BROADCAST");  
				    myIntent.putExtra("STRJSN", "");  
				    sendBroadcast(myIntent);
					Intent taskService = new Intent(DetailActivity.this, MainService.class);
					taskService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.TaskActivity");
					taskService.putExtra("STARTQUERY", "looktask");
					taskService.putExtra("TASKID", nTaskId);
					taskService.putExtra("ADDRESS", strAddress);
					startService(taskService);
					JSONObject jsnVal = new JSONObject();
					jsnVal.put("taskid", nTaskId);
					// "export" is sent as -1 in both this handler and btnSucc; the only request
					// difference between the two buttons is the SUCC extra.
					jsnVal.put("export", -1);
					Intent intService = new Intent(DetailActivity.this, MainService.class);
					intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.TaskActivity");
					intService.putExtra("STARTQUERY", "getTaskComm");
					intService.putExtra("STRJSN", jsnVal.toString());
					intService.putExtra("SUCC", false);
					startService(intService);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
 	   		
 	   	});
 	   	btnSucc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					hideSoftInput(btnSucc, true);
					int nTaskId = jsnTask.getInt("taskid");
					String strAddress = jsnTask.getString("addr");
					Intent myIntent = new Intent();  
					myIntent.setAction("android.intent.action.SOFT_BROADCAST");  
				    myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_SELEVIEW);  
				    myIntent.putExtra("INTRES", 0);  
				    myIntent.putExtra("TABNAME", "android.intent.action.EXPORT_BROADCAST");  
				    myIntent.putExtra("BCKNAME", "android.intent.action.TASK_BROADCAST");  
				    myIntent.putExtra("STRJSN", "");  
				    sendBroadcast(myIntent);
					Intent taskService = new Intent(DetailActivity.this, MainService.class);
					taskService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.TaskActivity");
					taskService.putExtra("STARTQUERY", "looktask");
					taskService.putExtra("TASKID", nTaskId);
					taskService.putExtra("ADDRESS", strAddress);
					startService(taskService);
					JSONObject jsnVal = new JSONObject();
					jsnVal.put("taskid", nTaskId);
					jsnVal.put("export", -1);
					Intent intService = new Intent(DetailActivity.this, MainService.class);
					intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.TaskActivity");
					intService.putExtra("STARTQUERY", "getTaskComm");
					intService.putExtra("STRJSN", jsnVal.toString());
					intService.putExtra("SUCC", true);
					startService(intService);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
 	   		
 	   	});
 	   	btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftInput(btnStart, true);
				try {
					/* 提交数据 */
					Intent intService = new Intent(DetailActivity.this, MainService.class);
					intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.DetailActivity");
					intService.putExtra("STARTQUERY", "editTask");
					// Starting resends the whole cached task JSON to editTask rather than a
					// reduced payload; the outcome arrives in the CMD_EDITTASK branch.
					intService.putExtra("STRJSN", jsnTask.toString());
					startService(intService);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
 	   	});
 	   	btnPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftInput(btnPause, true);
				try {
					// A task in cmit state 3 is refused before any dialog appears. DetailReceiver
					// also disables this button in that state, so this check only matters if the
					// button is still enabled from an earlier update.
					if(3 == jsnTask.getInt("cmit")) { // 排队
						TTToast.makeText(DetailActivity.this, "亲，任务正在排队中，无法暂停此任务；如有急需，请联系官网工作人员调整！", 4500).show();
						txtTips.setVisibility(View.VISIBLE);
						txtTips.setText("亲，任务正在排队中，无法暂停此任务；如有急需，请联系官网工作人员调整！");
						return;
					}
					/* 提交数据 */
					/* Alert确定 */
					(new AlertDialog.Builder(DetailActivity.this))
					.setIcon(R.drawable.icon24) 
					.setTitle(R.string.app_name)
					.setMessage(R.string.pausetask_alert)
					.setPositiveButton(R.string.yes_alert, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								Intent intService = new Intent(DetailActivity.this, MainService.class);
								intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.DetailActivity");
								intService.putExtra("STARTQUERY", "pauseTask");
								intService.putExtra("STRJSN", jsnTask.toString());
								startService(intService);
								dialog.dismiss(); 
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					})
					.setNegativeButton(R.string.no_alert, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
 	   	});
 	   	btnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftInput(btnStop, true);
				try {
					/* 提交数据 */
					/* Alert确定 */
					(new AlertDialog.Builder(DetailActivity.this))
					.setIcon(R.drawable.icon24) 
					.setTitle(R.string.app_name)
					.setMessage(R.string.stoptask_alert)
					.setPositiveButton(R.string.yes_alert, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								Intent intService = new Intent(DetailActivity.this, MainService.class);
								intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.DetailActivity");
								intService.putExtra("STARTQUERY", "stopTask");
								intService.putExtra("STRJSN", jsnTask.toString());
								startService(intService);
								dialog.dismiss(); 
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					})
					.setNegativeButton(R.string.no_alert, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
 	   	});
 	   	/* 注册广播 */
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SOFT_BROADCAST");
		filter.addAction("android.intent.action.DETAIL_BROADCAST");
		// On Android 13 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so
		// broadcasts from other apps are not delivered to it; older versions use the plain
		// two-argument form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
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
		/* 加载 */
		Intent intService = new Intent(DetailActivity.this, MainService.class);
		intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.DetailActivity");
		intService.putExtra("STARTQUERY", "load");
		startService(intService);
		// Tips from an earlier action are cleared on each resume; they reappear only when a new
		// reply or validation message sets them.
		txtTips.setVisibility(View.GONE);
		txtTips.setText("");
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
		// Unregistering comes before super.onDestroy(), to match the registration made in
		// onCreate.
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
		// Instead of showing this activity's menu, the request is forwarded as a MSG_MAINMENU
		// broadcast. Returning false keeps the options menu from opening here.
		Intent myIntent = new Intent();  
		myIntent.setAction("android.intent.action.SOFT_BROADCAST");  
	    myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_MAINMENU);  
	    myIntent.putExtra("INTRES", 0);  
	    sendBroadcast(myIntent);
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back is always consumed. It becomes a MSG_CODEBACK broadcast, and returning true stops
		// the default handling from finishing the activity, so whatever receives the broadcast
		// decides what back does.
		if (keyCode==KeyEvent.KEYCODE_BACK)  {
		    Intent myIntent = new Intent();  
			myIntent.setAction("android.intent.action.SOFT_BROADCAST");  
		    myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_CODEBACK);  
		    myIntent.putExtra("INTRES", 0);  
		    sendBroadcast(myIntent);
			flag = true;
		}else {  
			// Any other key goes to the default Activity handling, and its result is returned
			// unchanged.
			flag = super.onKeyDown(keyCode, event);
		}  
		return flag;
	}
	
	/**
	 * Positions 0..7 cost the base price. Each position after 7 adds 1, so position 55 ("106 字")
	 * costs base + 48. The position-7 threshold must stay in line with the label layout in
	 * onCreate.
	 */
	private double getTaskPrice() {
		double dPrice = dOnePrice;
		int nFine = 0;
		if(spinMinChar.getSelectedItemPosition() <= 7)
			dPrice += nFine;
		else
			dPrice += nFine + (spinMinChar.getSelectedItemPosition() - 7);
		return dPrice;
	}
	
	/**
	 * Every caller in this class passes true, which hides the keyboard for the clicked view's
	 * window; the toggle branch is reached only with false.
	 */
	private void hideSoftInput(View vw, boolean bHide) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if(bHide) imm.hideSoftInputFromWindow(vw.getApplicationWindowToken(), 2);
		else if (imm.isActive()) imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,InputMethodManager.HIDE_NOT_ALWAYS);
	}
			
	/**
	 * Dispatches on the INTMSG extra of DETAIL_BROADCAST intents, which hold socket command codes
	 * from SockThread. INTRES carries the server result and STRJSN the payload. SOFT_BROADCAST
	 * intents are also delivered but change nothing here.
	 */
	private class DetailReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("android.intent.action.SOFT_BROADCAST")) {
				intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
			} else if(intent.getAction().equals("android.intent.action.DETAIL_BROADCAST")) {
				int nIntmsg = intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
				/* 查看用户配置 */
				switch(nIntmsg) { 
				// User settings: only result 1 is applied. It updates the base price and point
				// balance, then reprices from the current spinner position, so the price field can
				// change even when no task is loaded.
				case SockThread.CMD_GETUSERINFO:
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra("INTRES", 0);
					Log.e(TAG, nResult+","+strJsn);
					switch(nResult) { 
					case 1:
						try {
							JSONObject jsnUser = new JSONObject(strJsn);
							dOnePrice = jsnUser.getDouble("useprice"); 
							dUsePoint = jsnUser.getDouble("usepoint"); 
							edtPrice.setText(String.format("%.3f", getTaskPrice()/100));
						} catch(Exception e) {
							e.printStackTrace();
						} 
						break;
					case 0:
					default: break;
					} 
					break;
				/* 任务详细 */
				case SockThread.CMD_UPDATETASK:
					// Clearing jsnTask first means any outcome other than a fully parsed result 1
					// ends in the blanking block below. That disables append, start, pause and
					// stop, so their handlers cannot act on stale data.
					jsnTask = null;
					strJsn = intent.getStringExtra("STRJSN");
					nResult = intent.getIntExtra("INTRES", 0);
					Log.e(TAG, nResult+","+strJsn);
					switch(nResult) {
					case 1:
						try {
							jsnTask = new JSONObject(strJsn);
							edtTitle.setText(jsnTask.getString("title"));
							edtAddr.setText(jsnTask.getString("addr"));
							edtDescr.setText(jsnTask.getString("descr"));
							edtSens.setText(jsnTask.getString("sens"));
							edtMust.setText(jsnTask.getString("must"));
							// 3..9 字 are items 0..6, then 10, 12, ... from item 7
							if(10 <= jsnTask.getInt("minch"))
								spinMinChar.setSelection((jsnTask.getInt("minch") - 10)/2 + 7);
							else
								spinMinChar.setSelection(jsnTask.getInt("minch") - 3);
							edtPrice.setText(String.format("%.3f", jsnTask.getDouble("price")/100));
							edtTaskSize.setText(String.format("%d", jsnTask.getInt("max")));
							edtWaitSize.setText(String.format("%d", jsnTask.getInt("wait")));
							edtSuccSize.setText(String.format("%d", jsnTask.getInt("succ")));
							// The waiting and succeeded buttons are enabled only when their counts
							// are above zero, so opening an empty list is not possible from here.
							if(0 < jsnTask.getInt("wait")) {
								btnWait.setEnabled(true);
								btnWait.setBackgroundResource(R.drawable.btnnorm24);
							} else {
								btnWait.setEnabled(false);
								btnWait.setBackgroundResource(R.drawable.btnnormdisable24);
							}
							if(0 < jsnTask.getInt("succ")) {
								btnSucc.setEnabled(true);
								btnSucc.setBackgroundResource(R.drawable.btnnorm24);
							} else {
								btnSucc.setEnabled(false);
								btnSucc.setBackgroundResource(R.drawable.btnnormdisable24);
							}
							/* 状态 */
							switch(jsnTask.getInt("cmit")) {
							case 1: // 进行中
								btnAppend.setEnabled(true);
								btnAppend.setBackgroundResource(R.drawable.btnnorm24);
								
								btnStart.setEnabled(false);
								btnStart.setBackgroundResource(R.drawable.btnlogindisable);
								
								// A task counts as complete once succeeded plus waiting reaches
								// max. For example, max 100 with succ 60 and wait 40 gives 100 >=
								// 100, so the status shows complete and pause is disabled.
								if(jsnTask.getInt("succ") + jsnTask.getInt("wait") >= jsnTask.getInt("max")) {
									edtStatus.setText(R.string.statussucc_activity_detail);
									
									btnPause.setEnabled(false);
									btnPause.setBackgroundResource(R.drawable.btnlogindisable);
								} else {
									edtStatus.setText(R.string.statusoning_activity_detail);
									
									btnPause.setEnabled(true);
									btnPause.setBackgroundResource(R.drawable.btnlogin);
								}
								
								if(0 < jsnTask.getInt("wait")) {
									btnStop.setEnabled(false);
									btnStop.setBackgroundResource(R.drawable.btnlogindisable);
								} else {
									btnStop.setEnabled(true);
									btnStop.setBackgroundResource(R.drawable.btnlogin);
								}
								break;
							// Queued: append, start and pause are all disabled, which matches the
							// refusal in btnPause; only stop may be available.
							case 3: // 排队
								edtStatus.setText(R.string.statuswait_activity_detail);
								
								btnAppend.setEnabled(false);
								btnAppend.setBackgroundResource(R.drawable.btnnormdisable24);
								
								btnStart.setEnabled(false);
								btnStart.setBackgroundResource(R.drawable.btnlogindisable);
								
								btnPause.setEnabled(false);
								btnPause.setBackgroundResource(R.drawable.btnlogindisable);
								
								if(0 < jsnTask.getInt("wait")) {
									btnStop.setEnabled(false);
									btnStop.setBackgroundResource(R.drawable.btnlogindisable);
								} else {
									btnStop.setEnabled(true);
									btnStop.setBackgroundResource(R.drawable.btnlogin);
								}
								break;
							case 0: // 终止
								edtStatus.setText(R.string.statusstop_activity_detail);
								
								btnAppend.setEnabled(false);
								btnAppend.setBackgroundResource(R.drawable.btnnormdisable24);
								
								btnStart.setEnabled(false);
								btnStart.setBackgroundResource(R.drawable.btnlogindisable);
								
								btnPause.setEnabled(false);
								btnPause.setBackgroundResource(R.drawable.btnlogindisable);
								
								btnStop.setEnabled(false);
								btnStop.setBackgroundResource(R.drawable.btnlogindisable);
								break;
							// Paused: start is offered only while there is room left, using the
							// same succ + wait >= max test as the running case. Append stays
							// available so more capacity can be added first.
							case 2: // 暂停
								edtStatus.setText(R.string.statuspause_activity_detail);
								
								btnAppend.setEnabled(true);
								btnAppend.setBackgroundResource(R.drawable.btnnorm24);
								
								if(jsnTask.getInt("succ") + jsnTask.getInt("wait") >= jsnTask.getInt("max")) {
									btnStart.setEnabled(false);
									btnStart.setBackgroundResource(R.drawable.btnlogindisable);
								} else {
									btnStart.setEnabled(true);
									btnStart.setBackgroundResource(R.drawable.btnlogin);
								}
								
								btnPause.setEnabled(false);
								btnPause.setBackgroundResource(R.drawable.btnlogindisable);
								
								if(0 < jsnTask.getInt("wait")) {
									btnStop.setEnabled(false);
									btnStop.setBackgroundResource(R.drawable.btnlogindisable);
								} else {
									btnStop.setEnabled(true);
									btnStop.setBackgroundResource(R.drawable.btnlogin);
								}
								break;
							// Any other cmit value shows the paused status text but always enables
							// start, without the capacity test used for state 2.
							default:
								edtStatus.setText(R.string.statuspause_activity_detail);
								
								btnAppend.setEnabled(true);
								btnAppend.setBackgroundResource(R.drawable.btnnorm24);
								
								btnStart.setEnabled(true);
								btnStart.setBackgroundResource(R.drawable.btnlogin);
								
								btnPause.setEnabled(false);
								btnPause.setBackgroundResource(R.drawable.btnlogindisable);
								
								if(0 < jsnTask.getInt("wait")) {
									btnStop.setEnabled(false);
									btnStop.setBackgroundResource(R.drawable.btnlogindisable);
								} else {
									btnStop.setEnabled(true);
									btnStop.setBackgroundResource(R.drawable.btnlogin);
								}
								break;
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					// Case 1 has no break, so after a successful update control falls into this
					// case and leaves the inner switch.
					case 0:
					default: 
						break;
					} 
					// Runs after every update reply. It empties the text fields and disables the
					// four action buttons whenever no valid task was stored. The price, counts,
					// spinner and the waiting/succeeded buttons keep their earlier values.
					if(null == jsnTask) {
						edtTitle.setText("");
						edtAddr.setText("");
						edtDescr.setText("");
						edtSens.setText("");
						edtMust.setText("");
						
						btnAppend.setEnabled(false);
						btnAppend.setBackgroundResource(R.drawable.btnnormdisable24);
						
						btnStart.setEnabled(false);
						btnStart.setBackgroundResource(R.drawable.btnlogindisable);
						
						btnPause.setEnabled(false);
						btnPause.setBackgroundResource(R.drawable.btnlogindisable);
						
						btnStop.setEnabled(false);
						btnStop.setBackgroundResource(R.drawable.btnlogindisable);
					}
					break;
				/* 提交任务 */
				case SockThread.CMD_EDITTASK:
					strJsn = intent.getStringExtra("STRJSN");
					nResult = intent.getIntExtra("INTRES", 0);
					Log.e(TAG, nResult+","+strJsn);
					switch(nResult) {
					case 0:
						TTToast.makeText(DetailActivity.this, "余额不足，提交任务失败！", 4500).show();
						txtTips.setVisibility(View.VISIBLE);
						txtTips.setText("余额不足，提交任务失败！");
						break;
					case 1:
						TTToast.makeText(DetailActivity.this, "启动任务成功！", 4500).show();
						txtTips.setVisibility(View.VISIBLE);
						txtTips.setText("启动任务成功！");
						break;
					case 10:
						TTToast.makeText(DetailActivity.this, "数据异常，提交任务失败，请联系客服！", 4500).show();
						txtTips.setVisibility(View.VISIBLE);
						txtTips.setText("数据异常，提交任务失败，请联系客服！");
						break;
					// 987654321 is the code this branch reports with the timeout text, telling the
					// user to refresh and check whether the submission went through.
					case 987654321:
						TTToast.makeText(DetailActivity.this, "命令超时，请刷新进行中任务，确认是否提交成功！", 4500).show();
						txtTips.setVisibility(View.VISIBLE);
						txtTips.setText("命令超时，请刷新进行中任务，确认是否提交成功！");
						break;
					case 99:
						TTToast.makeText(DetailActivity.this, "版本过低，请先升级版本方可提交任务！", 4500).show();
						txtTips.setVisibility(View.VISIBLE);
						txtTips.setText("版本过低，请先升级版本方可提交任务！");
						break;
					// Any result not listed above, including negative ones, falls back to the
					// generic parameter-error message.
					default:
						TTToast.makeText(DetailActivity.this, "参数错误，提交任务失败！", 4500).show();
						txtTips.setVisibility(View.VISIBLE);
						txtTips.setText("参数错误，提交任务失败！");
						break;
					} 
					break;
				// Only 1 and the timeout code get their own texts here; every other result,
				// including 0, shows the parameter-error message.
				case SockThread.CMD_PAUSETASK:
					strJsn = intent.getStringExtra("STRJSN");
					nResult = intent.getIntExtra("INTRES", 0);
					Log.e(TAG, nResult+","+strJsn);
					switch(nResult) {
					case 1:
						TTToast.makeText(DetailActivity.this, "暂停任务成功！", 4500).show();
						txtTips.setVisibility(View.VISIBLE);
						txtTips.setText("暂停任务成功！");
						break;
					case 987654321:
						TTToast.makeText(DetailActivity.this, "命令超时，暂停任务失败！", 4500).show();
						txtTips.setVisibility(View.VISIBLE);
						txtTips.setText("命令超时，暂停任务失败！");
						break;
					default:
						TTToast.makeText(DetailActivity.this, "参数错误，暂停任务失败！", 4500).show();
						txtTips.setVisibility(View.VISIBLE);
						txtTips.setText("参数错误，暂停任务失败！");
						break;
					}
					break;
				case SockThread.CMD_STOPTASK:
					strJsn = intent.getStringExtra("STRJSN");
					nResult = intent.getIntExtra("INTRES", 0);
					Log.e(TAG, nResult+","+strJsn);
					switch(nResult) {
					case 1:
						TTToast.makeText(DetailActivity.this, "停止任务成功！", 4500).show();
						txtTips.setVisibility(View.VISIBLE);
						txtTips.setText("停止任务成功！");
						break;
					// Result 2 is the one stop-specific refusal, shown as unreviewed comments
					// blocking the stop; other codes follow the same layout as pause.
					case 2:
						TTToast.makeText(DetailActivity.this, "存在未审核评论，停止任务失败！", 4500).show();
						txtTips.setVisibility(View.VISIBLE);
						txtTips.setText("存在未审核评论，停止任务失败！");
						break;
					case 987654321:
						TTToast.makeText(DetailActivity.this, "命令超时，停止任务失败！", 4500).show();
						txtTips.setVisibility(View.VISIBLE);
						txtTips.setText("命令超时，停止任务失败！");
						break;
					default:
						TTToast.makeText(DetailActivity.this, "参数错误，停止任务失败！", 4500).show();
						txtTips.setVisibility(View.VISIBLE);
						txtTips.setText("参数错误，停止任务失败！");
						break;
					}
					break;
				// Other command codes sent as DETAIL_BROADCAST are ignored, so new replies need
				// their own case here to have any effect.
				default:break;
				} 
			}
		}
	}

}
