package com.velnevio.raeapp;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
