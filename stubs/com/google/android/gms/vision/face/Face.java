package com.google.android.gms.vision.face;

import android.graphics.PointF;

/**
 * Stand-in for Google Play services' detected face: where it stands in the frame. The stand-in
 * detector finds none.
 */
public class Face {

	private final PointF position = new PointF();
	private float width;
	private float height;

	public PointF getPosition() {
		return position;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}
}
