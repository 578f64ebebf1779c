package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads SDK's full-screen ad: none ever loads here, so none shows.
 */
public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void setAdListener(AdListener listener) {
	}

	public void show() {
	}
}
