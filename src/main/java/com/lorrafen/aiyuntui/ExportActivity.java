/*
 * Shows the comments of one task in a list, lets the user edit a successful comment, and exports
 * the list to a text file and the clipboard. Data arrives only as broadcasts: ExportReceiver takes
 * the task id and address from MSG_FLASHVALUE, fills VoteAdapter from CMD_GETTASKCOMM replies,
 * patches one row on CMD_EDITCOMM, and writes the export on MSG_BTNRIGHT. Requests go out as
 * MainService intents: a load on every resume and an editComm from the edit dialog. The task id,
 * address and selected comment id are activity fields shared by the receiver, the adapter and the
 * dialog.
 */
package com.lorrafen.aiyuntui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrafen.util.QRCode;
import com.lorrafen.util.TTToast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import com.lorrafen.util.SyhzBroadcast;
import com.lorrafen.sock.SockThread;

public class ExportActivity extends Activity {

	private static final String TAG = "ExportActivity";
	/**
	 * Registered in onCreate and unregistered in onDestroy, so broadcasts are handled for the
	 * activity's whole lifetime, including while it is paused or stopped.
	 */
	private ExportReceiver receiver = new ExportReceiver();
	private TextView txtVoteTips = null;
	private VoteAdapter mVoteAdapter = null;
	private ListView mVoteList = null;
	/**
	 * Stays 0 until the first MSG_FLASHVALUE. It names the export file and goes into edit
	 * requests. While it is still 0, the first task switch does not clear rows.
	 */
	private int nTaskId = 0;
	/**
	 * Written as the first line of the export, followed by a blank line.
	 */
	private String strAddress = "";
	/**
	 * Comment id of the row drawn with the khaki background; it is set by a tap on a row's edit
	 * icon.
	 */
	private int nSeleCommId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export);

		txtVoteTips = (TextView)findViewById(R.id.votewaittips);
		mVoteAdapter = new VoteAdapter(this);
		mVoteList = (ListView)findViewById(R.id.votelistview);
        mVoteList.setAdapter(mVoteAdapter);
		mVoteList.setItemsCanFocus(false);
		mVoteList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
        // The list holds focus, so Back reaches this listener before the activity. On key down it
        // is turned into an MSG_CODEBACK broadcast and consumed, so whoever handles that broadcast
        // decides what Back does.
        mVoteList.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					Intent myIntent = new Intent();
			    	myIntent.setAction("android.intent.action.SOFT_BROADCAST");
			    	myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_CODEBACK);
			    	myIntent.putExtra("INTRES", 0);
			        sendBroadcast(myIntent);
			        
					result = true;
				}
				
				return result;
			}
		});
        
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.SOFT_BROADCAST");
		filter.addAction("android.intent.action.EXPORT_BROADCAST");
		// From API 33 a runtime receiver must declare whether other apps may reach it;
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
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
		
    	// Runs on every resume, so coming back to the screen asks MainService for a fresh load;
    	// the data then arrives through the receiver.
    	Intent intService = new Intent(this, MainService.class);
    	intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.ExportActivity");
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
	 * Returning false keeps the system menu closed; opening it is reported as an MSG_MAINMENU
	 * broadcast instead.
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
    	
    	boolean result;

    	// Back never reaches super here, so the key does not finish the activity; it sends the
    	// same MSG_CODEBACK broadcast as the list's key listener.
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
     * Below API 17, sizes the list to the summed height of all rows; from API 17 up it does
     * nothing. The total starts at 50 and adds one divider between each pair of rows. For example,
     * three 40-pixel rows with 2-pixel dividers give 50 + 120 + 2 * 2 = 174.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        
    	if (android.os.Build.VERSION.SDK_INT < 17) { 
        
    	ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int nTotalHeight = 50;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row is built fresh and measured unconstrained, so this runs getView once for
            // every item.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            nTotalHeight += listItem.getMeasuredHeight();
        }

        android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = nTotalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);

    	}  
    }
    
    /**
     * Opens an editor prefilled with the comment text. On commit it sends taskid, commid, userid
     * and the new content to MainService as an editComm query, then closes. The row itself changes
     * only when a CMD_EDITCOMM broadcast with result 1 reaches the receiver.
     */
    private void editCommDialog(int nCommId, int nUserId, String cont) {
    	
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();  
		// The dialog is shown before its layout is set because AlertDialog installs its own
		// content on show, which would replace a layout set earlier.
		alertDialog.show();
		
		alertDialog.getWindow().setContentView(R.layout.alert_editcomm);  
		// AlertDialog sets this flag when it finds no text input view, which hides the soft
		// keyboard; clearing it lets the EditText bring the keyboard up.
		alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);  
		
		ImageView imgClose = (ImageView)alertDialog.getWindow().findViewById(R.id.ttclose);
		imgClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
			}
		});
		
		final EditText edtValue = (EditText)alertDialog.getWindow().findViewById(R.id.edtvalue);
		edtValue.setText(cont);
		Button btnAlerCommit = (Button)alertDialog.getWindow().findViewById(R.id.commit);
		Button btnAlerCancel = (Button)alertDialog.getWindow().findViewById(R.id.cancel);

		btnAlerCommit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// If building the JSON throws, dismiss is never reached and the dialog stays open.
				try {
					JSONObject jsnVal = new JSONObject();
			    	jsnVal.put("taskid", nTaskId);
			    	jsnVal.put("commid", nCommId);
			    	jsnVal.put("userid", nUserId);
			    	jsnVal.put("content", edtValue.getText().toString());
			    	
			    	Intent intService = new Intent(ExportActivity.this, MainService.class);
			    	intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.ExportActivity");
			    	intService.putExtra("STARTQUERY", "editComm");
			    	intService.putExtra("STRJSN", jsnVal.toString());
			    	startService(intService);
			    	
					alertDialog.dismiss();
				} 
				catch (Exception e) {
					e.printStackTrace();
				}		
			}
		});
		
		btnAlerCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				alertDialog.cancel();
			}
		});
    }

	private class ExportReceiver extends BroadcastReceiver {
			
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// For this action, INTMSG is read but no case acts on it.
			if(intent.getAction().equals("android.intent.action.SOFT_BROADCAST")) { 
				
				intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
			}
			else if(intent.getAction().equals("android.intent.action.EXPORT_BROADCAST")) {
		
				int nIntCMD = intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
				
				switch(nIntCMD) {
				// The export text is the address, a blank line, then each row's cont in display
				// order, with every line ended by CRLF.
				case SyhzBroadcast.MSG_BTNRIGHT: {
					try {
						StringBuilder buffCont = new StringBuilder();
						buffCont.append(strAddress); buffCont.append("\r\n");
						buffCont.append("\r\n");
						
						List<JSONObject> list = mVoteAdapter.getAllItem();					
						for (JSONObject obj : list) {
							buffCont.append(obj.getString("cont"));
							buffCont.append("\r\n");
						}
						
						String strPath = "";
						strPath = QRCode.getBaseFilesPath(getApplication());
						// Each task gets its own file under the app's base files path; for
						// example, task 7 gives .../tt7.txt. An earlier export of the same task is
						// deleted and rewritten.
						strPath = strPath + "/tt" + nTaskId + ".txt";
						
						File file = new File(strPath);
						if (file.exists()) {
					        file.delete();
						}
						BufferedWriter fOut = new BufferedWriter(new FileWriter(file));  
				        fOut.write(buffCont.toString());  
				        fOut.close();
				        
				        int sdk = Build.VERSION.SDK_INT;
				        // Above API 11, the text goes to the ClipData clipboard; on API 11 and
				        // below, it goes to the older text clipboard.
				        if(sdk > 11) {
				        	ClipboardManager clipboard = (ClipboardManager) ExportActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
				    		ClipData clip = ClipData.newPlainText("TT", buffCont.toString());
				    		clipboard.setPrimaryClip(clip);
				        }
				        else {
				        	android.text.ClipboardManager copy = (android.text.ClipboardManager)ExportActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);  
				        	copy.setText(buffCont.toString());  
				        }
				        
				        Log.e(TAG, strPath);
						String strTips = getResources().getString(R.string.savepath_activity_export);
						
						TTToast.makeText(ExportActivity.this, strTips + strPath, 4500).show();
                        
                        // save export status
                        MainActivity.mDBase.saveTaskExport(nTaskId, 1, 1);
					}
					catch(Exception e) {
						
						// A failure anywhere in the try, including the export status save, shows
						// this toast. Steps that finished before the failure stay done.
						TTToast.makeText(ExportActivity.this, R.string.saveerror_activity_export, 4500).show();
						e.printStackTrace();
					}
				}
				break;
				case SyhzBroadcast.MSG_FLASHVALUE: {
					
					// A missing TASKID reads as 0.
					int nId = intent.getIntExtra("TASKID", 0);
					strAddress = intent.getStringExtra("ADDRESS");
					Log.e(TAG, "taskid:" + nId);
					
					// The list is cleared only when the task really changes, so a repeated 10009
					// for the same task keeps the rows. On the first open the rows may come in
					// before this 10009, and they stay.
					if (nTaskId != nId && nTaskId > 0) {
						
						mVoteAdapter.deleItemAll();
						mVoteAdapter.notifyDataSetChanged();
						
						setListViewHeightBasedOnChildren(mVoteList);
					}
					nTaskId = nId;
				}
				break;
				// Replaces the whole list, because rows are cleared first. A result of 987654321,
				// a result of 0 or less, or JSON that fails to parse leaves the list empty, so the
				// wait tip shows.
				case SockThread.CMD_GETTASKCOMM: {
					
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra("INTRES", 0);  
					
					Log.e(TAG, nResult + "," + strJsn);
					
					mVoteAdapter.deleItemAll();
					
					if (987654321 != nResult && nResult > 0) {
						
						try {
							JSONArray jsnVal = new JSONArray(strJsn); 
							for (int i = 0; i < jsnVal.length(); i++) {
								// addItem puts each element at the front, so rows show in reverse
								// array order: [a, b, c] displays as c, b, a, numbered 1 to 3.
								mVoteAdapter.addItem(jsnVal.getJSONObject(i));
							}
						} 
						catch(Exception e) {
							e.printStackTrace();
						}
					}
					
					if (mVoteAdapter.isEmpty()) {
						txtVoteTips.setText(getResources().getString(R.string.waittips_activity_task));
						txtVoteTips.setVisibility(View.VISIBLE);
					}
					else {
						// The tip text is set in both branches; only its visibility follows
						// whether the list is empty.
						txtVoteTips.setText(getResources().getString(R.string.waittips_activity_task));
						txtVoteTips.setVisibility(View.GONE);
					}
					mVoteAdapter.notifyDataSetChanged();

					setListViewHeightBasedOnChildren(mVoteList);
				}
				break;
				// Only result 1 changes a row: the reply's content replaces the cont of the row
				// with the matching commid.
				case SockThread.CMD_EDITCOMM: {
					
					String strJsn = intent.getStringExtra("STRJSN");
					int nResult = intent.getIntExtra("INTRES", 0); 
					
					Log.e(TAG, nResult + "," + strJsn);
					
					if (1 == nResult) {
						
						try {
							JSONObject jsnVal = new JSONObject(strJsn); 
							mVoteAdapter.updateItem(jsnVal.getInt("commid"), jsnVal.getString("content"));
						} 
						catch(Exception e) {
							e.printStackTrace();
						}
						mVoteAdapter.notifyDataSetChanged();

						setListViewHeightBasedOnChildren(mVoteList);
					}
				}
				break;
				}
			}
		}
	}
	
  	private class VoteAdapter extends BaseAdapter {  
	
		private LayoutInflater mInflater = null;
		private List<JSONObject> mListData = new ArrayList<JSONObject>();  
		
	    public VoteAdapter(Context context) {  
	    	this.mInflater = LayoutInflater.from(context);  
	    }  

	    /**
	     * Inserting at index 0 makes the most recently added item the first row.
	     */
	    public void addItem(JSONObject jsnVal) {
			mListData.add(0, jsnVal);
		}
	    
	    /**
	     * Changes only the first row with the given commid, writing into that JSONObject itself,
	     * so getAllItem sees the new text. A row without an integer commid ends the search through
	     * the catch.
	     */
	    public void updateItem(int nCommId, String cont) {
	    	
	    	try {
				for (int i = 0; i < mListData.size(); i ++) {
					 if (nCommId == mListData.get(i).getInt("commid")) {
						 mListData.get(i).put("cont", cont);
						 break;
					 }
				 }
			}
			catch(Exception e) {
				e.printStackTrace();
			}
	    }
	    
	    /**
	     * Both deleItem overloads remove only the first row whose commid matches. The loop breaks
	     * right after the removal, so the shift of later indices never matters.
	     */
	    public void deleItem(JSONObject jsnVal) {
	    	
	    	try {
				for (int i = 0; i < mListData.size(); i ++) {
					 if (jsnVal.getInt("commid") == mListData.get(i).getInt("commid")) {
						 mListData.remove(i); break;
					 }
				 }
			}
			catch(Exception e) {
				e.printStackTrace();
			}
	    }
	    
	    public void deleItem(int nCommId) {
	    	
	    	try {
				for (int i = 0; i < mListData.size(); i ++) {
					 if (nCommId == mListData.get(i).getInt("commid")) {
						 mListData.remove(i); break;
					 }
				 }
			}
			catch(Exception e) {
				e.printStackTrace();
			}
	    }

		public void deleItemAll() {
			mListData.clear();
		}
		
		/**
		 * Returns the adapter's own list, not a copy; the export reads it directly.
		 */
		public List<JSONObject> getAllItem() {
			return mListData;
		}

		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int position) {
			return mListData.get(position);
		}

		/**
		 * Ids are positions, so an item's id changes whenever a row is added at the front.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// An empty list returns no view.
			if (position < 0 || mListData.size() <= 0) {
				return null;
			}
			 
			try {
			VoteListTag listTag= null;  
        	// Rows are recycled through the VoteListTag holder, so every text, listener and
        	// background below is set for each row, overwriting what the recycled view showed.
        	if (convertView == null) {  
            	listTag = new VoteListTag();  
            	convertView = mInflater.inflate(R.layout.list_export, null);  

            	listTag.contindex = (TextView)convertView.findViewById(R.id.contindex);
            	listTag.content = (TextView)convertView.findViewById(R.id.content);
            	listTag.edit = (ImageView)convertView.findViewById(R.id.edit);
            	convertView.setTag(listTag);  
        	} 
        	else {
            	listTag= (VoteListTag)convertView.getTag();  
        	} 
            	               	
				final int nCommId = mListData.get(position).getInt("commid");
				final int nUserId = mListData.get(position).getInt("userid");
				final String strCont = mListData.get(position).getString("cont");

				listTag.contindex.setText(Integer.toString(position + 1));
				listTag.content.setText(strCont);

				// Only rows with succ 1 get the praise icon and open the editor on a tap. Other
				// rows show the delete icon, and a tap only records the selection.
				if (1 == mListData.get(position).getInt("succ")) {
					listTag.edit.setBackgroundResource(R.drawable.statuspraise);
					
	            	listTag.edit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							nSeleCommId = nCommId;
							editCommDialog(nCommId, nUserId, strCont);

							return;
						}
					});
				}
				else {
					listTag.edit.setBackgroundResource(R.drawable.statusdele);
				
	            	listTag.edit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							nSeleCommId = nCommId;
			            	return;
						}
					});
				}
            	            	
            	// The row whose commid equals nSeleCommId gets the khaki background; every other
            	// row gets a transparent one.
            	if (nSeleCommId == Integer.parseInt(mListData.get(position).get("commid").toString())) {
            		
        			convertView.setBackgroundColor(getResources().getColor(R.color.khaki));
            	}
            	else {
            		convertView.setBackgroundColor(0);
            	}
			}
			catch(Exception e) {
				// A row missing commid, userid, cont or succ lands here and is returned partly
				// filled.
				e.printStackTrace();
			}
			
			return convertView;
		}
		
	    private final class VoteListTag {  
	    	
	    	public TextView contindex;
	    	public TextView content;
	    	public ImageView edit;
	    }
	}  
}
