package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK: no ad is ever served here.
 */
public final class MobileAds {

	private MobileAds() {
	}

	public static void initialize(Context context, String applicationId) {
	}
}
