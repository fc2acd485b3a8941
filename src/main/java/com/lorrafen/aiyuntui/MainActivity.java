/*
 * Hosts the app's screens inside one ActivityGroup. showTabActivity starts a child activity
 * through the local activity manager, keyed by a broadcast-action string, and puts its decor view
 * into the scroll container while it sets the header title and button art. mStrSeleTabName records
 * which screen is shown. The header left button, the back key and a rightward fling read it to
 * pick the parent screen or open the popup menu. Header right-button taps go to the current screen
 * as a broadcast on its own action. A private receiver handles app-wide messages plus login
 * results and load progress, and these decide whether the home or login screen appears.
 */
package com.lorrafen.aiyuntui;

import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrafen.data.Database;
import com.lorrafen.util.AsyncTaskFileDown;
import com.lorrafen.util.QRCode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import com.lorrafen.util.SyhzBroadcast;
import com.lorrafen.sock.SockThread;

/**
 * Implements both the touch and the gesture listener, so this one object feeds raw touches from
 * the main layout into its own GestureDetector and also receives the callbacks that detector
 * produces.
 */
public class MainActivity extends ActivityGroup implements View.OnTouchListener, GestureDetector.OnGestureListener
{
	private static final String TAG = "MainActivity";
	/**
	 * Public and static, and assigned only in onCreate, so it is null until the first onCreate of
	 * this activity has run.
	 */
	public static SharedPreferences mSpConfig = null;
	/**
	 * One Database instance created at class load; onCreate opens it and onDestroy closes it.
	 */
	public static Database mDBase = new Database();
	/**
	 * Registered at the end of onCreate and unregistered in onDestroy, so it receives broadcasts
	 * only while this activity exists.
	 */
	private MainReceiver receiver = new MainReceiver();
	
	private ScrollView mScrollView = null;
	private GestureDetector mGestureDetector = null;
	private PopupWindow mMenuWindow = null;
	private MenuAdapter mMenuAdapter = null;
	
	private LinearLayout mLayLoad = null;
	private LinearLayout mLayHead = null;
	private TextView mTxtTitle = null;
	private Button mBtnLeft = null;
	private Button mBtnRight = null;
	/**
	 * Action string of the screen now in the scroll container. It stays empty until a broadcast
	 * first causes showTabActivity to run. While it is empty the left button does nothing and the
	 * back key is consumed without effect.
	 */
	private String mStrSeleTabName = "";
	/**
	 * Taken from the BCKNAME extra whenever a screen switch is requested by broadcast.
	 */
	private String mStrBackTabName = "";
	/**
	 * Kept in a field rather than a local because the update dialog's download button reads it
	 * later, when the user taps it.
	 */
	private String strDownUrl = "";
	/**
	 * Index of the popup-menu row to highlight. showTabActivity sets it to match the screen it
	 * opens: 0 home, 1 the task screens, 2 the user screens, 3 messages, 4 settings, 5 password.
	 * showMenu applies it every time the menu is shown.
	 */
	private int nMenuSelect = 0;
	
	/**
	 * Filled from the userid field of a successful login reply and left at its old value if the
	 * reply has no such field.
	 */
	private int nUserId = 0;
	/**
	 * Set by the login result broadcast; showMenu does nothing while this is false, so neither the
	 * menu button nor a fling opens the menu before login succeeds.
	 */
	private boolean mIsLogin = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Log.d(TAG, "onCreate");
		
		// Preferences file named after the package and opened in private mode; the same object is
		// then shared through the static field.
		mSpConfig = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
		mLayLoad = (LinearLayout)findViewById(R.id.loadlayout);
		mLayHead = (LinearLayout)findViewById(R.id.headlayout);
		mScrollView = (ScrollView)findViewById(R.id.containerBody);
		
