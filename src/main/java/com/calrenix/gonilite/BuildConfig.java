package com.calrenix.gonilite;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
