/*
 * Shows the home description and a button that asks, by broadcast, for the send view, naming
 * HOME_BROADCAST as the way back. HomeReceiver listens for SOFT_BROADCAST and HOME_BROADCAST. From
 * HOME_BROADCAST it keeps the user id out of a successful user-info reply. Every resume starts
 * MainService naming this class. Opening the menu sends MSG_MAINMENU and keeps the menu closed.
 */
package com.lorrafen.aiyuntui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import com.lorrafen.util.SyhzBroadcast;
import com.lorrafen.sock.SockThread;

public class HomeActivity extends Activity {

	private static final String TAG = "HomeActivity";
	/**
	 * Registered in onCreate and unregistered in onDestroy, so replies are handled for the
	 * activity's whole lifetime.
	 */
	private HomeReceiver receiver = new HomeReceiver();
	private LinearLayout alertLayImage = null;
	private LinearLayout alertLayCode = null;
	private ImageView alertImgCode = null;
	private ImageView imgTop = null;
	private TextView lbDescribe = null;
	private Button btnSendTask = null;
	/**
	 * Stays 0 until a user-info reply with result 1 arrives.
	 */
	private int nUserId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		
		imgTop = (ImageView)findViewById(R.id.imgtop);
		lbDescribe = (TextView)findViewById(R.id.lbdescribe);
		btnSendTask = (Button)findViewById(R.id.btnsendtask);

		String strDescribe1 = getResources().getString(R.string.describe1_activity_home);
		String strDescribe2 = getResources().getString(R.string.describe2_activity_home);
		// The two description strings are joined with an HTML line break and shown as styled text.
		lbDescribe.setText(Html.fromHtml(strDescribe1 + "<br>" + strDescribe2));
		
		btnSendTask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// TABNAME names the view to open, and BCKNAME names the broadcast action of the
				// screen to return to; STRJSN is sent empty.
				Intent myIntent = new Intent();
		    	myIntent.setAction("android.intent.action.SOFT_BROADCAST");
		    	myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_SELEVIEW);
		    	myIntent.putExtra("INTRES", 0);
		    	myIntent.putExtra("TABNAME", "android.intent.action.SEND_BROADCAST");
		    	myIntent.putExtra("BCKNAME", "android.intent.action.HOME_BROADCAST");
		    	myIntent.putExtra("STRJSN", "");
		        sendBroadcast(myIntent);

				return;
			}
		});
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SOFT_BROADCAST");
		filter.addAction("android.intent.action.HOME_BROADCAST");
		// From API 33 the receiver must declare its export state; RECEIVER_NOT_EXPORTED limits it
		// to this app's broadcasts.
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
		
    	// Only the starting class is named; unlike the export screen, no STARTQUERY is sent.
    	Intent intService = new Intent(this, MainService.class);
    	intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.HomeActivity");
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
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}
	
	/**
	 * Returning false keeps the menu closed; MSG_MAINMENU is broadcast instead.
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
    
    /**
     * Returns true when any installed package's name equals the given one, ignoring case. From
     * Android 11 the list holds only packages visible to this app, so other packages read as not
     * installed.
     */
    public boolean isAvilible(String strPackName) {

    	PackageManager packageManager = getPackageManager();  
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        for (int i = 0; i < pinfo.size(); i++) {  
            if (pinfo.get(i).packageName.equalsIgnoreCase(strPackName)) {
            	
            	return true;
            }
        }
        
        return false;
    }
	
	private class HomeReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals("android.intent.action.SOFT_BROADCAST")) { 
				
				int nIntCMD = intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
				
				switch(nIntCMD) {
				// MSG_SOCKRESULT is matched but takes no action.
				case SyhzBroadcast.MSG_SOCKRESULT:
					break;
				}
			}
			else if(intent.getAction().equals("android.intent.action.HOME_BROADCAST")) {
		
				int nIntCMD = intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
				
				switch(nIntCMD) {
				// Both user-info commands share one path. With result 1 the reply's userid is
				// stored; any other result, or JSON without an integer userid, leaves nUserId
				// unchanged.
				case SockThread.CMD_USERINFO:
				case SockThread.CMD_GETUSERINFO: {
					
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra("INTRES", 0);  
					
					if (1 == nResult) {
						
						try {
				    		JSONObject jsnUser = new JSONObject(strJsn);
				    		nUserId = jsnUser.getInt("userid");
				    		
						} 
						catch (Exception e) {
							
							e.printStackTrace();
						}
					}
					
					return;
				}
				}
			}
		}
	}
}
