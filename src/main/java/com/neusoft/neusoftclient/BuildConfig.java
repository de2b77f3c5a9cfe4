package com.neusoft.neusoftclient;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
