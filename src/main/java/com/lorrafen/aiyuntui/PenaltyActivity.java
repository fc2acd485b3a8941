package com.lorrafen.aiyuntui;

import android.app.Activity;

public class PenaltyActivity extends Activity
{
}
