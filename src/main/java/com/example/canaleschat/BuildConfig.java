package com.example.canaleschat;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
