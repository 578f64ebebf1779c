/*
 * Drives the two-photo test. Each photo is picked from the gallery by returning a file URI to the
 * chooser request, or taken from the camera preview. Apart from a prank value, the score depends
 * only on the two file paths, as scoreOf works out. The tests cover when calculate is enabled, the
 * score formula and its preference key, both photos on the home screen, the one-time prank, and
 * that restart and back drop the stored left photo.
 */
package com.syveno.v3;

import static com.syveno.v3.AppDriver.assertSharesScore;
import static com.syveno.v3.AppDriver.awaitScore;
import static com.syveno.v3.AppDriver.pressBackTo;
import static com.syveno.v3.AppDriver.setPrank;
import static com.syveno.v3.AppDriver.startMain;
import static com.syveno.v3.AppDriver.startTest;
import static com.syveno.v3.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageTestActivityTest {

	/**
	 * Context-menu item ids of the two photo sources, passed to onContextItemSelected.
	 */
	private static final int FROM_CAMERA = 0;
	private static final int FROM_GALLERY = 1;

	/**
	 * Runs before each test. It grants storage and camera so that picks need no permission dialog,
	 * and registers the shutter click's duration with ShadowMediaPlayer.
	 */
	@Before
	public void grantAndKnowTheClick() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.syveno.v3/" + R.raw.shutter_click),
				new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** A picture of that size in the gallery. */
	static File galleryPhoto(String name, int width, int height) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/**
	 * Opens the pick menu for the given side and chooses the gallery. It then returns RESULT_OK
	 * with the file's URI to the chooser request that the activity started.
	 */
	private static void pickFromGallery(ImageTestActivity test, int pickId, File photo) {
		test.findViewById(pickId).performClick();
		test.onContextItemSelected(new RoboMenuItem(FROM_GALLERY));
		Intent chooser = shadowOf(test).getNextStartedActivityForResult().intent;
		shadowOf(test).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	/**
	 * Clicks calculate and reads the resulting number from the image status view.
	 */
	private static int calculate(ImageTestActivity test) {
		test.findViewById(R.id.resultCalcResultButton).performClick();
		return awaitScore(test, R.id.imageStatus);
	}

	@Test
	public void photosFromCameraAndGalleryEnableCalculate() throws Exception {
		// Registers a back-facing camera at index 0 so that the camera choice has a camera to
		// open.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ImageTestActivity test = startTest(startMain(), R.id.image_test_button, ImageTestActivity.class);
		View calc = test.findViewById(R.id.resultCalcResultButton);

		test.findViewById(R.id.left_pick_photo).performClick();
		test.onContextItemSelected(new RoboMenuItem(FROM_CAMERA));
		View preview = test.findViewById(R.id.left_preview);
		assertEquals(View.VISIBLE, preview.getVisibility());
		// Clicking the preview takes the left picture and hides its selector, but one photo alone
		// keeps calculate disabled.
		preview.performClick();
		assertEquals(View.INVISIBLE, test.findViewById(R.id.left_select_photo).getVisibility());
		assertFalse(calc.isEnabled());

		pickFromGallery(test, R.id.right_pick_photo, galleryPhoto("right.png", 64, 64));
		assertNotNull(((ImageView) test.findViewById(R.id.right_image)).getDrawable());
		assertTrue(calc.isEnabled());
	}

	/** The score of two photos, from their paths' hashes. */
	private static int scoreOf(File left, File right) {
		// The two absolute-path hashes are added as ints, wrapping on overflow, then passed
		// through Math.abs and taken modulo 1000 before halving by 2000. A remainder of 500, for
		// example, gives x = 0.25.
		double x = (Math.abs(right.getAbsolutePath().hashCode() + left.getAbsolutePath().hashCode()) % 1000) / 2000.0;
		// At x = 0.25 this gives 0.003397852^0.25 ≈ 0.2414, and 118 * 0.7586 ≈ 89.5, truncated to
		// 89. Near x = 0.5 the curve reaches about 111, so it is clamped to 100.
		return (int) Math.max(0, Math.min(100, 118 * (1 - Math.pow(0.003397852285573806, x))));
	}

	@Test
	public void scoreComesFromThePathsAndTheHomeScreenShowsBothPhotos() throws Exception {
		MainActivity main = startMain();
		ImageTestActivity test = startTest(main, R.id.image_test_button, ImageTestActivity.class);
		File left = galleryPhoto("left.png", 64, 64);
		File right = galleryPhoto("right.png", 1000, 700);
		pickFromGallery(test, R.id.left_pick_photo, left);
		pickFromGallery(test, R.id.right_pick_photo, right);
		int score = calculate(test);

		assertEquals(scoreOf(left, right), score);
		// The score is also stored under a key made of the right path hash's absolute value, a
		// dash, then the left's. Locale.US keeps the digits ASCII.
		assertEquals(score, PreferenceManager.getDefaultSharedPreferences(test).getInt(String.format(Locale.US, "%d-%d",
				Math.abs(right.getAbsolutePath().hashCode()), Math.abs(left.getAbsolutePath().hashCode())), -1));

		pressBackTo(main, test);
		assertEquals(String.valueOf(score), text(main, R.id.image_test_text_result));
		assertEquals(View.VISIBLE, main.findViewById(R.id.leftPhotoMainFrame).getVisibility());
		// The large photo is decoded at a quarter of its size, within 400 pixels a side.
		assertEquals(250, ((ImageView) main.findViewById(R.id.rightPhotoMain)).getDrawable().getIntrinsicWidth());

		// Reopening shows the stored score. After restart the same two files must give the same
		// score again.
		ImageTestActivity reopened = startTest(main, R.id.image_test_button, ImageTestActivity.class);
		assertEquals(String.valueOf(score), text(reopened, R.id.resultCalcText));
		reopened.findViewById(R.id.resultRestart).performClick();
		pickFromGallery(reopened, R.id.left_pick_photo, left);
		pickFromGallery(reopened, R.id.right_pick_photo, right);
		assertEquals(score, calculate(reopened));
	}

	@Test
	public void prankValueShowsOnceThenRestartWaitsForTwoNewPhotos() throws Exception {
		ImageTestActivity test = startTest(startMain(), R.id.image_test_button, ImageTestActivity.class);
		// The prank value 12 replaces only the first calculation. After restart, one new photo
		// keeps calculate disabled, and the new pair then gets the path-based score.
		setPrank(test, 12);
		File left = galleryPhoto("left.png", 64, 64);
		File right = galleryPhoto("right.png", 64, 64);
		pickFromGallery(test, R.id.left_pick_photo, left);
		pickFromGallery(test, R.id.right_pick_photo, right);
		assertEquals(12, calculate(test));

		test.findViewById(R.id.resultRestart).performClick();
		pickFromGallery(test, R.id.left_pick_photo, left);
		assertFalse(test.findViewById(R.id.resultCalcResultButton).isEnabled());
		pickFromGallery(test, R.id.right_pick_photo, right);
		assertEquals(scoreOf(left, right), calculate(test));
	}

	@Test
	public void shareAndRestart() throws Exception {
		ImageTestActivity test = startTest(startMain(), R.id.image_test_button, ImageTestActivity.class);
		pickFromGallery(test, R.id.left_pick_photo, galleryPhoto("left.png", 64, 64));
		pickFromGallery(test, R.id.right_pick_photo, galleryPhoto("right.png", 64, 64));
		int score = calculate(test);

		assertSharesScore(test, R.string.photo_publish_text, score);

		test.findViewById(R.id.resultRestart).performClick();
		assertEquals(test.getString(R.string.how_do_you_fit), text(test, R.id.imageStatus));
		assertTrue(test.findViewById(R.id.left_pick_photo).isEnabled());
		assertFalse(test.findViewById(R.id.resultCalcResultButton).isEnabled());
		test.onBackPressed();
		// After restart and back, no left-photo preference remains stored.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(test).contains(ImageTestActivity.IMAGE_TEST_PHOTO_LEFT_PREF));
	}
}
