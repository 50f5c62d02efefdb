package com.eldano.merchant;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
