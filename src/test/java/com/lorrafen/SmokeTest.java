package com.lorrafen;

import static org.junit.Assert.assertEquals;

import com.lorrafen.aiyuntui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest
{
	@Test
	public void resourcesLoad()
	{
		assertEquals("爱云推", RuntimeEnvironment.getApplication().getString(R.string.app_name));
	}
}
