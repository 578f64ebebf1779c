/*
 * Immutable holder for the three channel averages that ImageProcessing.decodeYUV420SPtoRedAvg
 * builds from a preview frame, where each is 0..255; toString prints them in R, G, B order.
 */
package com.syveno.v3;

/**
 * The average red, green and blue of a camera frame.
 */
public class ColorStats {

	private final int avgRed;
	private final int avgGreen;
	private final int avgBlue;

	public ColorStats(int avgRed, int avgGreen, int avgBlue) {
		this.avgRed = avgRed;
		this.avgGreen = avgGreen;
		this.avgBlue = avgBlue;
	}

	public int getAvgRed() {
		return avgRed;
	}

	public int getAvgGreen() {
		return avgGreen;
	}

	public int getAvgBlue() {
		return avgBlue;
	}

	@Override
	public String toString() {
		return "R: " + avgRed + " G: " + avgGreen + " B: " + avgBlue;
	}
}
