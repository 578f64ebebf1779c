package com.syveno.v3;

/**
 * Decoding of camera preview frames.
 */
public class ImageProcessing {

	/**
	 * Decodes a YUV 4:2:0 semi-planar frame (NV21: the Y plane, then interleaved V and U at half
	 * resolution) to RGB, and returns the average of each colour over the whole frame.
	 */
	public static ColorStats decodeYUV420SPtoRedAvg(byte[] yuv420sp, int width, int height) {
		final int frameSize = width * height;
		long sumRed = 0, sumGreen = 0, sumBlue = 0;
		for (int j = 0, yp = 0; j < height; j++) {
			int uvp = frameSize + (j >> 1) * width;
			int u = 0, v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = Math.max(0, (0xff & yuv420sp[yp]) - 16);
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}
				int y1192 = 1192 * y;
				sumRed += clamp(y1192 + 1634 * v);
				sumGreen += clamp(y1192 - 833 * v - 400 * u);
				sumBlue += clamp(y1192 + 2066 * u);
			}
		}
		return new ColorStats((int) (sumRed / frameSize), (int) (sumGreen / frameSize), (int) (sumBlue / frameSize));
	}

	/** An 18-bit colour value scaled down to 0..255. */
	private static int clamp(int value) {
		return Math.max(0, Math.min(262143, value)) >> 10;
	}
}
