/*
 * Handles two broadcasts. After boot, it reads the saved account and password from the
 * package-named preferences; when auto-login is on and both are non-empty, it starts MainService
 * with a userLogin request. On NOTI_BROADCAST, it opens MainActivity with the notification id and
 * passes that id on as a SOFT_BROADCAST notification message. A private helper sorts the app's
 * task state into 1 (top task), 2 (listed further down) or 0 (absent or error).
 */
package com.lorrafen.aiyuntui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.List;
import com.lorrafen.util.SyhzBroadcast;

public class BootReceiver extends BroadcastReceiver
{
    @SuppressWarnings("unused")
    private static final String TAG = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
        {
            /*
                * 自动登陆
            */
            SharedPreferences spConfig = context.getSharedPreferences(context.getPackageName(), 0);
            // The key defaults to true when it was never written, the same default ConfActivity
            // shows for its auto-login checkbox.
            if(spConfig.getBoolean("TIPS_CHECKAUTO", true))
            {
                String strAccount = spConfig.getString("LOGIN_ACCOUNT", "");
                String strPassword = spConfig.getString("LOGIN_PASSWORD", "");
                // The service starts only when both stored values are non-empty; it receives them
                // trimmed.
                if((0 < strAccount.length()) && (0 < strPassword.length()))
                {
                    Intent intService = new Intent(context, MainService.class);
                    // STARTQUERY names the request for MainService and STARTCLASS tells it who
                    // started it; ConfActivity sends STARTCLASS alone.
                    intService.putExtra("STARTQUERY", "userLogin");
                    intService.putExtra("STARTCLASS", "com.lorrafen.aiyuntui.BootReceiver");
                    intService.putExtra("LOGIN_ACCOUNT", strAccount.trim());
                    intService.putExtra("LOGIN_PASSWORD", strPassword.trim());
                    context.startService(intService);
                }
            }
        }
        else if(intent.getAction().equals("android.intent.action.NOTI_BROADCAST"))
        {
            /*
                * 显示主界面,并发送消息提醒显示
            */
            Intent it = new Intent(context, MainActivity.class);
            it.setAction("android.intent.action.MAIN");
            it.addCategory("android.intent.category.LAUNCHER");
            // A missing NOTI_ID becomes 0, both here and in the broadcast below.
            it.putExtra("NOTI_ID", intent.getIntExtra("NOTI_ID", 0));
            // NEW_TASK is required because a receiver's context is not an activity;
            // RESET_TASK_IF_NEEDED brings an existing task forward in its launch state.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(it);

            Intent myIntent = new Intent();
            myIntent.setAction("android.intent.action.SOFT_BROADCAST");
            myIntent.putExtra("INTMSG", SyhzBroadcast.MSG_NOTIFICATION);
            // The same id goes out as INTRES with MSG_NOTIFICATION, for any receiver listening on
            // SOFT_BROADCAST.
            myIntent.putExtra("INTRES", intent.getIntExtra("NOTI_ID", 0));
            context.sendBroadcast(myIntent);
        }
    }

    @SuppressWarnings({"unused", "deprecation"})
    private int isAppRunning(Context context)
    {
        try
        {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Up to 30 tasks are fetched, and index 0 is taken as the foreground task. An empty
            // list makes get(0) throw, which the catch turns into 0.
            List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(30);

            if(list.get(0).topActivity.getPackageName().equals(context.getPackageName()))
            {
                /* 前台运行 */
                return 1;
            }
            else
            {
                /* 在后台,检查是否已经启动 */
                Iterator<ActivityManager.RunningTaskInfo> iterator = list.iterator();
                // The scan starts again at index 0, which already failed the test, so a match can
                // only come from a later entry.
                while (iterator.hasNext())
                {
                    ActivityManager.RunningTaskInfo info = iterator.next();
                    if(info.topActivity.getPackageName().equals(context.getPackageName()))
                    {
                        /* 已经启动 */
                        return 2;
                    }
                }
            }
        }
        catch(Exception re)
        {
            re.printStackTrace();
        }
        // Returned when the package is found in no listed task or when any step threw.
        return 0;
    }

}
