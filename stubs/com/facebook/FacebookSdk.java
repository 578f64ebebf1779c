package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK: nothing is posted from here.
 */
public final class FacebookSdk {

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
	}
}
