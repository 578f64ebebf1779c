package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

/**
 * Stand-in for the Facebook SDK's share dialog. It can show photo content; show writes each
 * photo's caption to the log and posts nothing.
 */
public class ShareDialog {

	private static final String TAG = "ShareDialog";

	public ShareDialog(Activity activity) {
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
	}

	public static boolean canShow(Class<?> contentType) {
		return contentType == SharePhotoContent.class;
	}

	public static void show(Activity activity, SharePhotoContent content) {
		for (SharePhoto photo : content.getPhotos()) {
			Log.i(TAG, photo.getCaption());
		}
	}
}
