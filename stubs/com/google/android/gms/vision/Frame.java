package com.google.android.gms.vision;

import android.graphics.Bitmap;

/**
 * Stand-in for Google Play services' vision frame: the picture handed to a detector.
 */
public class Frame {

	public static class Builder {
		public Builder setBitmap(Bitmap bitmap) {
			return this;
		}

		public Frame build() {
			return new Frame();
		}
	}
}
