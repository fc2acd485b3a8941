package com.lorrafen.aiyuntui;

import android.app.Activity;

public class PswdActivity extends Activity
{
}
