package com.syveno.v3;

import android.os.Bundle;

/**
 * A photo of the heart test: a stock photo by drawable id, or the user's photo by file path, with
 * the heart rate measured while it was shown.
 */
public class PhotoSelection {

	private int photoResId = -1;
	private String photoFilePath = null;
	private int avgBeat = 0;

	public PhotoSelection(int photoResId) {
		this.photoResId = photoResId;
	}

	public PhotoSelection(String photoFilePath) {
		this.photoFilePath = photoFilePath;
	}

	public PhotoSelection(Bundle bundle) {
		photoResId = bundle.getInt("photoResId", -1);
		photoFilePath = bundle.getString("photoFilePath");
		avgBeat = bundle.getInt("avgBeat");
	}

	public Bundle asBundle() {
		Bundle bundle = new Bundle();
		bundle.putInt("photoResId", photoResId);
		bundle.putString("photoFilePath", photoFilePath);
		bundle.putInt("avgBeat", avgBeat);
		return bundle;
	}

	/** -1 for the user's photo. */
	public int getPhotoResId() {
		return photoResId;
	}

	public String getPhotoFilePath() {
		return photoFilePath;
	}

	public void setAvgBeat(int avgBeat) {
		this.avgBeat = avgBeat;
	}
}
