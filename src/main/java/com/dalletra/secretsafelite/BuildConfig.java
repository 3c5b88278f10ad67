package com.dalletra.secretsafelite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
