package com.quavozo.tales;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
