/*
 * Part of the stand-in device (Robolectric is the host): Robolectric's ActivityThread has no system
 * context, so SDK 35's sandbox check fails inside LocalActivityManager.startActivity. No activity
 * of this app is a sandbox activity.
 */
package com.lorrafen.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority
{
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
	{
		return false;
	}
}
