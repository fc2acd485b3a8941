/*
 * Part of the stand-in device (Robolectric is the host): Android parcels a broadcast's intent when
 * it is sent, so a sender may change and send the same Intent again (MainService sends one answer
 * as USER_BROADCAST, then as HOME_BROADCAST). Robolectric delivers the very object later, by
 * which time its action has changed; this sends a copy, as Android does.
 */
package com.lorrafen.host;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowBroadcastCopy extends ShadowContextImpl
{
	@Implementation
	@Override
	protected void sendBroadcast(Intent intent)
	{
		super.sendBroadcast(new Intent(intent));
	}
}
