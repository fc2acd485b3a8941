/*
 * Shows a toast and cancels it after the number of milliseconds given to makeText. The Android
 * length is chosen only as a starting point.
 */
package com.lorrafen.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A toast that stays for the given number of milliseconds instead of Android's two fixed lengths.
 */
public class TTToast
{
	private Toast mToast = null;
	private int nShowTime = 0;
	
	private TTToast(Context context, String strText, int nTime)
	{
		// Any time over 2000 ms starts with the long length, and the rest with the short one.
		mToast = Toast.makeText(context, strText, (nTime > 2000) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		nShowTime = nTime;
	}
	
	public static TTToast makeText(Context context, int nResId, int nTime)
	{
		return new TTToast(context, context.getResources().getString(nResId), nTime);
	}
	
	public static TTToast makeText(Context context, String strText, int nTime)
	{
		return new TTToast(context, strText, nTime);
	}
	
	public void show()
	{
		mToast.show();
		// The cancel is posted to the main looper and runs nShowTime ms after show. Each call to
		// show posts its own cancel.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			public void run()
			{
				mToast.cancel();
			}
		}, nShowTime);
	}
}
