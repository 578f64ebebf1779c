/*
 * Drives the heart-rate test. A photo is supplied through the gallery chooser, then the test waits
 * for start and for the camera, and feeds hand-built NV21 frames straight into the camera's
 * preview callback. The activity's started, camera and abort fields are static, so the tests reach
 * them by reflection. They reset started before each test, poll camera to learn when measuring has
 * ended, and read abort and the instance's runThread to check how a run stops. Covered cases:
 * enabling start, denied gallery permission, a full measurement at a known beat, leaving mid-run,
 * a run blocked between waits, and a missing finger.
 */
package com.syveno.v3;

import static com.syveno.v3.AppDriver.answerFromBackground;
import static com.syveno.v3.AppDriver.assertSharesScore;
import static com.syveno.v3.AppDriver.awaitScore;
import static com.syveno.v3.AppDriver.idle;
import static com.syveno.v3.AppDriver.pressBackTo;
import static com.syveno.v3.AppDriver.runFor;
import static com.syveno.v3.AppDriver.startMain;
import static com.syveno.v3.AppDriver.startTest;
import static com.syveno.v3.AppDriver.text;
import static com.syveno.v3.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The heart test keeps its measurement in static fields, as the camera's preview callback is
 * static: these tests share them, each starting as a new process does, with no run under way.
 */
@RunWith(RobolectricTestRunner.class)
public class HeartTestActivityTest {

	/**
	 * Context-menu item id of the gallery choice, as passed to onContextItemSelected;
	 * ImageTestActivityTest uses the same value.
	 */
	private static final int FROM_GALLERY = 1;

