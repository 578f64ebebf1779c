package com.syveno.v3;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shared helpers of all screens: ads, fonts, result texts, pictures and small animations.
 */
public class Helpers {

	/** Set by MainActivity for low and medium density screens. */
	public static boolean isLowDpi = false;

	/** The longest side, in pixels, of a photo decoded for showing. */
	public static final int MAX_IMAGE_SIZE = 400;

	private static final int BEAT_DURATION = 2000;

	/** Loads an ad into the banner with that id; returned so the activity can pause and resume it. */
	public static AdView InitAds(Activity activity, int viewId) {
		AdView adView = (AdView) activity.findViewById(viewId);
		if (adView != null)
			adView.loadAd(new AdRequest.Builder().build());
		return adView;
	}

	public static InterstitialAd requestInterstitialAd(Activity activity) {
		InterstitialAd interstitialAd = new InterstitialAd(activity);
		interstitialAd.loadAd(new AdRequest.Builder().build());
		return interstitialAd;
	}

	/**
	 * Shows the interstitial only when it is loaded, and runs onClosed once it is closed. On false
	 * nothing was shown and the caller runs its work itself.
	 */
	public static boolean maybeShowInterstitial(Activity activity, InterstitialAd interstitialAd, final Runnable onClosed) {
		if (interstitialAd == null || !interstitialAd.isLoaded())
			return false;
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				onClosed.run();
			}
		});
		interstitialAd.show();
		return true;
	}

	public static void setFont(Activity activity, int[] ids, String assetPath) {
		Typeface typeface = Typeface.createFromAsset(activity.getAssets(), assetPath);
		for (int id : ids) {
			View view = activity.findViewById(id);
			if (view instanceof TextView)
				((TextView) view).setTypeface(typeface);
		}
	}

	public static void fixFontSize(Activity activity, int[] ids) {
		if (!isLowDpi)
			return;
		for (int id : ids) {
			View view = activity.findViewById(id);
			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * 0.75f);
			}
		}
	}

	/** The verdict for a score from 0 to 100, from low to high. */
	public static int getResultText(int score) {
		if (score < 20)
			return R.string.result_text_1;
		if (score < 40)
			return R.string.result_text_2;
		if (score < 60)
			return R.string.result_text_3;
		if (score < 80)
			return R.string.result_text_4;
		return R.string.result_text_5;
	}

	public static Bitmap screenShot(View view) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Scales the view where View.setScaleX is missing (SDK < 11), through a kept animation. */
	public static void fixScaleXY(Activity activity, int id, float scaleX, float scaleY) {
		ScaleAnimation animation = new ScaleAnimation(scaleX, scaleX, scaleY, scaleY,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		keep(activity.findViewById(id), animation);
	}

	/** Turns the view where View.setRotation is missing (SDK < 11), through a kept animation. */
	public static void fixRotate(Activity activity, int id, float degrees) {
		RotateAnimation animation = new RotateAnimation(degrees, degrees,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		keep(activity.findViewById(id), animation);
	}

	private static void keep(View view, Animation animation) {
		animation.setDuration(0);
		animation.setFillAfter(true);
		view.startAnimation(animation);
	}

	public static String readRawTextFile(Context context, int rawId) {
		try (InputStream in = context.getResources().openRawResource(rawId)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int length;
			while ((length = in.read(buffer)) > 0)
				out.write(buffer, 0, length);
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/** The picture at path, within MAX_IMAGE_SIZE and turned upright; null when there is none. */
	public static Bitmap loadImage(String path) {
		if (!fileExists(path))
			return null;
		Bitmap bitmap = BitmapFactory.decodeFile(path, getOptimalBitmapOptions(path, MAX_IMAGE_SIZE));
		int orientation = readOrientation(path);
		if (bitmap != null && orientation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

	/** Decode options whose sample size keeps the picture within maxSize pixels a side. */
	public static BitmapFactory.Options getOptimalBitmapOptions(String path, int maxSize) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (bounds.outWidth / options.inSampleSize > maxSize || bounds.outHeight / options.inSampleSize > maxSize)
			options.inSampleSize *= 2;
		return options;
	}

	/** The degrees that the file's EXIF orientation asks for; 0 when it has none. */
	public static int readOrientation(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	public static boolean fileExists(String path) {
		return path != null && new File(path).exists();
	}

	public static float dipToPixels(Context context, float dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	/** Lets go of the drawables and callbacks of a view tree that is being destroyed. */
	public static void unbindDrawables(View view) {
		if (view == null)
			return;
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof ImageView)
			((ImageView) view).setImageDrawable(null);
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				unbindDrawables(group.getChildAt(i));
			group.removeAllViews();
		}
	}

	/** True the first time it is asked for that key only. */
	public static boolean checkIfFirstTime(SharedPreferences prefs, String key) {
		if (!prefs.getBoolean(key, true))
			return false;
		prefs.edit().putBoolean(key, false).commit();
		return true;
	}

	/** Fades the view in; a tap hides it again. */
	public static void showAnimatedMessage(Activity activity, int id) {
		final View view = activity.findViewById(id);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view.clearAnimation();
				view.setVisibility(View.GONE);
			}
		});
	}

	/** The two beat lines slide across width one after the other, in a loop, until stopBeat. */
	public static void startBeat(Activity activity, int id, int nextId, int width) {
		slide(activity.findViewById(id), 0, -width);
		slide(activity.findViewById(nextId), width, 0);
	}

	private static void slide(View view, float fromX, float toX) {
		TranslateAnimation animation = new TranslateAnimation(fromX, toX, 0, 0);
		animation.setDuration(BEAT_DURATION);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
	}

	public static void stopBeat(Activity activity, int id, int nextId) {
		activity.findViewById(id).clearAnimation();
		activity.findViewById(nextId).clearAnimation();
	}
}