		// TIPS_CHECKLOGIN defaults to true, so on a device where it was never written the body
		// shows at once. It also shows at once when MainService is already running. Otherwise the
		// loading and header layouts stay up for 3000 ms before the body replaces them.
		boolean isFirst = mSpConfig.getBoolean("TIPS_CHECKLOGIN", true);
		if (isFirst || isServiceRunning("com.lorrafen.aiyuntui.MainService"))
		{
			mLayLoad.setVisibility(LinearLayout.GONE);
			mLayHead.setVisibility(LinearLayout.GONE);
			mScrollView.setVisibility(ScrollView.VISIBLE);
		}
		else
		{		
			// The Handler is created on the main thread here, so the delayed runnable also runs
			// there, which the view visibility changes need.
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					mLayLoad.setVisibility(LinearLayout.GONE);
					mLayHead.setVisibility(LinearLayout.GONE);
					mScrollView.setVisibility(ScrollView.VISIBLE);
				}				
			}, 3000);			
		}
		
		mTxtTitle = (TextView)findViewById(R.id.txttitle);
		mBtnLeft = (Button)findViewById(R.id.btnheadleft);
		mBtnLeft.setFocusable(true);
		mBtnLeft.requestFocus();
		// Acts as a back button that goes to each screen's parent: register and reset go to login;
		// password, send, task, user, messages and settings go to home; recharge, pay and penalty
		// go to user; list, export and detail go to task. On home it opens the menu instead. An
		// action it does not know also opens the menu. On login or before any screen it does
		// nothing.
		mBtnLeft.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Hides the keyboard first so it does not stay open over the screen that is about
				// to replace the current one.
				hideSoftInput(v, true);
				
				if (mStrSeleTabName.equals("android.intent.action.LOGIN_BROADCAST"))
				{
					
				}
				else if (mStrSeleTabName.equals("android.intent.action.HOME_BROADCAST"))
				{
					showMenu(v);
				}
				else if (mStrSeleTabName.equals("android.intent.action.REGI_BROADCAST"))
				{
					showTabActivity("android.intent.action.LOGIN_BROADCAST");
				}
				else if (mStrSeleTabName.equals("android.intent.action.RESET_BROADCAST"))
				{
					showTabActivity("android.intent.action.LOGIN_BROADCAST");
				}
				else if (mStrSeleTabName.equals("android.intent.action.PSWD_BROADCAST"))
				{
					showTabActivity("android.intent.action.HOME_BROADCAST");
				}
				else if (mStrSeleTabName.equals("android.intent.action.SEND_BROADCAST"))
				{
					showTabActivity("android.intent.action.HOME_BROADCAST");
				}
				else if (mStrSeleTabName.equals("android.intent.action.TASK_BROADCAST"))
				{
					showTabActivity("android.intent.action.HOME_BROADCAST");
				}
				else if (mStrSeleTabName.equals("android.intent.action.USER_BROADCAST"))
				{
					showTabActivity("android.intent.action.HOME_BROADCAST");
				}
				else if (mStrSeleTabName.equals("android.intent.action.RECH_BROADCAST"))
				{
					showTabActivity("android.intent.action.USER_BROADCAST");
				}
				else if (mStrSeleTabName.equals("android.intent.action.PAY_BROADCAST"))
				{
					showTabActivity("android.intent.action.USER_BROADCAST");
				}
				else if (mStrSeleTabName.equals("android.intent.action.PENA_BROADCAST"))
				{
					showTabActivity("android.intent.action.USER_BROADCAST");
				}
				else if (mStrSeleTabName.equals("android.intent.action.MESG_BROADCAST"))
				{
					showTabActivity("android.intent.action.HOME_BROADCAST");
				}
				else if (mStrSeleTabName.equals("android.intent.action.CONF_BROADCAST"))
				{
					showTabActivity("android.intent.action.HOME_BROADCAST");
				}
				else if (mStrSeleTabName.equals("android.intent.action.LIST_BROADCAST"))
				{
					showTabActivity("android.intent.action.TASK_BROADCAST");
				}
				else if (mStrSeleTabName.equals("android.intent.action.EXPORT_BROADCAST"))
				{
					showTabActivity("android.intent.action.TASK_BROADCAST");
				}
				else if (mStrSeleTabName.equals("android.intent.action.DETAIL_BROADCAST"))
				{
					showTabActivity("android.intent.action.TASK_BROADCAST");
				}
				else if (mStrSeleTabName.equals(""))
				{
					
				}
				else
				{
					showMenu(v);
				}
			}
		});
		
		mBtnRight = (Button)findViewById(R.id.btnheadright);
		// Requested after the left button's request, so this button ends up holding focus.
		mBtnRight.setFocusable(true);
		mBtnRight.requestFocus();
		// Sends a broadcast on the current screen's own action, with INTMSG set to MSG_BTNRIGHT
		// and INTRES 0, so the child activity shown in the container performs its own right-button
		// action. On login, register, reset, settings and detail nothing is sent.
		mBtnRight.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideSoftInput(v, true);
				
				if (mStrSeleTabName.equals("android.intent.action.LOGIN_BROADCAST"))
				{
					
				}
				else if (mStrSeleTabName.equals("android.intent.action.HOME_BROADCAST"))
				{
					Intent myIntent = new Intent();
					// Only the action and extras are set and no component, so any receiver
					// registered for the home action gets this message.
					myIntent.setAction("android.intent.action.HOME_BROADCAST");
					myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_BTNRIGHT);
					myIntent.putExtra("INTRES", 0);
					MainActivity.this.sendBroadcast(myIntent);
				}
				else if (mStrSeleTabName.equals("android.intent.action.REGI_BROADCAST"))
				{
					
				}
				else if (mStrSeleTabName.equals("android.intent.action.RESET_BROADCAST"))
				{
					
				}
				else if (mStrSeleTabName.equals("android.intent.action.PSWD_BROADCAST"))
				{
					Intent myIntent = new Intent();
					myIntent.setAction("android.intent.action.PSWD_BROADCAST");
					myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_BTNRIGHT);
					myIntent.putExtra("INTRES", 0);
					MainActivity.this.sendBroadcast(myIntent);
				}
				else if (mStrSeleTabName.equals("android.intent.action.SEND_BROADCAST"))
				{
					Intent myIntent = new Intent();
					myIntent.setAction("android.intent.action.SEND_BROADCAST");
					myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_BTNRIGHT);
					myIntent.putExtra("INTRES", 0);
					MainActivity.this.sendBroadcast(myIntent);
				}
				else if (mStrSeleTabName.equals("android.intent.action.TASK_BROADCAST"))
				{
					Intent myIntent = new Intent();
					myIntent.setAction("android.intent.action.TASK_BROADCAST");
					myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_BTNRIGHT);
					myIntent.putExtra("INTRES", 0);
					MainActivity.this.sendBroadcast(myIntent);
				}
				else if (mStrSeleTabName.equals("android.intent.action.USER_BROADCAST"))
				{
					Intent myIntent = new Intent();
					myIntent.setAction("android.intent.action.USER_BROADCAST");
					myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_BTNRIGHT);
					myIntent.putExtra("INTRES", 0);
					MainActivity.this.sendBroadcast(myIntent);
				}
				else if (mStrSeleTabName.equals("android.intent.action.RECH_BROADCAST"))
				{
					Intent myIntent = new Intent();
					myIntent.setAction("android.intent.action.RECH_BROADCAST");
					myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_BTNRIGHT);
					myIntent.putExtra("INTRES", 0);
					MainActivity.this.sendBroadcast(myIntent);
				}
				else if (mStrSeleTabName.equals("android.intent.action.PAY_BROADCAST"))
				{
					Intent myIntent = new Intent();
					myIntent.setAction("android.intent.action.PAY_BROADCAST");
					myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_BTNRIGHT);
					myIntent.putExtra("INTRES", 0);
					MainActivity.this.sendBroadcast(myIntent);
				}
				else if (mStrSeleTabName.equals("android.intent.action.PENA_BROADCAST"))
				{
					Intent myIntent = new Intent();
					myIntent.setAction("android.intent.action.PENA_BROADCAST");
					myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_BTNRIGHT);
					myIntent.putExtra("INTRES", 0);
					MainActivity.this.sendBroadcast(myIntent);
				}
				else if (mStrSeleTabName.equals("android.intent.action.MESG_BROADCAST"))
				{
					Intent myIntent = new Intent();
					myIntent.setAction("android.intent.action.MESG_BROADCAST");
					myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_BTNRIGHT);
					myIntent.putExtra("INTRES", 0);
					MainActivity.this.sendBroadcast(myIntent);
				}
				else if (mStrSeleTabName.equals("android.intent.action.CONF_BROADCAST"))
				{
					
				}
				else if (mStrSeleTabName.equals("android.intent.action.LIST_BROADCAST"))
				{
					Intent myIntent = new Intent();
					myIntent.setAction("android.intent.action.LIST_BROADCAST");
					myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_BTNRIGHT);
					myIntent.putExtra("INTRES", 0);
					MainActivity.this.sendBroadcast(myIntent);
				}
				else if (mStrSeleTabName.equals("android.intent.action.EXPORT_BROADCAST"))
				{
					Intent myIntent = new Intent();
					myIntent.setAction("android.intent.action.EXPORT_BROADCAST");
					myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_BTNRIGHT);
					myIntent.putExtra("INTRES", 0);
					MainActivity.this.sendBroadcast(myIntent);
				}
			}
		});
		
		// Long press is enabled so onLongPress can be reported. The main layout is made
		// long-clickable and routes its touches to onTouch, so gestures on it reach this detector.
		mGestureDetector = new GestureDetector(this);
		mGestureDetector.setIsLongpressEnabled(true);
		LinearLayout layOut = (LinearLayout)this.findViewById(R.id.mainlayout);	
		layOut.setLongClickable(true);
		layOut.setOnTouchListener(this);
		
		try
		{
			//数据库保存登录密码，只放在本应用的目录里
			mDBase.openDbase(this.getFilesDir().getAbsolutePath().replace("files", ""));				
		}
		catch (Exception e)
		{
			// An open failure is only printed; the activity goes on starting with the database not
			// open.
			e.printStackTrace();
		}
		
		// SOFT carries general app messages such as menu, screen switch, back, update and install.
		// LOGIN carries the login reply and load progress.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SOFT_BROADCAST");
		filter.addAction("android.intent.action.LOGIN_BROADCAST");
		// RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps away from
		// this runtime receiver.
		if (Build.VERSION.SDK_INT >= 33) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			//旧系统上只收持有本应用签名权限的广播
			this.registerReceiver(receiver, filter, getPackageName() + ".permission.SOFT_BROADCAST", null);
		}
		
		// Reads the device auto-rotate setting, defaulting to 0. When it is on (1), it is switched
		// off in system settings, which affects the whole device and not only this activity.
		int sysRotation = Settings.System.getInt(MainActivity.this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		if (1 == sysRotation)
	    {
	        Settings.System.putInt(MainActivity.this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
	    }	    
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult");
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		Log.d(TAG, "onStart");
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		Log.d(TAG, "onResume");
		
		// Runs on every resume, not just the first, so MainService is started, or sent a new start
		// command if already running, each time the activity comes back to the front. The extras
		// name this class and ask for a load.
		Intent intService = new Intent(MainActivity.this, MainService.class);
		intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.MainActivity");
		intService.putExtra("STARTQUERY", "load");
		MainActivity.this.startService(intService);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		Log.d(TAG, "onStop");
	}

	@Override
	protected void onDestroy() 
	{
		// Unregisters before super.onDestroy to match the registration in onCreate. After this the
		// static database is closed as well.
		this.unregisterReceiver(receiver);
		
		mDBase.closeDbase();
		
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			int orientation = newConfig.orientation;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		Log.d(TAG, "Fling onTouch");
		// Feeds touches from the main layout into the same detector that dispatchTouchEvent uses,
		// so a fling on the layout ends in onFling.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		Log.d(TAG, "Fling onDown");
		return false;
	}

	/**
	 * Only horizontal travel over 120 px with any nonzero horizontal speed counts as a fling. For
	 * example, down at x=50 and up at x=200 gives 150 px to the right, which opens the menu. Down
	 * at x=200 and up at x=50 is a leftward fling and does nothing. Travel of 120 px or less
	 * returns false at once.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		boolean bRc = false, bflingLeft = false;
		Log.d(TAG, "Fling onFling");
		
		if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 0)
		{
			bflingLeft = true;
		}
		else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 0)
		{
			bflingLeft = false;
		}
		else {
			return bRc;
		}
		
		// A rightward fling opens the menu on every screen except task, list and export. It
		// returns true, which consumes the event, even when showMenu does nothing because the user
		// is not logged in.
		if (!bflingLeft && !mStrSeleTabName.equals("android.intent.action.TASK_BROADCAST") 
			&& !mStrSeleTabName.equals("android.intent.action.LIST_BROADCAST")
			&& !mStrSeleTabName.equals("android.intent.action.EXPORT_BROADCAST"))
		{
			bRc = true;
			showMenu(mBtnLeft);
		}
		
		return bRc;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		Log.d(TAG, "Fling onLongPress");
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		Log.d(TAG, "Fling onScroll");
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		Log.d(TAG, "Fling onShowPress");
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		Log.d(TAG, "Fling onSingleTapUp");
		return false;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		Log.d(TAG, "Fling dispatchTouchEvent");

		// Of this class's gesture callbacks only onFling can return true. So only a handled
		// rightward fling keeps the event away from the child views; every other event is passed
		// on normally.
		return mGestureDetector.onTouchEvent(ev) ? true : super.dispatchTouchEvent(ev);
	}
	
	/**
	 * The back key follows the left button's parent mapping. It also runs when the receiver gets
	 * MSG_CODEBACK. Login and home pass the key to the framework's default back handling. An empty
	 * screen name consumes the key without effect. An action it does not know goes to home,
	 * whereas the left button would open the menu.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRc = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) //处理手机上的返回键
		{
			if (mStrSeleTabName.equals(""))
			{
				bRc = true;
			}
			else if (mStrSeleTabName.equals("android.intent.action.LOGIN_BROADCAST"))
			{
				bRc = super.onKeyDown(keyCode, event);
			}
			else if (mStrSeleTabName.equals("android.intent.action.HOME_BROADCAST"))
			{
				bRc = super.onKeyDown(keyCode, event);
			}
			else if (mStrSeleTabName.equals("android.intent.action.REGI_BROADCAST"))
			{
				showTabActivity("android.intent.action.LOGIN_BROADCAST");
				bRc = true;
			}
			else if (mStrSeleTabName.equals("android.intent.action.RESET_BROADCAST"))
			{
				showTabActivity("android.intent.action.LOGIN_BROADCAST");
				bRc = true;
			}
			else if (mStrSeleTabName.equals("android.intent.action.PSWD_BROADCAST"))
			{
				showTabActivity("android.intent.action.HOME_BROADCAST");
				bRc = true;
			}
			else if (mStrSeleTabName.equals("android.intent.action.SEND_BROADCAST"))
			{
				showTabActivity("android.intent.action.HOME_BROADCAST");
				bRc = true;
			}
			else if (mStrSeleTabName.equals("android.intent.action.TASK_BROADCAST"))
			{
				showTabActivity("android.intent.action.HOME_BROADCAST");
				bRc = true;
			}
			else if (mStrSeleTabName.equals("android.intent.action.USER_BROADCAST"))
			{
				showTabActivity("android.intent.action.HOME_BROADCAST");
				bRc = true;
			}
			else if (mStrSeleTabName.equals("android.intent.action.RECH_BROADCAST"))
			{
				showTabActivity("android.intent.action.USER_BROADCAST");
				bRc = true;
			}
			else if (mStrSeleTabName.equals("android.intent.action.PAY_BROADCAST"))
			{
				showTabActivity("android.intent.action.USER_BROADCAST");
				bRc = true;
			}
			else if (mStrSeleTabName.equals("android.intent.action.PENA_BROADCAST"))
			{
				showTabActivity("android.intent.action.USER_BROADCAST");
				bRc = true;
			}
			else if (mStrSeleTabName.equals("android.intent.action.MESG_BROADCAST"))
			{
				showTabActivity("android.intent.action.HOME_BROADCAST");
				bRc = true;
			}
			else if (mStrSeleTabName.equals("android.intent.action.CONF_BROADCAST"))
			{
				showTabActivity("android.intent.action.HOME_BROADCAST");
				bRc = true;
			}
			else if (mStrSeleTabName.equals("android.intent.action.LIST_BROADCAST"))
			{
				showTabActivity("android.intent.action.TASK_BROADCAST");
				bRc = true;
			}
			else if (mStrSeleTabName.equals("android.intent.action.EXPORT_BROADCAST"))
			{
				showTabActivity("android.intent.action.TASK_BROADCAST");
				bRc = true;
			}
			else if (mStrSeleTabName.equals("android.intent.action.DETAIL_BROADCAST"))
			{
				showTabActivity("android.intent.action.TASK_BROADCAST");
				bRc = true;
			}
			else {
				showTabActivity("android.intent.action.HOME_BROADCAST");
				bRc = true;
			}
		}
		else
		{
			bRc = super.onKeyDown(keyCode, event);
		}
		
		return bRc;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The menu resource is inflated so the menu key produces an open request; onMenuOpened
		// then shows the custom popup instead.
		getMenuInflater().inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu);
		
		return true;
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		// Returns false so the system options menu stays hidden and only the popup appears.
		showMenu(mBtnLeft);
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		item.getItemId();
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Log.e(TAG, "onNewIntent");
		
		// Stores the new intent so later getIntent calls return it rather than the one that first
		// started the activity.
		setIntent(intent);
	}
	
	private class MainReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("android.intent.action.SOFT_BROADCAST"))
			{
				// MSG_DEFAULT is the fallback when INTMSG is missing, and it lands in the default
				// branch with no effect.
				int nStateMsg = intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
				switch (nStateMsg)
				{
				case SyhzBroadcast.MSG_MAINMENU: //请求菜单应答
					showMenu(mBtnLeft);
					break;
					
				case SyhzBroadcast.MSG_SELEVIEW:
					// The back name is stored before switching. A TABNAME that matches no screen
					// changes no view but is still recorded as the current screen by
					// showTabActivity.
					mStrBackTabName = intent.getStringExtra("BCKNAME");
					showTabActivity(intent.getStringExtra("TABNAME"));
					break;
					
				case SyhzBroadcast.MSG_CODEBACK:	//按了后退键
					// Builds an ACTION_DOWN back event stamped with the current uptime and runs it
					// through onKeyDown, so a back request sent by broadcast takes the same route
					// as the hardware key.
					long mLongOn = SystemClock.uptimeMillis();
					onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(mLongOn, mLongOn, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));						
					break;
					
				case SyhzBroadcast.MSG_UPDATEVER:
					// In this message STRJSN holds the download address itself. An empty string
					// shows no dialog.
					strDownUrl = intent.getStringExtra("STRJSN");
					if (strDownUrl.length() > 0)
					{
						new AlertDialog.Builder(MainActivity.this).setTitle("版本更新")  
							.setIcon(R.drawable.icon32)  
							.setMessage("TT发布新版本了，小伙伴，快快下载体验吧！")    
							.setPositiveButton("下载", new DialogInterface.OnClickListener() 
							{   
								@Override  
								public void onClick(DialogInterface dialog, int which) 
								{
									try
									{
										// An address ending in ".apk" is downloaded by
										// AsyncTaskFileDown to Aiyuntui.apk under the app's base
										// files path. Any other address is handed to whatever app
										// views that URI. Errors are printed, and the dialog is
										// dismissed in both cases.
										if (strDownUrl.endsWith(".apk"))
										{
											Log.e(TAG, strDownUrl);
											String strPath = QRCode.getBaseFilesPath(MainActivity.this) + "/Aiyuntui.apk";
											File file = new File(strPath);
											new AsyncTaskFileDown(MainActivity.this, strDownUrl, strPath).execute(file);										
										}
										else 
										{
											Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(strDownUrl));
											MainActivity.this.startActivity(it);
										}										
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
									
									dialog.dismiss();
								}
							})
							.setNegativeButton("晚点再说", null).show();
					}
					break;
				
				// Opens the file named by PATH with the package-archive MIME type so the system
				// installer can handle it. NEW_TASK is added to the flags. Any exception, such as
				// no activity handling that type, is printed and ignored.
				case SyhzBroadcast.MSG_INSTALLAPK:
					try
					{
						Intent it = new Intent();
						it.setAction(Intent.ACTION_VIEW);
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						File file = new File(intent.getStringExtra("PATH"));
						String type = "application/vnd.android.package-archive"; 
						it.setDataAndType(Uri.fromFile(file), type);
						MainActivity.this.startActivity(it);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
					
				case SyhzBroadcast.MSG_NOTIFICATION:
					if (mIsLogin)
					{
						int nType = intent.getIntExtra("INTRES", 0);
						switch (nType)
						{
						default:
							break;
						}
					}
					break;
					
				default:
					break;
				}
			}
			else if (intent.getAction().equals("android.intent.action.LOGIN_BROADCAST"))
			{
				int nStateMsg = intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
				switch (nStateMsg)
				{
				// INTRES 1 means the login succeeded. The reply's userid is read only when
				// present, and mIsLogin becomes true. Any other result clears mIsLogin and shows
				// the login screen. If the JSON cannot be parsed, the exception skips the
				// assignment and mIsLogin keeps its old value.
				case SockThread.CMD_USERLOGIN:
					try
					{
						String strJsn = intent.getStringExtra("STRJSN");
						int nResult = intent.getIntExtra("INTRES", 0);
						if (1 == nResult)
						{
							JSONObject jsnVal = new JSONObject(strJsn);
							if (jsnVal.has("userid"))
							{
								nUserId = jsnVal.getInt("userid");
							}
							
							mIsLogin = true;
						}
						else
						{
							mIsLogin = false;
							showTabActivity("android.intent.action.LOGIN_BROADCAST");							
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
					
				// Only a progress of exactly 100 acts, and only before any screen is shown or
				// while on the login screen; then home is shown. Both branches of the TASK_SELEID
				// check open home. A progress of 100 while on the task screen, for example, is
				// ignored.
				case SyhzBroadcast.MSG_LOADPROGRESS:
					int nResult = intent.getIntExtra("INTRES", 0);
					if (100 == nResult && (mStrSeleTabName.length() <= 0
						|| mStrSeleTabName.equals("android.intent.action.LOGIN_BROADCAST")))
					{
						if (mSpConfig.getInt("TASK_SELEID", 0) > 0)
						{
							int nType = mSpConfig.getInt("TASK_SELETP", 0);
							showTabActivity("android.intent.action.HOME_BROADCAST");
						}
						else
						{
							showTabActivity("android.intent.action.HOME_BROADCAST");
						}
					}
					break;
					
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * When bHide is true it hides the keyboard for the view's window with HIDE_NOT_ALWAYS. When it
	 * is false it toggles the keyboard, but only if the input method manager reports it is active.
	 * Every caller in this class passes true.
	 */
	private void hideSoftInput(View vw, boolean bHide)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (bHide)
		{
			imm.hideSoftInputFromWindow(vw.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		else if(imm.isActive())
		{
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Asking for the screen already shown does nothing, so a repeat request does not restart its
	 * child activity. Each branch sets the menu highlight index, the header visibility (hidden
	 * only for login), the button art and text and the title. It then starts the child under the
	 * action string as its id. With SINGLE_TOP alongside CLEAR_TOP, the local activity manager
	 * gives a running child with that id the new intent instead of recreating it.
	 */
	private void showTabActivity(String strTabName)
	{
		if (!mStrSeleTabName.equals(strTabName))
		{
			if (strTabName.equals("android.intent.action.LOGIN_BROADCAST"))
			{
				nMenuSelect = 0;
				mLayHead.setVisibility(LinearLayout.GONE);
				
				Intent myIntent = new Intent(this, LoginActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// A ScrollView takes a single direct child, so the old screen's view must be
				// removed before the new decor view is added.
				mScrollView.removeAllViews();
				mScrollView.addView(getLocalActivityManager().startActivity(strTabName, myIntent).getDecorView());
			}
			else if (strTabName.equals("android.intent.action.HOME_BROADCAST"))
			{
				nMenuSelect = 0;
				mLayHead.setVisibility(LinearLayout.VISIBLE);
				// Only home shows the menu icon on the left; every other screen gets the back
				// icon, which matches how the left button behaves on each.
				mBtnLeft.setBackgroundResource(R.drawable.headleftmenu);
				mBtnRight.setBackgroundResource(R.drawable.headrightnorm);
				mBtnRight.setText("");
				mTxtTitle.setText(R.string.title_activity_home);
				
				Intent myIntent = new Intent(this, HomeActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mScrollView.removeAllViews();
				mScrollView.addView(getLocalActivityManager().startActivity(strTabName, myIntent).getDecorView());
			}
			else if (strTabName.equals("android.intent.action.REGI_BROADCAST"))
			{
				nMenuSelect = 0;
				mLayHead.setVisibility(LinearLayout.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightnorm);
				mBtnRight.setText(R.string.rightregi_activity_main);
				mTxtTitle.setText(R.string.title_activity_regi);
				
				Intent myIntent = new Intent(this, RegiActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mScrollView.removeAllViews();
				mScrollView.addView(getLocalActivityManager().startActivity(strTabName, myIntent).getDecorView());
			}
			else if (strTabName.equals("android.intent.action.RESET_BROADCAST"))
			{
				nMenuSelect = 0;
				mLayHead.setVisibility(LinearLayout.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightnorm);
				mBtnRight.setText(R.string.rightreset_activity_main);
				mTxtTitle.setText(R.string.title_activity_reset);
				
				Intent myIntent = new Intent(this, ResetActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mScrollView.removeAllViews();
				mScrollView.addView(getLocalActivityManager().startActivity(strTabName, myIntent).getDecorView());
			}
			else if (strTabName.equals("android.intent.action.SEND_BROADCAST"))
			{
				nMenuSelect = 0;
				mLayHead.setVisibility(LinearLayout.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightdown);
				mBtnRight.setText(R.string.rightsend_activity_main);
				mTxtTitle.setText(R.string.title_activity_send);
				
				Intent myIntent = new Intent(this, SendActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mScrollView.removeAllViews();
				mScrollView.addView(getLocalActivityManager().startActivity(strTabName, myIntent).getDecorView());
			}
			else if (strTabName.equals("android.intent.action.TASK_BROADCAST"))
			{
				nMenuSelect = 1;
				mLayHead.setVisibility(LinearLayout.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightdown);
				mBtnRight.setText(R.string.righttask_activity_main);
				mTxtTitle.setText(R.string.title_activity_task);
				
				Intent myIntent = new Intent(this, TaskActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mScrollView.removeAllViews();
				mScrollView.addView(getLocalActivityManager().startActivity(strTabName, myIntent).getDecorView());
			}
			else if (strTabName.equals("android.intent.action.USER_BROADCAST"))
			{
				nMenuSelect = 2;
				mLayHead.setVisibility(LinearLayout.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightdown);
				mBtnRight.setText(R.string.rightuser_activity_main);
				mTxtTitle.setText(R.string.title_activity_user);
				
				Intent myIntent = new Intent(this, UserActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mScrollView.removeAllViews();
				mScrollView.addView(getLocalActivityManager().startActivity(strTabName, myIntent).getDecorView());
			}
			else if (strTabName.equals("android.intent.action.RECH_BROADCAST"))
			{
				nMenuSelect = 2;
				mLayHead.setVisibility(LinearLayout.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightdown);
				mBtnRight.setText(R.string.rightrecharge_activity_main);
				mTxtTitle.setText(R.string.title_activity_recharge);
				
				Intent myIntent = new Intent(this, RechargeActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mScrollView.removeAllViews();
				mScrollView.addView(getLocalActivityManager().startActivity(strTabName, myIntent).getDecorView());
			}
			else if (strTabName.equals("android.intent.action.PAY_BROADCAST"))
			{
				nMenuSelect = 2;
				mLayHead.setVisibility(LinearLayout.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightdown);
				mBtnRight.setText(R.string.righttaskpay_activity_main);
				mTxtTitle.setText(R.string.title_activity_taskpay);
				
				Intent myIntent = new Intent(this, TaskpayActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mScrollView.removeAllViews();
				mScrollView.addView(getLocalActivityManager().startActivity(strTabName, myIntent).getDecorView());
			}
			else if (strTabName.equals("android.intent.action.PENA_BROADCAST"))
			{
				nMenuSelect = 2;
				mLayHead.setVisibility(LinearLayout.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightdown);
				mBtnRight.setText(R.string.rightpenalty_activity_main);
				mTxtTitle.setText(R.string.title_activity_penalty);
				
				Intent myIntent = new Intent(this, PenaltyActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mScrollView.removeAllViews();
				mScrollView.addView(getLocalActivityManager().startActivity(strTabName, myIntent).getDecorView());
			}
			else if (strTabName.equals("android.intent.action.MESG_BROADCAST"))
			{
				nMenuSelect = 3;
				mLayHead.setVisibility(LinearLayout.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightdown);
				mBtnRight.setText(R.string.rightmesg_activity_main);
				mTxtTitle.setText(R.string.title_activity_mesg);
				
				Intent myIntent = new Intent(this, MesgActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mScrollView.removeAllViews();
				mScrollView.addView(getLocalActivityManager().startActivity(strTabName, myIntent).getDecorView());
			}
			else if (strTabName.equals("android.intent.action.CONF_BROADCAST"))
			{
				nMenuSelect = 4;
				mLayHead.setVisibility(LinearLayout.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightnorm);
				mBtnRight.setText(R.string.rightconf_activity_main);
				mTxtTitle.setText(R.string.title_activity_conf);
				
				Intent myIntent = new Intent(this, ConfActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mScrollView.removeAllViews();
				mScrollView.addView(getLocalActivityManager().startActivity(strTabName, myIntent).getDecorView());
			}
			else if (strTabName.equals("android.intent.action.PSWD_BROADCAST"))
			{
				nMenuSelect = 5;
				mLayHead.setVisibility(LinearLayout.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightdown);
				mBtnRight.setText(R.string.rightpswd_activity_main);
				mTxtTitle.setText(R.string.title_activity_pswd);
				
				Intent myIntent = new Intent(this, PswdActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mScrollView.removeAllViews();
				mScrollView.addView(getLocalActivityManager().startActivity(strTabName, myIntent).getDecorView());
			}
			else if (strTabName.equals("android.intent.action.LIST_BROADCAST"))
			{
				nMenuSelect = 1;
				mLayHead.setVisibility(LinearLayout.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightdown);
				mBtnRight.setText(R.string.rightlist_activity_main);
				mTxtTitle.setText(R.string.title_activity_list);
				
				Intent myIntent = new Intent(this, ListActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mScrollView.removeAllViews();
				mScrollView.addView(getLocalActivityManager().startActivity(strTabName, myIntent).getDecorView());
			}
			else if (strTabName.equals("android.intent.action.EXPORT_BROADCAST"))
			{
				nMenuSelect = 1;
				mLayHead.setVisibility(LinearLayout.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightdown);
				mBtnRight.setText(R.string.rightexport_activity_main);
				mTxtTitle.setText(R.string.title_activity_export);
				
				Intent myIntent = new Intent(this, ExportActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mScrollView.removeAllViews();
				mScrollView.addView(getLocalActivityManager().startActivity(strTabName, myIntent).getDecorView());
			}
			else if (strTabName.equals("android.intent.action.DETAIL_BROADCAST"))
			{
				nMenuSelect = 1;
				mLayHead.setVisibility(LinearLayout.VISIBLE);
				mBtnLeft.setBackgroundResource(R.drawable.headleftback);
				mBtnRight.setBackgroundResource(R.drawable.headrightnorm);
				mBtnRight.setText(R.string.rightdetail_activity_main);
				mTxtTitle.setText(R.string.title_activity_detail);
				
				Intent myIntent = new Intent(this, DetailActivity.class);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mScrollView.removeAllViews();
				mScrollView.addView(getLocalActivityManager().startActivity(strTabName, myIntent).getDecorView());
			}
			
			// Recorded last and outside the branches. So a name matching none of them is still
			// stored even though the container and header were left unchanged.
			mStrSeleTabName = strTabName;
		}
	}
		
	/**
	 * Scans the running services reported by ActivityManager and matches on the full class name,
	 * stopping at the first match; it returns false if none match.
	 */
	private boolean isServiceRunning(String strClassName)
	{
		boolean bRc = false;
		ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo runningInfo : serviceList)
		{
			if (runningInfo.service.getClassName().equals(strClassName))
			{
				bRc = true;
				break;
			}
		}
		
		return bRc;
	}
	
	/**
	 * Does nothing unless logged in. The first call builds the popup and its adapter, fills the
	 * seven rows and shows it under v. Every later call toggles it: it closes an open menu, or
	 * re-applies the highlight and shows it again. So a second fling or menu-button tap closes the
	 * menu.
	 */
	private void showMenu(View v)
	{
		if (mIsLogin)
		{
			if (null == mMenuWindow)
			{
				final View menuView = getLayoutInflater().inflate(R.layout.menu_main, null, false);
				// The 100 by 224 size given at construction is replaced at once by wrap-content in
				// both directions. Passing true makes the popup focusable, so it takes key input,
				// and outside touches close it.
				mMenuWindow = new PopupWindow(menuView, 100, 224, true);
				mMenuWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
				mMenuWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				mMenuWindow.setAnimationStyle(R.style.AnimationFade);
				mMenuWindow.update();

				mMenuWindow.setOutsideTouchable(true);
				mMenuWindow.setTouchable(true);
				mMenuWindow.setFocusable(true);
				// A touch on the menu view itself, outside any row that handles it, closes the
				// popup.
				menuView.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						boolean bRc = false;
						if (null != mMenuWindow && mMenuWindow.isShowing())
						{
							mMenuWindow.dismiss();
							bRc = true;
						}

						return bRc;
					}
				});

				menuView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if (null != mMenuWindow && mMenuWindow.isShowing())
						{
							mMenuWindow.dismiss();
						}
					}
				});

				// The adapter inflates its rows with the context of the popup's content view.
				mMenuAdapter = new MenuAdapter(mMenuWindow.getContentView().getContext());
				ListView listView = (ListView)menuView.findViewById(R.id.menulistview);
				listView.setAdapter(mMenuAdapter);
				listView.setItemsCanFocus(false);
				listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						if (null != mMenuWindow && mMenuWindow.isShowing())
						{
							mMenuWindow.dismiss();
						}

						// The highlight moves to the tapped row before the switch. Rows 0 to 5
						// open home, task, user, messages, settings and password. Any other
						// position, which in practice is the seventh row (the exit row, position
						// 6), stops MainService and finishes this activity.
						mMenuAdapter.setSelect(position);
						switch (position)
						{
						case 0:
							showTabActivity("android.intent.action.HOME_BROADCAST");
							break;

						case 1:
							showTabActivity("android.intent.action.TASK_BROADCAST");
							break;

						case 2:
							showTabActivity("android.intent.action.USER_BROADCAST");
							break;

						case 3:
							showTabActivity("android.intent.action.MESG_BROADCAST");
							break;

						case 4:
							showTabActivity("android.intent.action.CONF_BROADCAST");				
							break;

						case 5:
							showTabActivity("android.intent.action.PSWD_BROADCAST");
							break;

						default:
							Intent intService = new Intent(MainActivity.this, MainService.class);
							MainActivity.this.stopService(intService);
							MainActivity.this.finish();
							break;
						}
					}
				});

				// The order of these addItem calls sets the row positions, so it must stay in step
				// with the switch in the item-click listener.
				mMenuAdapter.addItem(R.drawable.menuhome, getResources().getString(R.string.menuhome_activity_main));
				mMenuAdapter.addItem(R.drawable.menutask, getResources().getString(R.string.menutask_activity_main));
				mMenuAdapter.addItem(R.drawable.menuuser, getResources().getString(R.string.menuuser_activity_main));
				mMenuAdapter.addItem(R.drawable.menumesg, getResources().getString(R.string.menumesg_activity_main));
				mMenuAdapter.addItem(R.drawable.menuconf, getResources().getString(R.string.menuconf_activity_main));
				mMenuAdapter.addItem(R.drawable.menupswd, getResources().getString(R.string.menupswd_activity_main));
				mMenuAdapter.addItem(R.drawable.menuexit, getResources().getString(R.string.menuexit_activity_main));
				// The highlight is applied before the first show so the row for the current screen
				// is already marked.
				mMenuAdapter.setSelect(nMenuSelect);
				mMenuWindow.showAsDropDown(v, 0, 0);
			}
			else
			{
				if (mMenuWindow.isShowing())
				{
					mMenuWindow.dismiss();
				}
				else
				{
					mMenuAdapter.setSelect(nMenuSelect);
					mMenuWindow.showAsDropDown(v, 0, 0);
				}
			}
		}
	}
	
	/**
	 * Holds the menu rows as maps with an itemicon resource id and an itemname string, and draws
	 * the row at nSelePosition with the menuhead background and all other rows with menuback.
	 */
	private class MenuAdapter extends BaseAdapter
	{
		/**
		 * Row to draw highlighted; it is not checked against the row count, so a value outside 0
		 * to 6 simply highlights no row.
		 */
		private int nSelePosition = 0;
		private LayoutInflater mInflater = null;
		private List<Map<String, Object>> mListData = new ArrayList<Map<String, Object>>();
		
		public void addItem(int nIcon, String strName)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("itemicon", nIcon);
			map.put("itemname", strName);
			mListData.add(map);
		}
		
		public void setSelect(int nSelePosition)
		{
			this.nSelePosition = nSelePosition;
		}
		
		public MenuAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount()
		{
			return mListData.size();
		}
		
		public Object getItem(int position)
		{
			return mListData.get(position);
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vw = null;
			// Returns no view for a negative position or an empty list; otherwise it fills the
			// row.
			if (position >= 0 && mListData.size() > 0)
			{
				MenuListTag listTag = null;
				// A fresh row is inflated once and its child views are cached in a MenuListTag.
				// Recycled rows reuse the cached views instead of looking them up again.
				if (null == convertView)
				{
					listTag = new MenuListTag();
					convertView = mInflater.inflate(R.layout.list_menu, null);
					
					listTag.menulay = (LinearLayout)convertView.findViewById(R.id.menulay);
					listTag.itemicon = (ImageView)convertView.findViewById(R.id.itemicon);
					listTag.itemname = (TextView)convertView.findViewById(R.id.itemname);
					convertView.setTag(listTag);
				}
				else
				{
					listTag = (MenuListTag)convertView.getTag();
				}
	
				int nIconId = (Integer)mListData.get(position).get("itemicon");
				// The background is set on every bind, not only on inflate, because a recycled row
				// may have been the highlighted one before.
				listTag.menulay.setBackgroundResource((nSelePosition == position) ? R.drawable.menuhead : R.drawable.menuback);
				listTag.itemicon.setBackgroundResource(nIconId);
				listTag.itemname.setText(mListData.get(position).get("itemname").toString());
				vw = convertView;
			}
			
			return vw;
		}
		
		/**
		 * Caches a row's three child views so getView can bind a recycled row without calling
		 * findViewById.
		 */
		private final class MenuListTag
		{
			public LinearLayout menulay;
			public ImageView itemicon;
			public TextView itemname;
		}
	}
}
