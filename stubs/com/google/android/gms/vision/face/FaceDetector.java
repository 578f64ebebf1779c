package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

/**
 * Stand-in for Google Play services' on-device face detector. It is not operational here, as on
 * a phone whose face model has not been downloaded, and finds no face.
 */
public class FaceDetector {

	public static final int ALL_LANDMARKS = 1;
	public static final int ALL_CLASSIFICATIONS = 1;

	public boolean isOperational() {
		return false;
	}

	public SparseArray<Face> detect(Frame frame) {
		return new SparseArray<>();
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Builder setTrackingEnabled(boolean trackingEnabled) {
			return this;
		}

		public Builder setLandmarkType(int landmarkType) {
			return this;
		}

		public Builder setClassificationType(int classificationType) {
			return this;
		}

		public FaceDetector build() {
			return new FaceDetector();
		}
	}
}
