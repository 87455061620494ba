package com.talberix.jumptv;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
