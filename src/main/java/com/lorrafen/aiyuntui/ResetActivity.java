/*
 * Shows a screen where the user types an account name and asks MainService to reset that account's
 * password, then shows the result that comes back by broadcast. A click checks the trimmed input
 * and disables the button. It then starts MainService with extras naming this class, the query
 * "resetPswd" and the account. A receiver registered in onCreate and unregistered in onDestroy
 * waits for a RESET_BROADCAST carrying CMD_GETSMSPSWD, re-enables the button and turns the INTRES
 * code into a tip label plus toast. The back key is turned into a SOFT_BROADCAST instead of
 * closing the screen.
 */
package com.lorrafen.aiyuntui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrafen.util.TTToast;

import org.json.JSONObject;
import com.lorrafen.util.SyhzBroadcast;
import com.lorrafen.sock.SockThread;

public class ResetActivity extends Activity {
    private static final String TAG = "ResetActivity";

    /**
     * Created once with the activity so the same instance is passed to both registerReceiver and
     * unregisterReceiver, which requires that identical object.
     */
    private ResetReceiver receiver = new ResetReceiver();

    private EditText edtAcco = null;
    private TextView lbResetTips = null;
    private Button   btnReset = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);

        this.edtAcco     = (EditText)findViewById(R.id.edtacco);
        this.lbResetTips = (TextView)findViewById(R.id.lbresettips);
        this.btnReset    = (Button)findViewById(R.id.btnreset);
        // 监听
        this.btnReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the previous result before every attempt so an old message never sits
                // beside a new validation error or result.
                ResetActivity.this.lbResetTips.setVisibility(View.GONE);
                ResetActivity.this.lbResetTips.setText("");

                // 验证输入
                if(ResetActivity.this.edtAcco.getText().toString().trim().length() <= 5) {
                    // Reached when the trimmed account has five or fewer characters; for example "
                    // abc12 " trims to length 5 and lands here, while "abc123" (length 6) goes on
                    // to the service request.
                    ResetActivity.this.lbResetTips.setVisibility(View.VISIBLE);
                    ResetActivity.this.lbResetTips.setText(R.string.inacco_activity_reset);
                    TTToast.makeText(ResetActivity.this, R.string.inacco_activity_reset, 1500).show();
                } else {
                    // 禁用重置按钮
                    ResetActivity.this.btnReset.setEnabled(false);

                    // 通知主服务重置帐号密码
                    Intent intService = new Intent(ResetActivity.this, MainService.class);
                    // The button stays disabled until the receiver sees CMD_GETSMSPSWD, so if that
                    // broadcast never arrives the button remains disabled.
                    intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.ResetActivity");
                    intService.putExtra("STARTQUERY", "resetPswd");
                    // Re-reads and trims the field the same way as the check above, so the service
                    // gets exactly the value that passed validation.
                    intService.putExtra("ACCO", ResetActivity.this.edtAcco.getText().toString().trim());
                    startService(intService);

                    // 等待接收重置结果广播
                    TTToast.makeText(ResetActivity.this, R.string.sendcmd_activity_reset, 1500).show();
                }
            }
        });

        // 注册广播
        IntentFilter filter = new IntentFilter();
        // Registered in onCreate rather than onResume, so results are still delivered while the
        // activity is stopped, up to onDestroy.
        filter.addAction("android.intent.action.SOFT_BROADCAST");
        filter.addAction("android.intent.action.RESET_BROADCAST");
        registerReceiver(receiver, filter);
    }
    @Override
    protected void onStart() {
        super.onStart();
        android.util.Log.d(TAG, "onStart");
    }
    @Override
    protected void onResume() {
        super.onResume();
        android.util.Log.d(TAG, "onResume");
    }
    @Override
    protected void onPause() {
        super.onPause();
        android.util.Log.d(TAG, "onPause");
    }
    @Override
    protected void onStop() {
        super.onStop();
        android.util.Log.d(TAG, "onStop");
    }
    @Override
    protected void onDestroy() {
        // unregister
        unregisterReceiver(receiver);

        // The receiver was unregistered just above, pairing the registration in onCreate; dropping
        // that call would leak the registered receiver when the activity is destroyed.
        super.onDestroy();
        android.util.Log.d(TAG, "onDestroy");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.regi, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Returning false here stops the menu panel from opening, even though onCreateOptionsMenu
        // inflates one.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed: returning true keeps the framework's default handling from finishing
        // the activity, and the key is sent out as a SOFT_BROADCAST with MSG_CODEBACK and INTRES
        // 0. This activity's own receiver also gets that broadcast but takes no action on it.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Intent myIntent = new Intent();
            myIntent.setAction("android.intent.action.SOFT_BROADCAST");
            myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_CODEBACK);
            myIntent.putExtra("INTRES", 0);
            sendBroadcast(myIntent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With bHide true, hides the keyboard for the window that holds vw; with false, toggles the
     * keyboard only when the input method manager reports it is active.
     */
    private void hideSoftInput(View vw, final boolean bHide) {
        InputMethodManager imm  = (InputMethodManager)getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if(bHide) {
            imm.hideSoftInputFromWindow(vw.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            if(imm.isActive()) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    //
    // 广播接收
    //
    private class ResetReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Catches the SOFT_BROADCAST sent by onKeyDown, among others; the message code is read
            // but nothing acts on it.
            if(intent.getAction().equals("android.intent.action.SOFT_BROADCAST")) {
                int nMsg  = intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
            }else if(intent.getAction().equals("android.intent.action.RESET_BROADCAST")) {
                // Only CMD_GETSMSPSWD is handled; any other message code on this action falls to
                // the default and is ignored.
                switch(intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT)) {
                    // RESET结果
                    case SockThread.CMD_GETSMSPSWD: {
                        // 启用重置按钮
                        ResetActivity.this.btnReset.setEnabled(true);
                        String strJsn = intent.getStringExtra("STRJSN");
                        // A missing INTRES reads as 0, which ends in the default case below and
                        // shows the generic message.
                        int    nResult = intent.getIntExtra("INTRES", 0);
                        Log.e(TAG, "res:" + nResult + ", " + strJsn);
                        switch(nResult) {
                            case 1:
                                try {
                                    // For code 1 the STRJSN extra is parsed and its "moible" value
                                    // goes between the two string resources, giving begin + X +
                                    // end for a value X. A null or malformed string or a missing
                                    // key is caught and printed, which leaves the tip label hidden
                                    // as the click set it.
                                    JSONObject jsnVal = new JSONObject(strJsn);
                                    String     strBeg = ResetActivity.this.getResources().getString(R.string.res1beg_activity_reset);
                                    String     strEnd = ResetActivity.this.getResources().getString(R.string.res1end_activity_reset);
                                    String     strTips = String.format("%s%s%s", strBeg, jsnVal.getString("moible"), strEnd);
                                    ResetActivity.this.lbResetTips.setVisibility(View.VISIBLE);
                                    ResetActivity.this.lbResetTips.setText(strTips);
                                    TTToast.makeText(ResetActivity.this, strTips, 1500).show();
                                }catch(Exception ex) {
                                    ex.printStackTrace();
                                }
                            break;
                            case 2:
                                // Codes 2 to 5 each show one fixed string resource, in both the
                                // label and a 1500 toast.
                                ResetActivity.this.lbResetTips.setVisibility(View.VISIBLE);
                                ResetActivity.this.lbResetTips.setText(R.string.res2_activity_reset);
                                TTToast.makeText(ResetActivity.this, R.string.res2_activity_reset, 1500).show();
                            break;
                            case 3:
                                ResetActivity.this.lbResetTips.setVisibility(View.VISIBLE);
                                ResetActivity.this.lbResetTips.setText(R.string.res3_activity_reset);
                                TTToast.makeText(ResetActivity.this, R.string.res3_activity_reset, 1500).show();
                                break;
                            case 4:
                                ResetActivity.this.lbResetTips.setVisibility(View.VISIBLE);
                                ResetActivity.this.lbResetTips.setText(R.string.res4_activity_reset);
                                TTToast.makeText(ResetActivity.this, R.string.res4_activity_reset, 1500).show();
                                break;
                            case 5:
                                ResetActivity.this.lbResetTips.setVisibility(View.VISIBLE);
                                ResetActivity.this.lbResetTips.setText(R.string.res5_activity_reset);
                                TTToast.makeText(ResetActivity.this, R.string.res5_activity_reset, 1500).show();
                            break;
                            default:
                                // Any code other than 1 to 5, including 0 from a missing extra,
                                // shows the generic result message.
                                ResetActivity.this.lbResetTips.setVisibility(View.VISIBLE);
                                ResetActivity.this.lbResetTips.setText(R.string.resother_activity_reset);
                                TTToast.makeText(ResetActivity.this, R.string.resother_activity_reset, 1500).show();
                                break;
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }
}
