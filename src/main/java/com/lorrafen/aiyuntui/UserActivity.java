package com.lorrafen.aiyuntui;

import android.app.Activity;

public class UserActivity extends Activity
{
}
