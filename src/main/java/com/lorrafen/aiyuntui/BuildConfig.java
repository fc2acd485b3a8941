package com.lorrafen.aiyuntui;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
