package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's photo content: the photos of one post.
 */
public class SharePhotoContent {

	private final List<SharePhoto> photos = new ArrayList<>();

	public List<SharePhoto> getPhotos() {
		return photos;
	}

	public static class Builder {
		private final SharePhotoContent content = new SharePhotoContent();

		public Builder addPhoto(SharePhoto photo) {
			content.photos.add(photo);
			return this;
		}

		public SharePhotoContent build() {
			return content;
		}
	}
}
