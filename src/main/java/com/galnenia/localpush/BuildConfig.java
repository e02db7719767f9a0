package com.galnenia.localpush;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
