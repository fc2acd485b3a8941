/*
 * Settings screen. Its checkboxes and day-range spinner write straight into the shared
 * MainActivity.mSpConfig, committing each change at once. Its two URL fields convert Sina Weibo
 * links between the weibo.com and m.weibo.cn forms through Id2MidUtil, or copy them to the
 * clipboard. onCreate attaches the listeners, then loads the saved values and registers
 * ConfReceiver. onResume reloads the checkboxes and starts MainService tagged with this class, and
 * onDestroy unregisters the receiver. Opening the menu and pressing Back are not handled here but
 * are sent out as SOFT_BROADCAST messages.
 */
package com.lorrafen.aiyuntui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorrafen.util.Id2MidUtil;
import com.lorrafen.util.TTToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.lorrafen.util.SyhzBroadcast;

public class ConfActivity extends Activity
{
	private final static String TAG = "ConfActivity";
	protected ContextWrapper context;
	private ConfReceiver receiver = new ConfReceiver();
	private CheckBox checkMedia = null;
	private CheckBox checkVibrate = null;
	private CheckBox checkStatus = null;
	private CheckBox checkAuto = null;
	private CheckBox checkLogin = null;
	/**
	 * Holds seven labels for 1 to 7 days. The spinner position, not the day count, is what gets
	 * stored: "最近3天" is position 2.
	 */
	private List<String> lsLastDate = new ArrayList<String>();
	private ArrayAdapter<String> adaLastDate = null;
	private Spinner spinLastDate = null;
	private EditText edtComputer = null;
	private EditText edtMobile = null;
	private Button btnComputer = null;
	private Button btnMobile = null;
	private Button btnToMobile = null;
	private Button btnToComputer = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conf);

		/*
		 * 获取组件
		 */
		checkMedia = (CheckBox)findViewById(R.id.checkmedia);
		checkVibrate = (CheckBox)findViewById(R.id.checkvibrate);
		checkStatus = (CheckBox)findViewById(R.id.checkstatus);
		checkAuto = (CheckBox)findViewById(R.id.checkauto);
		checkLogin = (CheckBox)findViewById(R.id.checklogin);
		spinLastDate = (Spinner)findViewById(R.id.lastdate);
		edtComputer = (EditText)findViewById(R.id.edtcomputer);
		edtMobile = (EditText)findViewById(R.id.edtmobile);
		btnComputer = (Button)findViewById(R.id.btncomputer);
		btnMobile = (Button)findViewById(R.id.btnmobile);
		btnToMobile = (Button)findViewById(R.id.btntomobile);
		btnToComputer = (Button)findViewById(R.id.btntocomputer);

		/*
		 * 最近天数
		 */
		lsLastDate.add("最近"+"1"+"天");
		lsLastDate.add("最近"+"2"+"天");
		lsLastDate.add("最近"+"3"+"天");
		lsLastDate.add("最近"+"4"+"天");
		lsLastDate.add("最近"+"5"+"天");
		lsLastDate.add("最近"+"6"+"天");
		lsLastDate.add("最近"+"7"+"天");
		adaLastDate = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, lsLastDate);
		adaLastDate.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinLastDate.setAdapter(adaLastDate);
		spinLastDate.setSelection(0);
		spinLastDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Log.e(TAG, "Select:"+position);
				// TIPS_LASTDATE receives the position, 0 to 6, which the spinner restores from the
				// same key.
				SharedPreferences.Editor editor = MainActivity.mSpConfig.edit();
				editor.putInt("TIPS_LASTDATE", position);
				editor.commit();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		/*
		 * 改变播放媒体
		 */
		checkMedia.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SharedPreferences.Editor editor = MainActivity.mSpConfig.edit();
				editor.putBoolean("TIPS_CHECKMEDIA", isChecked);
				editor.commit();
			}
		});
		
		/*
		 * 震动
		 */
		checkVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SharedPreferences.Editor editor = MainActivity.mSpConfig.edit();
				editor.putBoolean("TIPS_CHECKVIBRATE", isChecked);
				editor.commit();
			}
		});
		
		checkStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SharedPreferences.Editor editor = MainActivity.mSpConfig.edit();
				editor.putBoolean("TIPS_CHECKSTATUS", isChecked);
				editor.commit();
			}
		});
		
		/*
		 * 自动登录
		 */
		checkAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SharedPreferences.Editor editor = MainActivity.mSpConfig.edit();
				editor.putBoolean("TIPS_CHECKAUTO", isChecked);
				editor.commit();
			}
		});
		
		checkLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				SharedPreferences.Editor editor = MainActivity.mSpConfig.edit();
				editor.putBoolean("TIPS_CHECKLOGIN", isChecked);
				editor.commit();
			}
		});
		
		/*
		 * 电脑版网址
		 */
		btnComputer.requestFocus();
		btnComputer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String url = edtComputer.getText().toString().trim();
				if(0 < url.length())
        		{
					// Only API levels above 11 use ClipData; level 11 and below go through the
					// older android.text.ClipboardManager.
					if(Build.VERSION.SDK_INT > 11)
					{
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);  
						android.content.ClipData clip = android.content.ClipData.newPlainText("URL", url);
						clipboard.setPrimaryClip(clip);
					}
					else
					{
						android.text.ClipboardManager copy = (android.text.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
						copy.setText(url);
					}
	        		TTToast.makeText(ConfActivity.this, R.string.copysucc_activity_conf, 4500).show(); 
        		}
	        	else
	        	{
	        		TTToast.makeText(ConfActivity.this, R.string.copyfail_activity_conf, 4500).show(); 
	        	}
			}
		});
		
		/*
		 * 手机版网址
		 */
		btnMobile.requestFocus();
		btnMobile.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String url = edtMobile.getText().toString().trim();
				if(0 < url.length())
        		{
					if(Build.VERSION.SDK_INT > 11)
					{
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);  
						android.content.ClipData clip = android.content.ClipData.newPlainText("URL", url);
						clipboard.setPrimaryClip(clip);
					}
					else
					{
						android.text.ClipboardManager copy = (android.text.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
						copy.setText(url);
					}
	        		TTToast.makeText(ConfActivity.this, R.string.copysucc_activity_conf, 4500).show(); 
        		}
	        	else
	        	{
	        		TTToast.makeText(ConfActivity.this, R.string.copyfail_activity_conf, 4500).show(); 
	        	}
			}
		});
		
		/*
		 * 电脑版->手机版
		 */
		btnToMobile.requestFocus();
		btnToMobile.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String url = edtComputer.getText().toString().trim();
				// An empty field only shows a prompt, and a URL without weibo.com is rejected
				// before any parsing.
				if(0 >= url.length())
				{
	        		TTToast.makeText(ConfActivity.this, "请先输入新浪微博的电脑网址！", 4500).show(); 
				}
				else if(!url.contains("weibo.com"))
        		{
	        		TTToast.makeText(ConfActivity.this, "新浪微博的电脑网址有误，请重新输入！", 4500).show();
	        	}
	        	else
	        	{
	        		String midValue;
	        		
	        		int nIndex = url.indexOf("?");
	        		if(0 < nIndex)
	        		{
	        			url = url.substring(0, nIndex);
	        		}
	        		else
	        		{
	        			nIndex = url.indexOf("#");
	        			if(0 < nIndex)
	        			{
	        				url = url.substring(0, nIndex);
	        			}
	        		}
	        		url = url.replace("www.weibo.com", "weibo.com");
	        		edtComputer.setText(url);
	        		
	        		// The last segment is whatever follows the final '/'. With no '/', lastIndexOf
	        		// gives -1 and the whole string is taken.
	        		nIndex = url.lastIndexOf("/");
        			midValue = url.substring(nIndex+1);
	        		// Only segments of 6 to 10 characters are converted. In the example "abcdef"
	        		// has length 6 and passes; it is replaced by Uid2Mid's result, and then the
	        		// host is swapped.
	        		if((6 <= midValue.length()) && (10 >= midValue.length()))
					{
	        			url = url.substring(0, nIndex+1);
	        			url = url + Id2MidUtil.Uid2Mid(midValue);
	        			// replace changes every occurrence of weibo.com in the URL, not just the
	        			// host.
	        			url = url.replace("weibo.com", "m.weibo.cn");
						edtMobile.setText(url);
		        		Log.e(TAG, url);
					}
	        		else
	        		{
	        			TTToast.makeText(ConfActivity.this, "网址有误，转换失败！", 4500).show(); 
	        		}
	        	}
			}
		});
		
		/*
		 * 手机版->电脑版
		 */
		btnToComputer.requestFocus();
		btnToComputer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String url = edtMobile.getText().toString().trim();
				if(0 >= url.length())
				{
	        		TTToast.makeText(ConfActivity.this, "请先输入新浪微博的手机网址！", 4500).show(); 
				}
				else if(!url.contains("m.weibo.cn"))
        		{
	        		TTToast.makeText(ConfActivity.this, "新浪微博的手机网址有误，请重新输入！", 4500).show();
	        	}
	        	else
	        	{
	        		String uidValue;
	        		
	        		int nIndex = url.indexOf("?");
	        		if(0 < nIndex)
	        		{
	        			url = url.substring(0, nIndex);
	        		}
	        		else
	        		{
	        			nIndex = url.indexOf("#");
	        			if(0 < nIndex)
	        			{
	        				url = url.substring(0, nIndex);
	        			}
	        		}
	        		// The cleaned URL is written back even when conversion later fails, so the
	        		// field shows what was parsed.
	        		edtMobile.setText(url);

	        		nIndex = url.lastIndexOf("/");
        			uidValue = url.substring(nIndex+1);
	        		// The mobile form accepts segments of 10 to 30 characters; the converted value
	        		// replaces the segment and m.weibo.cn becomes weibo.com.
	        		if((10 <= uidValue.length()) && (30 >= uidValue.length()))
					{
	        			url = url.substring(0, nIndex+1);
	        			url = url + Id2MidUtil.Mid2Uid(uidValue);
	        			url = url.replace("m.weibo.cn", "weibo.com");
						edtComputer.setText(url);
		        		Log.e(TAG, url);
					}
	        		else
	        		{
	        			TTToast.makeText(ConfActivity.this, "网址有误，转换失败！", 4500).show(); 
	        		}
	        	}
			}
		});
		
		// The listeners are already attached, so any checkbox whose state changes here writes the
		// same value back to the preferences.
		checkMedia.setChecked(MainActivity.mSpConfig.getBoolean("TIPS_CHECKMEDIA", true));
		checkVibrate.setChecked(MainActivity.mSpConfig.getBoolean("TIPS_CHECKVIBRATE", true));
		checkStatus.setChecked(MainActivity.mSpConfig.getBoolean("TIPS_CHECKSTATUS", true));
		checkAuto.setChecked(MainActivity.mSpConfig.getBoolean("TIPS_CHECKAUTO", true));
		checkLogin.setChecked(MainActivity.mSpConfig.getBoolean("TIPS_CHECKLOGIN", true));
		spinLastDate.setSelection(MainActivity.mSpConfig.getInt("TIPS_LASTDATE", 0));

		/*
		 * 注册广播
		 */
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SOFT_BROADCAST");
		filter.addAction("android.intent.action.CONF_BROADCAST");
		// Registered once in onCreate and paired with the unregisterReceiver call in onDestroy.
		registerReceiver(receiver, filter);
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
		
		// Reloading on every resume picks up values changed while this screen was hidden.
		checkMedia.setChecked(MainActivity.mSpConfig.getBoolean("TIPS_CHECKMEDIA", true));
		checkVibrate.setChecked(MainActivity.mSpConfig.getBoolean("TIPS_CHECKVIBRATE", true));
		checkStatus.setChecked(MainActivity.mSpConfig.getBoolean("TIPS_CHECKSTATUS", true));
		checkAuto.setChecked(MainActivity.mSpConfig.getBoolean("TIPS_CHECKAUTO", true));
		checkLogin.setChecked(MainActivity.mSpConfig.getBoolean("TIPS_CHECKLOGIN", true));
		
		// No STARTQUERY extra is set, so MainService receives only who started it.
		Intent intService = new Intent(ConfActivity.this, MainService.class);
		intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.ConfActivity");
		ConfActivity.this.startService(intService);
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
		// The receiver is released before super.onDestroy, matching its registration in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.conf, menu);
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu)
	{
		/*
		 * 发送广播
		 */
		Intent myIntent = new Intent();
		// The menu open is reported as MSG_MAINMENU with INTRES 0. Returning false keeps the
		// options menu from being shown.
		myIntent.setAction("android.intent.action.SOFT_BROADCAST");
		myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_MAINMENU);
		myIntent.putExtra("INTRES", 0);
		ConfActivity.this.sendBroadcast(myIntent);
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRet = false;
		switch(keyCode)
		{
		// Back is consumed by returning true, so this activity is not finished here. A receiver of
		// MSG_CODEBACK decides what happens next.
		case KeyEvent.KEYCODE_BACK:
			/*
			 * 发送广播
			 */
			Intent myIntent = new Intent();
			myIntent.setAction("android.intent.action.SOFT_BROADCAST");
			myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_CODEBACK);
			myIntent.putExtra("INTRES", 0);
			ConfActivity.this.sendBroadcast(myIntent);
			bRet = true;
			break;

		default:
			// All other keys keep the default Activity handling.
			bRet = super.onKeyDown(keyCode, event);
			break;
		}
		return bRet;
	}

	/**
	 * 删除文件夹及其子目录、文件
	 * @param file	目录、文件
	 */
	public void deleteFile(File file)
	{
		try
		{
			// A missing path is only logged; nothing is thrown.
			if(file.exists())
			{
				if(file.isFile())
				{
					file.delete();
				}
				else if(file.isDirectory())
				{
					// Children are deleted depth-first, so the directory is empty when it is
					// removed below. A null from listFiles throws, and the catch ends the call.
					File files[] = file.listFiles();
					for(int i = 0; i < files.length; i++)
					{
						deleteFile(files[i]);
					}
				}
				// Runs for plain files too, after the delete above, and for directories once their
				// contents are gone.
				file.delete();
			}
			else
			{
				Log.e(TAG, "delete file no exists " + file.getAbsolutePath());
			}
		}
		catch(Exception re)
		{
			// Exceptions are printed and swallowed, so a failure partway through leaves the
			// remaining entries in place.
			re.printStackTrace();
		}
	}

	/**********************************************************
	  广播接口
	 *********************************************************/
	private class ConfReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both actions read INTMSG with MSG_DEFAULT as the fallback, but every value currently
			// falls through without any action.
			if(intent.getAction().equals("android.intent.action.SOFT_BROADCAST"))
			{
				switch(intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT))
				{
				case SyhzBroadcast.MSG_DEFAULT:
					break;
				default:
					break;
				}
			}
			else if(intent.getAction().equals("android.intent.action.CONF_BROADCAST"))
			{
				switch(intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT))
				{
				case SyhzBroadcast.MSG_DEFAULT:
					break;
				default:
					break;
				}
			}
		}
	}
}
