package com.ixrania.pad_xposed_free;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
