package com.am.FruitZombie;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
