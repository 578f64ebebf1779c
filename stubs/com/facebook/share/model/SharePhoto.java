package com.facebook.share.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the Facebook SDK's photo to share: a picture with its caption.
 */
public class SharePhoto {

	private String caption;

	public String getCaption() {
		return caption;
	}

	public static class Builder {
		private final SharePhoto photo = new SharePhoto();

		public Builder setBitmap(Bitmap bitmap) {
			return this;
		}

		public Builder setCaption(String caption) {
			photo.caption = caption;
			return this;
		}

		public SharePhoto build() {
			return photo;
		}
	}
}
