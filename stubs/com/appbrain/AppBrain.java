package com.appbrain;

import android.content.Context;

/**
 * Stand-in for the AppBrain ad service's SDK: only its remote settings are used here, and no
 * remote settings reach this app.
 */
public final class AppBrain {

	private static final RemoteSettings settings = new RemoteSettings();

	private AppBrain() {
	}

	public static void init(Context context) {
	}

	public static RemoteSettings getSettings() {
		return settings;
	}
}
