package com.lanmevia.solar.view;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
