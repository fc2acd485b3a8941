/*
 * Lets the user compose a comment task, check it against pricing and balance rules, and submit it
 * as JSON to MainService under the "saveTask" query. It also opens a recharge dialog that pays
 * through the bundled PayTask SDK. The suggested unit price comes from a per-user base price plus
 * a surcharge for each minimum-length step above ten characters. The base price, balance and
 * account are refreshed whenever user info arrives through SendReceiver. Save results, recharge
 * results and a request for the recharge dialog also arrive as broadcasts, and the form defaults
 * persist in MainActivity.mSpConfig between submissions.
 */
package com.lorrafen.aiyuntui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.lorrafen.alipay.OrderInfoUtil2_0;
import com.lorrafen.alipay.PayResult;
import com.lorrafen.util.TTToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import com.lorrafen.util.SyhzBroadcast;
import com.lorrafen.sock.SockThread;

/**
 * SendReceiver's onReceive and mHandler run on the main thread, so the shared price, balance and
 * account fields are only read and written there; bZfbCall is the exception, since the payment
 * thread also writes it.
 */
public class SendActivity extends Activity {

    private static final String TAG = "SendActivity";
    /**
     * Created with the activity, registered at the end of onCreate and unregistered in onDestroy,
     * so it receives broadcasts only while this screen exists.
     */
    private SendReceiver receiver = new SendReceiver();

    private EditText edtTitle = null;
    private EditText edtAddr = null;
    private EditText edtSize = null;
    private EditText edtDescr = null;
    private EditText edtSens = null;
    private EditText edtMust = null;

    /**
     * Labels for the minimum-character spinner. The spinner position, not the label text, drives
     * both the price and the "minch" value that is sent.
     */
    private List<String> lsMinChar = new ArrayList<String>();
    private ArrayAdapter<String> adaMinChar = null;
    private Spinner spinMinChar = null;

    private EditText edtPrice = null;
    private CheckBox chkFaceZm = null;
    private CheckBox chkFaceZx = null;
    private CheckBox chkFaceXw = null;
    private CheckBox chkFaceTk = null;
    private CheckBox chkFaceTc = null;
    private CheckBox chkIsFace = null;

    private TextView txtTips = null;

    private Button btnCancel = null;
    private Button btnCommit = null;