	/**
	 * Registers a 500 ms duration for the shutter-click resource so that ShadowMediaPlayer has
	 * media info when the app plays it. It also clears the static started flag, which a test in
	 * the same JVM may have left true.
	 */
	@Before
	public void knowTheClickWithNoRunStarted() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.syveno.v3/" + R.raw.shutter_click),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		field("started").set(null, false);
	}

	/**
	 * Grants storage and camera for the whole application. A test that skips this meets the
	 * explanation dialog instead, as refusedOrCancelledGalleryPermissionShowsTheStartPanelAgain
	 * shows.
	 */
	private static void grant() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
	}

	/**
	 * Opens the photo menu and chooses the gallery. It then takes the chooser intent the activity
	 * started and hands it, with a 64x64 PNG from the cache dir as the picked data, to
	 * answerFromBackground.
	 */
	private static void choosePhoto(HeartTestActivity test) throws Exception {
		test.findViewById(R.id.pickPhotoButton).performClick();
		test.onContextItemSelected(new RoboMenuItem(FROM_GALLERY));
		Intent chooser = shadowOf(test).getNextStartedActivityForResult().intent;
		Uri photo = Uri.fromFile(ImageTestActivityTest.galleryPhoto("her.png", 64, 64));
		answerFromBackground(test, chooser, new Intent().setData(photo));
	}

	/** A preview frame (NV21) of one colour, as the camera sees a fingertip lit by the torch. */
	private static byte[] frame(Camera camera, int red, int green, int blue) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		int pixels = size.width * size.height;
		// NV21 holds width*height luma bytes followed by half as many chroma bytes, with one V,U
		// pair for each 2x2 block of pixels.
		byte[] nv21 = new byte[pixels * 3 / 2];
		// BT.601 luma, the same for every pixel. For red 200, green 20 and blue 20: 51.4 + 10.08 +
		// 1.96 + 16 = 79.44, stored as 79.
		Arrays.fill(nv21, 0, pixels, (byte) (0.257 * red + 0.504 * green + 0.098 * blue + 16));
		for (int i = pixels; i < nv21.length; i += 2) {
			// NV21 puts V before U. For 200, 20, 20 that gives V = 87.8 - 7.36 - 1.42 + 128 ≈ 207
			// and U ≈ 101; the byte cast keeps the low 8 bits.
			nv21[i] = (byte) (0.439 * red - 0.368 * green - 0.071 * blue + 128);
			nv21[i + 1] = (byte) (-0.148 * red - 0.291 * green + 0.439 * blue + 128);
		}
		return nv21;
	}

	/**
	 * Finds a field declared on HeartTestActivity and opens it for reflection. An unknown name
	 * becomes an unchecked exception, so callers and lambdas need no checked handling for it.
	 */
	private static Field field(String name) {
		try {
			Field field = HeartTestActivity.class.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A null camera means none is held, which previewFramesMeasureTheHeartRateAndEndInAScore uses
	 * as its signal that measuring is over.
	 */
	private static Camera heartCamera() throws Exception {
		return (Camera) field("camera").get(null);
	}

	/** Hands the camera one preview frame, then lets the app run for as long as the next takes to come. */
	private static void feed(byte[] frame, long start, long timeoutMillis) throws Exception {
		// The timeout is measured from the caller's start before each frame, so a loop whose end
		// never comes fails instead of hanging.
		assertTrue("timed out", System.currentTimeMillis() - start < timeoutMillis);
		shadowOf(heartCamera()).invokePreviewCallback(frame);
		// Advances the app's looper 40 ms and also lets 30 ms of real time pass. Callers choose
		// frames by System.currentTimeMillis, and the run thread runs on real time.
		idle(40);
		Thread.sleep(30);
	}

	/**
	 * Waits up to 10 s for start to be enabled, then up to 10 s for the static camera to be set,
	 * and only then clicks start. The lambda wraps reflection errors so that waitUntil needs no
	 * checked exceptions.
	 */
	private static HeartTestActivity startWithPhoto(MainActivity main) throws Exception {
		HeartTestActivity test = startTest(main, R.id.heart_test_button, HeartTestActivity.class);
		choosePhoto(test);
		waitUntil(() -> test.findViewById(R.id.startButton).isEnabled(), 10000);
		waitUntil(() -> {
			try {
				return heartCamera() != null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 10000);
		test.findViewById(R.id.startButton).performClick();
		return test;
	}

	@Test
	public void aPhotoFromTheGalleryEnablesStart() throws Exception {
		grant();
		HeartTestActivity test = startTest(startMain(), R.id.heart_test_button, HeartTestActivity.class);
		// Start stays disabled until a photo has been chosen.
		assertFalse(test.findViewById(R.id.startButton).isEnabled());
		choosePhoto(test);
		waitUntil(() -> test.findViewById(R.id.startButton).isEnabled(), 10000);
		assertEquals(test.getString(R.string.cover_camera_with_finger_and_click_to_start), text(test, R.id.startCountDownText));
		assertEquals(View.VISIBLE, test.findViewById(R.id.initPanel).getVisibility());
	}

	/**
	 * With no permissions granted, choosing the gallery hides the start panel and shows an
	 * explanation dialog. The dialog is returned for the caller to answer.
	 */
	private static AlertDialog explainGalleryPermission(HeartTestActivity test) {
		test.findViewById(R.id.pickPhotoButton).performClick();
		test.onContextItemSelected(new RoboMenuItem(FROM_GALLERY));
		assertEquals(View.INVISIBLE, test.findViewById(R.id.initPanel).getVisibility());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void refusedOrCancelledGalleryPermissionShowsTheStartPanelAgain() {
		HeartTestActivity test = startTest(startMain(), R.id.heart_test_button, HeartTestActivity.class);
		explainGalleryPermission(test).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		// The storage permission is requested only after the positive button. The denial is then
		// fed back by hand through onRequestPermissionsResult, which must bring back the start
		// panel.
		org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(test).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		test.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(View.VISIBLE, test.findViewById(R.id.initPanel).getVisibility());

		// The negative button, and then back on the dialog, must each show the start panel again
		// too.
		explainGalleryPermission(test).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertEquals(View.VISIBLE, test.findViewById(R.id.initPanel).getVisibility());

		explainGalleryPermission(test).onBackPressed();
		idle(100);
		assertEquals(View.VISIBLE, test.findViewById(R.id.initPanel).getVisibility());
	}

	@Test
	public void previewFramesMeasureTheHeartRateAndEndInAScore() throws Exception {
		grant();
		MainActivity main = startMain();
		HeartTestActivity test = startWithPhoto(main);
		assertEquals(View.VISIBLE, test.findViewById(R.id.instructionTest).getVisibility());
		Camera camera = heartCamera();
		// The red average falls for 250 ms once every 833 ms: 72 beats a minute.
		byte[] high = frame(camera, 200, 20, 20);
		byte[] low = frame(camera, 180, 20, 20);
		long start = System.currentTimeMillis();
		// The camera is let go once the last photo has been measured; a finger on it never pauses.
		while (heartCamera() != null) {
			// The pause panel must stay hidden on every pass while covered-lens frames are fed.
			assertNotEquals(View.VISIBLE, test.findViewById(R.id.adsPanel).getVisibility());
			// Picks low for the first 250 ms of each 833 ms period of wall-clock time, since
			// start. 60000 / 833 ≈ 72 beats, and the check below allows a shown rate of 60 to 84.
			feed((System.currentTimeMillis() - start) % 833 < 250 ? low : high, start, 90000);
		}
		int rate = Integer.parseInt(text(test, R.id.beatRateText));
		assertTrue("rate " + rate, rate >= 60 && rate <= 84);

		// The score appears on the slide counter after the rate. It must lie in 0..100 and appear
		// in the heart publish text when shared.
		int score = awaitScore(test, R.id.slideCounter);
		assertTrue(score >= 0 && score <= 100);
		assertSharesScore(test, R.string.heart_publish_text, score);

		pressBackTo(main, test);
		assertEquals(String.valueOf(score), text(main, R.id.heart_test_text_result));
		HeartTestActivity reopened = startTest(main, R.id.heart_test_button, HeartTestActivity.class);
		assertEquals(String.valueOf(score), text(reopened, R.id.resultCalcText));
		// The instruction shows on the first visit only.
		assertEquals(View.GONE, reopened.findViewById(R.id.instructionTest).getVisibility());
		reopened.findViewById(R.id.resultRestart).performClick();
		assertEquals(View.VISIBLE, reopened.findViewById(R.id.initPanel).getVisibility());
		assertEquals(View.INVISIBLE, reopened.findViewById(R.id.resultCalcText).getVisibility());
		reopened.onBackPressed();
		// After restart, backing out returns -1 as TEST_RESULT, with 0 as the default so that a
		// missing extra fails.
		assertEquals(-1, shadowOf(reopened).getResultIntent().getIntExtra(MainActivity.TEST_RESULT, 0));
	}

	@Test
	public void leavingMidCountDownOrMidMeasurementStopsItsRun() throws Exception {
		grant();
		MainActivity main = startMain();
		HeartTestActivity leftCounting = startWithPhoto(main);
		pressBackTo(main, leftCounting);
		// Lets 3.5 s pass after the first screen is left in its count-down. A second screen is
		// then left once its count-down reads 9s.
		runFor(3500);
		HeartTestActivity left = startWithPhoto(main);
		waitUntil(() -> text(left, R.id.countDownText).equals("9s"), 10000);
		pressBackTo(main, left);

		HeartTestActivity test = startWithPhoto(main);
		byte[] finger = frame(heartCamera(), 200, 20, 20);
		View countDown = test.findViewById(R.id.countDownText);
		List<String> shown = new ArrayList<>();
		long start = System.currentTimeMillis();
		// Only this screen's run counts the photo down, one second a tick.
		while (shown.size() < 4) {
			feed(finger, start, 20000);
			String now = text(test, R.id.countDownText);
			// A value is recorded only while the count-down is visible and only when it differs
			// from the last recorded one, so repeats across frames give one entry.
			if (countDown.getVisibility() == View.VISIBLE && (shown.isEmpty() || !now.equals(shown.get(shown.size() - 1))))
				shown.add(now);
		}
		assertEquals(Arrays.asList("10s", "9s", "8s", "7s"), shown);
		pressBackTo(main, test);
	}

	@Test
	public void aRunStoppedBetweenItsWaitsEnds() throws Exception {
		grant();
		HeartTestActivity test = startWithPhoto(startMain());
		waitUntil(() -> text(test, R.id.countDownText).equals("9s"), 10000);
		// runThread is read from this activity instance, while abort is read as a static field.
		Thread run = (Thread) field("runThread").get(test);
		Field abort = field("abort");
		// Holding the UI's queue keeps the run out of its waits, posting the next second, until
		// leaving the screen sets abort.
		Object queue = Looper.getMainLooper().getQueue();
		// The helper thread holds the main looper's MessageQueue monitor until abort turns true.
		// Enqueuing a message synchronizes on that queue, so a post from the run thread blocks on
		// it.
		new Thread(() -> {
			synchronized (queue) {
				try {
					while (!abort.getBoolean(null))
						Thread.sleep(1);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}).start();
		long start = System.currentTimeMillis();
		// Polls every 10 ms, for at most 5 s, until the run thread is BLOCKED, that is, waiting to
		// enter the held queue monitor.
		while (run.getState() != Thread.State.BLOCKED) {
			assertTrue("timed out", System.currentTimeMillis() - start < 5000);
			Thread.sleep(10);
		}
		AtomicBoolean wentOn = new AtomicBoolean();
		Thread leaving = Thread.currentThread();
		// A watchdog joins the run for up to 1 s. If the run is still alive it records that and
		// interrupts this thread, so that onDestroy's wait ends and the assertion below fails.
		new Thread(() -> {
			try {
				run.join(1000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// A run that went on would keep the leaving below waiting for it.
			if (run.isAlive()) {
				wentOn.set(true);
				leaving.interrupt();
			}
		}).start();
		// onDestroy runs directly on the test thread. The test passes only if the run thread has
		// ended within the watchdog's second.
		test.onDestroy();
		assertFalse(wentOn.get());
	}

	@Test
	public void aMissingFingerPausesWithTheResumePanel() throws Exception {
		grant();
		HeartTestActivity test = startWithPhoto(startMain());
		Camera camera = heartCamera();
		// Daylight on an uncovered lens: green and blue as bright as red.
		byte[] uncovered = frame(camera, 150, 150, 150);
		View panel = test.findViewById(R.id.adsPanel);
		long start = System.currentTimeMillis();
		// Feeds uncovered frames until the pause panel becomes visible, failing after 20 s.
		while (panel.getVisibility() != View.VISIBLE) {
			feed(uncovered, start, 20000);
		}
		assertEquals(test.getString(R.string.pause_finger_missing), text(test, R.id.pauseAdsText));
		View resume = test.findViewById(R.id.continueAfterAdButton);
		assertFalse(resume.isEnabled());
		// Resume is offered after a 5 s count-down. It is left untouched: the paused run then
		// waits for good and does not take the measurement windows of a later run.
		waitUntil(resume::isEnabled, 10000);
		assertEquals(test.getString(R.string.click_to_resume), text(test, R.id.continueCountDownText));
	}
}
