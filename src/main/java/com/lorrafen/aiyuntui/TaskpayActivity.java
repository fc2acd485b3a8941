package com.lorrafen.aiyuntui;

import android.app.Activity;

public class TaskpayActivity extends Activity
{
}