    /**
     * Base unit price in hundredths of the displayed unit; the default 10 shows as "0.100" until
     * user info replaces it.
     */
    private double dOnePrice = 10;
    /**
     * Balance in the same hundredths unit as dOnePrice, used by the commit check that the total
     * cost can be paid.
     */
    private double dUsePoint = 0;
    /**
     * Account name from the last user-info reply, put into recharge records and their
     * out_trade_no.
     */
    private String strAcco = "";
    /**
     * True while a payment request is in flight, so a second commit in the recharge dialog does
     * not start another PayTask.
     */
    private boolean bZfbCall = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send);

        edtTitle = (EditText) this.findViewById(R.id.edttitle);
        edtAddr = (EditText) this.findViewById(R.id.edtaddr);
        edtSize = (EditText) this.findViewById(R.id.edtsize);
        edtDescr = (EditText) this.findViewById(R.id.edtdescr);
        edtSens = (EditText) this.findViewById(R.id.edtsens);
        edtMust = (EditText) this.findViewById(R.id.edtmust);
        spinMinChar = (Spinner) this.findViewById(R.id.minchar);
        edtPrice = (EditText) this.findViewById(R.id.edtprice);
        chkFaceZm = (CheckBox) this.findViewById(R.id.facezm);
        chkFaceZx = (CheckBox) this.findViewById(R.id.facezx);
        chkFaceXw = (CheckBox) this.findViewById(R.id.facexw);
        chkFaceTk = (CheckBox) this.findViewById(R.id.facetk);
        chkFaceTc = (CheckBox) this.findViewById(R.id.facetc);
        chkIsFace = (CheckBox) this.findViewById(R.id.isface);
        txtTips = (TextView) this.findViewById(R.id.txttips);
        btnCancel = (Button) this.findViewById(R.id.btncancel);
        btnCommit = (Button) this.findViewById(R.id.btncommit);

        // Positions 0 to 6 map to 3 through 9 characters. The loop then adds 49 entries of 10, 12,
        // …, 106 at positions 7 to 55, so the step size changes at position 7.
        lsMinChar.add("3 字");
        lsMinChar.add("4 字");
        lsMinChar.add("5 字");
        lsMinChar.add("6 字");
        lsMinChar.add("7 字");
        lsMinChar.add("8 字");
        lsMinChar.add("9 字");

        for (int i = 0; i < 49; ++i) {
            lsMinChar.add(String.format("%d 字", 2 * i + 10));
        }

        adaMinChar = new ArrayAdapter<String>(this,
                R.layout.simple_spinner_item, lsMinChar);
        adaMinChar
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinMinChar.setAdapter(adaMinChar);

        // Position 7 is the "10 字" entry, which matches the TASK_MINCHAR default used when the
        // form is reset.
        spinMinChar.setSelection(7);
        spinMinChar
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int arg2, long arg3) {
                        Log.e(TAG, "Select:" + arg2);
                        // The price field is overwritten on every selection, including
                        // programmatic ones from setSelection, so a manually typed price is lost
                        // when the length changes. For example, with base 10 at position 9,
                        // getTaskPrice returns 12 and the field shows "0.120".
                        edtPrice.setText(String.format("%.3f", getTaskPrice()
                                / 100));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

        btnCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resets the form from saved preferences rather than clearing it. Only title and
                // address become empty; the other fields take the last submitted values. This
                // relies on MainActivity.mSpConfig being set before this activity is created.
                hideSoftInput(btnCancel, true);

                edtTitle.setText("");
                edtAddr.setText("");

                // Defaults to "0", which the commit check rejects, so a first-time user must enter
                // a count.
                edtSize.setText(MainActivity.mSpConfig.getString("TASK_SIZE",
                        "0"));
                edtDescr.setText(MainActivity.mSpConfig.getString("TASK_DESCR",
                        ""));
                edtSens.setText(MainActivity.mSpConfig.getString("TASK_SENS",
                        "#;@;"));
                edtMust.setText(MainActivity.mSpConfig.getString("TASK_MUST",
                        ""));
                spinMinChar.setSelection(MainActivity.mSpConfig.getInt(
                        "TASK_MINCHAR", 7));
                // Recomputed here because the selection just changed and getSelectedItemPosition
                // already reflects it. Without this line, the price would keep the value for the
                // previous position.
                edtPrice.setText(String.format("%.3f", getTaskPrice() / 100));

                chkFaceZm.setChecked(MainActivity.mSpConfig.getBoolean(
                        "TASK_FACKEZM", true));
                chkFaceZx.setChecked(MainActivity.mSpConfig.getBoolean(
                        "TASK_FACKEZX", true));
                chkFaceXw.setChecked(MainActivity.mSpConfig.getBoolean(
                        "TASK_FACKEXW", true));
                chkFaceTk.setChecked(MainActivity.mSpConfig.getBoolean(
                        "TASK_FACKETK", true));
                chkFaceTc.setChecked(MainActivity.mSpConfig.getBoolean(
                        "TASK_FACKETC", false));
                chkIsFace.setChecked(MainActivity.mSpConfig.getBoolean(
                        "TASK_ISFACKE", true));
            }
        });

        btnCommit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Clears any earlier message first, so only the result of this attempt is
                    // shown.
                    txtTips.setVisibility(View.GONE);
                    txtTips.setText("");

                    hideSoftInput(btnCommit, true);

                    if (edtTitle.getText().toString().trim().length() <= 0) {
                        TTToast.makeText(SendActivity.this,
                                R.string.intitle_activity_send, 4500).show();

                        txtTips.setVisibility(View.VISIBLE);
                        txtTips.setText(R.string.intitle_activity_send);
                        return;
                    }

                    String strAddress = edtAddr.getText().toString().trim();
                    if (strAddress.length() <= 0) {
                        TTToast.makeText(SendActivity.this,
                                R.string.inaddr_activity_send, 4500).show();

                        txtTips.setVisibility(View.VISIBLE);
                        txtTips.setText(R.string.inaddr_activity_send);
                        return;
                    } else {
                        // A plain substring test: any text containing "http" or "www" anywhere
                        // passes, and each line is checked again below when several addresses are
                        // given.
                        if (!strAddress.contains("http")
                                && !strAddress.contains("www")) {
                            TTToast.makeText(SendActivity.this,
                                    R.string.erraddr_activity_send, 4500)
                                    .show();

                            txtTips.setVisibility(View.VISIBLE);
                            txtTips.setText(R.string.erraddr_activity_send);
                            return;
                        }
                        // The longer host is rewritten first. Otherwise the second rule would turn
                        // "m.weibo.cn" into "m.weibo.com". The edit text is updated too, because
                        // the JSON below reads the address from the field, not from strAddress.
                        if (strAddress.contains("m.weibo.cn")) {
                            strAddress = strAddress.replace("m.weibo.cn",
                                    "weibo.com");
                            edtAddr.setText(strAddress);
                        }
                        if (strAddress.contains("weibo.cn")) {
                            strAddress = strAddress.replace("weibo.cn",
                                    "weibo.com");
                            edtAddr.setText(strAddress);
                        }
                        // Two specific home-page addresses are rejected outright with the same
                        // invalid-address message.
                        if (strAddress
                                .contains("http://weibo.com/exampleacct/home")
                                || strAddress
                                .contains("http://www.weibo.com/exampleacct/home")) {
                            TTToast.makeText(SendActivity.this,
                                    R.string.erraddr_activity_send, 4500)
                                    .show();

                            txtTips.setVisibility(View.VISIBLE);
                            txtTips.setText(R.string.erraddr_activity_send);
                            return;
                        }
                    }

                    // Total number of comments across all addresses. It stays 0 for a single
                    // address and is filled from the size field further down.
                    int nContSize = 0;

                    // Batch mode is entered only when the trimmed input spans several lines. A
                    // single line skips the blank, duplicate and "|" format checks.
                    if (strAddress.contains("\n")) {
                        List<String> lstAddr = new ArrayList<String>();

                        String[] addrs = strAddress.split("\n");
                        for (int i = 0; i < addrs.length; ++i) {
                            // trim also drops a trailing carriage return, so lines typed with CRLF
                            // compare equal to the same lines typed with LF.
                            String addr = addrs[i].trim().replace("\n", "");

                            // A blank line between addresses stops the whole submission instead of
                            // being skipped.
                            if (addr.length() <= 0) {
                                TTToast.makeText(SendActivity.this, "网址中不能有空值、空行！",
                                        4500).show();

                                txtTips.setVisibility(View.VISIBLE);
                                txtTips.setText("网址中不能有空值、空行！");
                                return;
                            }

                            if (!addr.contains("http") && !addr.contains("www")) {
                                TTToast.makeText(SendActivity.this,
                                        R.string.erraddr_activity_send, 4500)
                                        .show();

                                txtTips.setVisibility(View.VISIBLE);
                                txtTips.setText(R.string.erraddr_activity_send);

                                return;
                            }

                            lstAddr.add(addr);
                        }

                        // Pairwise comparison of exact strings after trimming. Two lines with the
                        // same URL but different "|" counts are not treated as duplicates.
                        for (int i = 0; i < lstAddr.size(); ++i) {
                            for (int k = i + 1; k < lstAddr.size(); ++k) {
                                if (lstAddr.get(i).equals(lstAddr.get(k))) {
                                    TTToast.makeText(SendActivity.this,
                                            "任务地址有重复，请核对后提交！", 4500).show();

                                    txtTips.setVisibility(View.VISIBLE);
                                    txtTips.setText("任务地址有重复，请核对后提交！");
                                    return;
                                }
                            }
                        }

                        if (lstAddr.size() <= 0) {
                            TTToast.makeText(SendActivity.this,
                                    R.string.erraddr_activity_send, 4500).show();

                            txtTips.setVisibility(View.VISIBLE);
                            txtTips.setText(R.string.erraddr_activity_send);
                            return;
                        } else {
                            // The first line decides the format: if it has a "|", every line must
                            // be "address|count"; if not, no line may contain one.
                            if (lstAddr.get(0).contains("|")) {
                                for (int i = 0; i < lstAddr.size(); ++i) {
                                    if (!lstAddr.get(i).contains("|")) {
                                        TTToast.makeText(SendActivity.this,
                                                "批量发送不同评论量的任务时，格式应统一为：网址|数量",
                                                4500).show();

                                        txtTips.setVisibility(View.VISIBLE);
                                        txtTips.setText("批量发送不同评论量的任务时，格式应统一为：网址|数量");
                                        return;
                                    } else {
                                        int index = lstAddr.get(i).indexOf("|");
                                        // The count is the text after the first "|". A non-numeric
                                        // count throws and ends in the generic error below. For
                                        // example, "a|5" and "b|3" give nContSize 8.
                                        int cnt = Integer.parseInt(lstAddr
                                                .get(i)
                                                .substring(index + 1));
                                        if (cnt <= 0) {
                                            TTToast.makeText(SendActivity.this,
                                                    "所需要的评论量不能低于1条，请修正后提交！", 4500).show();

                                            txtTips.setVisibility(View.VISIBLE);
                                            txtTips.setText("所需要的评论量不能低于1条，请修正后提交！");
                                            return;
                                        } else {
                                            nContSize += cnt;
                                        }
                                    }
                                }
                            } else {
                                for (int i = 0; i < lstAddr.size(); ++i) {
                                    if (lstAddr.get(i).contains("|")) {
                                        TTToast.makeText(SendActivity.this,
                                                "批量发送相同评论量的任务时，只需要统一填写评论量即可！", 4500)
                                                .show();

                                        txtTips.setVisibility(View.VISIBLE);
                                        txtTips.setText("批量发送相同评论量的任务时，只需要统一填写评论量即可！");
                                        return;
                                    }
                                }

                                // The same count applies to every address. For example, 3 lines
                                // with size 5 give 15. An empty size throws here and reaches the
                                // catch block before the explicit size check runs.
                                nContSize = lstAddr.size()
                                        * Integer.parseInt(edtSize.getText()
                                        .toString().trim());
                            }
                        }
                    }

                    if (edtSize.getText().toString().trim().length() <= 0) {
                        TTToast.makeText(SendActivity.this,
                                R.string.insize_activity_send, 4500).show();

                        txtTips.setVisibility(View.VISIBLE);
                        txtTips.setText(R.string.insize_activity_send);
                        return;
                    } else {
                        // Rejects zero and negative counts. Non-numeric text throws and shows the
                        // generic error.
                        if (Integer.parseInt(edtSize.getText().toString()
                                .trim()) <= 0) {
                            TTToast.makeText(SendActivity.this,
                                    R.string.insize_activity_send, 4500).show();

                            txtTips.setVisibility(View.VISIBLE);
                            txtTips.setText(R.string.insize_activity_send);
                            return;
                        }
                    }

                    String strValue = edtPrice.getText().toString().trim();
                    if (strValue.length() <= 0) {
                        TTToast.makeText(SendActivity.this,
                                R.string.inprice_activity_send, 4500).show();

                        txtTips.setVisibility(View.VISIBLE);
                        txtTips.setText(R.string.inprice_activity_send);
                        return;
                    }


                    // The entered price is converted back to hundredths so it can be compared with
                    // dPrice, which uses the same formula as getTaskPrice.
                    double dSetPrice = Double.parseDouble(strValue) * 100;
                    double dPrice = 0;
                    double dFine = 0;
                    if (spinMinChar.getSelectedItemPosition() <= 7) {
                        dPrice = dOnePrice + dFine;
                    } else {
                        dPrice = dOnePrice + dFine
                                + (spinMinChar.getSelectedItemPosition() - 7);
                    }
                    // Both sides are scaled by 100 again and truncated to int before comparing.
                    // For example, with a required 13 (0.130), an entry of 0.129 gives 1290 <
                    // 1300, and the tip names 0.130 as the minimum.
                    if (((int) (dSetPrice * 100)) < ((int) ((dPrice) * 100))) {
                        String strTips = String
                                .format("根据评论最少字数计算，您的评论单价不能低于 %.3f TT币！",
                                        dPrice / 100);
                        TTToast.makeText(SendActivity.this, strTips, 4500).show();

                        txtTips.setVisibility(View.VISIBLE);
                        txtTips.setText(strTips);
                        return;
                    } else if (((int) (dSetPrice * 100)) > ((int) ((dPrice) * 100))) {
                        String strTips = String.format(
                                "现在发布的评论任务单价为每条 %.3f TT币，您确定提交吗？",
                                dSetPrice / 100);
                    }

                    // In single-address mode the total is just the size field.
                    if (nContSize <= 0) {
                        nContSize = Integer.parseInt(edtSize.getText()
                                .toString().trim());
                    }
                    // The total cost in hundredths must not exceed the truncated balance. For
                    // example, 15 comments at 0.100 give 15 × 0.1 × 100 = 150, which is refused if
                    // the balance is 120.
                    if ((nContSize * Double.parseDouble(edtPrice.getText()
                            .toString().trim())) * 100 > ((int) dUsePoint)) {
                        TTToast.makeText(SendActivity.this, "余额不足，请先充值！", 4500)
                                .show();

                        txtTips.setVisibility(View.VISIBLE);
                        txtTips.setText("余额不足，请先充值！");
                        return;
                    }

                    // taskid, tasktype, cont, limit and level are sent as the fixed values written
                    // here.
                    JSONObject jsnVal = new JSONObject();
                    jsnVal.put("taskid", 0);
                    jsnVal.put("tasktype", 0);

                    jsnVal.put("title", edtTitle.getText().toString().trim());
                    String strAddr = edtAddr.getText().toString().trim();
                    // Newlines become CRLF in the sent address list. The address is read from the
                    // field, so any host rewrite above is included.
                    jsnVal.put("addr", strAddr.replace("\n", "\r\n"));
                    jsnVal.put("cont", "");

                    jsnVal.put("descr", edtDescr.getText().toString().trim());
                    jsnVal.put("must", edtMust.getText().toString().trim());
                    jsnVal.put("sens", edtSens.getText().toString().trim());
                    jsnVal.put("pos", (chkIsFace.isChecked() ? 1 : 0));

                    // Each checkbox sets one bit, from zm = 1 up to tc = 16. With the defaults (tc
                    // unchecked), rate is 1 + 2 + 4 + 8 = 15.
                    int nRate = 0;
                    nRate += (chkFaceZm.isChecked() ? 0x01 : 0);
                    nRate += (chkFaceZx.isChecked() ? 0x02 : 0);
                    nRate += (chkFaceXw.isChecked() ? 0x04 : 0);
                    nRate += (chkFaceTk.isChecked() ? 0x08 : 0);
                    nRate += (chkFaceTc.isChecked() ? 0x10 : 0);
                    jsnVal.put("rate", nRate);

                    // Maps the spinner position back to its label's number. For example, position
                    // 5 gives 8 and position 10 gives (10 − 7) × 2 + 10 = 16, matching "16 字".
                    if (spinMinChar.getSelectedItemPosition() <= 7) {
                        jsnVal.put("minch",
                                spinMinChar.getSelectedItemPosition() + 3);
                    } else {
                        jsnVal.put("minch",
                                (spinMinChar.getSelectedItemPosition() - 7) * 2
                                        + 10);
                    }
                    jsnVal.put("limit", 8);

                    jsnVal.put("level",
                            (0));
                    // The price is sent in hundredths, while "max" is the per-address size field,
                    // not the batch total nContSize.
                    jsnVal.put("price", Double.parseDouble(edtPrice.getText()
                            .toString().trim()) * 100);
                    jsnVal.put("max",
                            Integer.parseInt(edtSize.getText().toString().trim()));

                    Log.e(TAG, jsnVal.toString());

                    Intent intService = new Intent(SendActivity.this,
                            MainService.class);
                    intService
                            .putExtra("STARTCLASS", "com.lorrafen.aiyuntui.SendActivity");
                    intService.putExtra("STARTQUERY", "saveTask");
                    intService.putExtra("STRJSN", jsnVal.toString());
                    // Hands the task to MainService. SendReceiver's CMD_SAVETASK branch reports
                    // the outcome of a save.
                    startService(intService);

                    txtTips.setVisibility(View.GONE);
                    txtTips.setText("");

                    // The defaults are saved as soon as the request is sent, before any reply. A
                    // later reset restores them even if the save fails.
                    SharedPreferences.Editor editor = MainActivity.mSpConfig
                            .edit();
                    editor.putString("TASK_SIZE", edtSize.getText().toString()
                            .trim());
                    editor.putString("TASK_DESCR", edtDescr.getText()
                            .toString().trim());
                    editor.putString("TASK_SENS", edtSens.getText().toString()
                            .trim());
                    editor.putString("TASK_MUST", edtMust.getText().toString()
                            .trim());
                    editor.putInt("TASK_MINCHAR",
                            spinMinChar.getSelectedItemPosition());
                    editor.putBoolean("TASK_FACKEZM", chkFaceZm.isChecked());
                    editor.putBoolean("TASK_FACKEZX", chkFaceZx.isChecked());
                    editor.putBoolean("TASK_FACKEXW", chkFaceXw.isChecked());
                    editor.putBoolean("TASK_FACKETK", chkFaceTk.isChecked());
                    editor.putBoolean("TASK_FACKETC", chkFaceTc.isChecked());
                    editor.putBoolean("TASK_ISFACKE", chkIsFace.isChecked());
                    editor.commit();

                } catch (Exception e) {
                    // Any parse failure (size, "|" count, price) or JSON error ends here with the
                    // generic error text.
                    TTToast.makeText(SendActivity.this,
                            R.string.error_activity_send, 4500).show();

                    txtTips.setVisibility(View.VISIBLE);
                    txtTips.setText(R.string.error_activity_send);

                    e.printStackTrace();
                }
            }
        });

        // Runs the reset handler once so the form starts from saved defaults. It must follow the
        // listener and adapter setup above.
        btnCancel.performClick();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SOFT_BROADCAST");
        filter.addAction("android.intent.action.SEND_BROADCAST");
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

        // Sends a "load" query on every resume. The CMD_GETUSERINFO branch of SendReceiver takes
        // user info from a successful reply and refreshes the price and balance.
        Intent intService = new Intent(this, MainService.class);
        intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.SendActivity");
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
        // Pairs with registerReceiver in onCreate; it runs before super.onDestroy so the receiver
        // is gone before teardown continues.
        unregisterReceiver(receiver);

        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Instead of showing the options menu, this sends a MSG_MAINMENU broadcast, and returning
        // false keeps the menu closed.
        Intent myIntent = new Intent();
        myIntent.setAction("android.intent.action.SOFT_BROADCAST");
        myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_MAINMENU);
        myIntent.putExtra("INTRES", 0);
        sendBroadcast(myIntent);

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;

        // Back is turned into a MSG_CODEBACK broadcast and consumed (true is returned), so the
        // default back handling does not finish this activity here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent myIntent = new Intent();
            myIntent.setAction("android.intent.action.SOFT_BROADCAST");
            myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_CODEBACK);
            myIntent.putExtra("INTRES", 0);
            sendBroadcast(myIntent);

            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Handles broadcasts on the main thread, so it can touch views directly. Only SEND_BROADCAST
     * messages are acted on.
     */
    private class SendReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.SOFT_BROADCAST")) {
                intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
            } else if (intent.getAction().equals("android.intent.action.SEND_BROADCAST")) {
                int nMsg = intent.getIntExtra("INTMSG", SyhzBroadcast.MSG_DEFAULT);
                switch (nMsg) {
                    case SockThread.CMD_GETUSERINFO: {
                        String strJsn = intent.getStringExtra("STRJSN");
                        int nResult = intent.getIntExtra("INTRES", 0);

                        // Only result 1 updates state. On any other result the old price, balance
                        // and account stay in place.
                        if (1 == nResult) {
                            try {
                                JSONObject jsnUser = new JSONObject(strJsn);
                                dOnePrice = jsnUser.getDouble("useprice");
                                dUsePoint = jsnUser.getDouble("usepoint");
                                strAcco = jsnUser.getString("account");

                                // Rewrites the price field with the new base price, discarding any
                                // price the user typed.
                                edtPrice.setText(String.format("%.3f", getTaskPrice() / 100));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }

                    case SockThread.CMD_SAVETASK: {
                        String strJsn = intent.getStringExtra("STRJSN");
                        int nResult = intent.getIntExtra("INTRES", 0);

                        Log.e(TAG, nResult + "," + strJsn);

                        // Each result code maps to one message: 0 means insufficient balance, 1
                        // means success, 10 means a data error, 99 means the version is too old,
                        // and 987654321 means a timeout. Any other code is shown as a parameter
                        // error.
                        switch (nResult) {
                            case 0: {
                                TTToast.makeText(SendActivity.this,
                                        "余额不足，提交任务失败！", 4500).show();

                                txtTips.setVisibility(View.VISIBLE);
                                txtTips.setText("余额不足，提交任务失败！");
                            }
                            break;

                            case 1: {
                                TTToast.makeText(SendActivity.this, "发布任务成功！",
                                        4500).show();

                                txtTips.setVisibility(View.VISIBLE);
                                txtTips.setText("发布任务成功！");

                                // On success the form is reset through the cancel handler: title
                                // and address are cleared and the other fields reload the values
                                // just saved.
                                btnCancel.performClick();
                            }
                            break;

                            case 10: {
                                TTToast.makeText(SendActivity.this,
                                        "数据异常，提交任务失败，请联系客服！", 4500).show();

                                txtTips.setVisibility(View.VISIBLE);
                                txtTips.setText("数据异常，提交任务失败，请联系客服！");
                            }
                            break;

                            case 99: {
                                TTToast.makeText(SendActivity.this,
                                        "版本过低，请先升级版本方可提交任务！", 4500)
                                        .show();

                                txtTips.setVisibility(View.VISIBLE);
                                txtTips.setText("版本过低，请先升级版本方可提交任务！");
                            }
                            break;

                            case 987654321: {
                                TTToast.makeText(SendActivity.this,
                                        "命令超时，请刷新进行中任务，确认是否提交成功！",
                                        4500).show();

                                txtTips.setVisibility(View.VISIBLE);
                                txtTips.setText("命令超时，请刷新进行中任务，确认是否提交成功！");
                            }
                            break;

                            default: {
                                TTToast.makeText(SendActivity.this,
                                        "参数错误，提交任务失败！", 4500).show();

                                txtTips.setVisibility(View.VISIBLE);
                                txtTips.setText("参数错误，提交任务失败！");
                            }
                            break;
                        }

                        break;
                    }

                    case SockThread.CMD_SELFRECH: {
                        String strJsn = intent.getStringExtra("STRJSN");
                        int nResult = intent.getIntExtra("INTRES", 0);

                        Log.e(TAG, nResult + "," + strJsn);

                        // Any result other than 1 is reported as a timeout.
                        if (1 == nResult) {
                            TTToast.makeText(SendActivity.this, "充值成功！", 4500)
                                    .show();

                            txtTips.setVisibility(View.VISIBLE);
                            txtTips.setText("充值成功！");

                        } else {
                            TTToast.makeText(SendActivity.this, "命令超时，充值异常！",
                                    4500).show();

                            txtTips.setVisibility(View.VISIBLE);
                            txtTips.setText("命令超时，充值异常！");
                        }

                        break;
                    }
                    case SyhzBroadcast.MSG_BTNRIGHT: {
                        // Opens the recharge dialog with 2000 prefilled in its amount field.
                        rechDialog(2000);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Base price plus one hundredth-unit for each spinner position above 7; positions 0 to 7 cost
     * only the base. dFine is always 0 here. For example, base 10 at position 12 gives 15, shown
     * as 0.150.
     */
    private double getTaskPrice() {
        double dPrice = dOnePrice;
        double dFine = 0;
        if (spinMinChar.getSelectedItemPosition() <= 7) {
            dPrice = dOnePrice + dFine;
        } else {
            dPrice = dOnePrice + dFine
                    + (spinMinChar.getSelectedItemPosition() - 7);
        }
        return dPrice;
    }

    /**
     * With bHide true, the keyboard is hidden for the window of the given view. Otherwise it is
     * toggled only if the input method is active.
     */
    private void hideSoftInput(View vw, boolean bHide) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (bHide) {
            imm.hideSoftInputFromWindow(vw.getApplicationWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            if (imm.isActive()) {
                imm.toggleSoftInput(1, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Created on the main thread during construction, so messages posted from the payment thread
     * are handled on the UI thread and can show toasts and start the service.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    bZfbCall = false;
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        try {
                            // The result string is parsed as JSON. The fields of its
                            // alipay_trade_app_pay_response object are copied into a recharge
                            // record, and a missing key lands in the catch block below.
                            JSONObject jsnObj = new JSONObject(resultInfo);

                            JSONObject jsnRespone = jsnObj.getJSONObject(
                                    "alipay_trade_app_pay_response");
                            String strAppId = jsnRespone.getString("app_id");

                            String strTrade = jsnRespone.getString("trade_no");
                            String strTotal = jsnRespone.getString("total_amount");
                            String strTime = jsnRespone.getString("timestamp");

                            JSONObject jsnVal = new JSONObject();
                            jsnVal.put("appid", strAppId);
                            jsnVal.put("total_amount", strTotal);
                            jsnVal.put("trade_no", strTrade);
                            jsnVal.put("time", strTime);
                            jsnVal.put("account", strAcco);
                            // The order number is "TT", then the cached account, then the current
                            // time in milliseconds. If user info has not arrived yet, strAcco is
                            // still empty.
                            jsnVal.put("out_trade_no", "TT" +
                                    strAcco + System.currentTimeMillis());
                            jsnVal.put("type", 1);

                            Intent intService = new Intent(SendActivity.this,
                                    MainService.class);
                            // The recharge is sent with UserActivity as STARTCLASS even though the
                            // request comes from this screen.
                            intService.putExtra(
                                    "STARTCLASS", "com.lorrafen.aiyuntui.UserActivity");
                            intService.putExtra("STARTQUERY", "selfRecharge");
                            intService.putExtra("STRJSN", jsnVal.toString());
                            startService(intService);

                        } catch (Exception e) {
                            e.printStackTrace();

                            TTToast.makeText(SendActivity.this, "解析数据出错，请联系官方客服！",
                                    3000).show();
                        }
                    } else {
                        // 判断resultStatus 为非“9000”则代表支付失败
                        TTToast.makeText(SendActivity.this, "支付失败",
                                3000).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * A compile-time constant, so it can serve as a switch case label even though it is declared
     * after the handler.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * Builds the recharge dialog by replacing its window content after show(). Clearing
     * FLAG_ALT_FOCUSABLE_IM lets the amount field bring up the soft keyboard inside the dialog.
     */
    private void rechDialog(int nValue) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.getWindow().setContentView(R.layout.alert_recharge);
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        ImageView imgClose = (ImageView) alertDialog.getWindow().findViewById(
                R.id.close);
        imgClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        final EditText edtValue = (EditText) alertDialog.getWindow()
                .findViewById(R.id.edtvalue);
        edtValue.setText(String.format("%d", nValue));

        Button btnAlerCommit = (Button) alertDialog.getWindow().findViewById(
                R.id.commit);
        Button btnAlerCancel = (Button) alertDialog.getWindow().findViewById(
                R.id.cancel);
        btnAlerCommit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // An empty, zero or negative amount shows a tip and keeps the dialog open.
                    // Non-numeric text throws and is only logged by the catch block.
                    if (edtValue.getText().toString().length() <= 0 ||
                            Float.parseFloat(edtValue.getText().toString()) <= 0) {
                        TTToast.makeText(SendActivity.this,
                                R.string.valuetips_activity_recharge, 1500).show();
                    } else {
                        if (!bZfbCall) {
                            bZfbCall = true;

                            String appid = getResources().getString(R.string.key_zfb);
                            String title = "TT任务充值";
                            String descr = "发布TT任务，充值任务费用";

                            // Builds the order from the resource app id, fixed title and
                            // description, and the amount as a float. It is then serialized and
                            // signed with the resource key.
                            Map<String, String> params = OrderInfoUtil2_0.buildOrderParamMap(
                                    appid,
                                    true,
                                    title,
                                    descr,
                                    Float.parseFloat(edtValue.getText().toString()));
                            String orderParam = OrderInfoUtil2_0.buildOrderParam(params);

                            String privateKey = getResources().getString(R.string.rsa_zfb);
                            String sign = OrderInfoUtil2_0.getSign(params, privateKey, true);
                            // The serialized parameters are joined with the signature by "&" into
                            // the order string passed to payV2.
                            final String orderInfo = orderParam + "&" + sign;

                            Runnable payRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(SendActivity.this);
                                    Map<String, String> result = alipay.payV2(orderInfo, true);
                                    Log.i("msp", result.toString());
                                    // Cleared on the payment thread as soon as payV2 returns,
                                    // before the result is posted, so a new payment can start even
                                    // before the handler runs.
                                    bZfbCall = false;

                                    Message msg = new Message();
                                    msg.what = SDK_PAY_FLAG;
                                    msg.obj = result;
                                    // Delivers the result map to mHandler, which processes it on
                                    // the main thread under SDK_PAY_FLAG.
                                    mHandler.sendMessage(msg);
                                }
                            };

                            // payV2 blocks, so it runs off the UI thread
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        }

                        // The dialog closes on any valid amount. If a payment is already in
                        // flight, this commit just closes the dialog without starting another.
                        alertDialog.dismiss();
                    }
                } catch (Exception e) {
                    // Resets the guard so a failure while building or signing the order does not
                    // block later attempts.
                    bZfbCall = false;
                    e.printStackTrace();
                }
            }
        });

        btnAlerCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
    }
}
