package com.syveno.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user does: the home screen from the launcher, a test started from its
 * button, and its result handed back on back.
 */
class AppDriver {

	static MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

	/** Taps the test's button on the home screen and opens the activity that it starts. */
	static <T extends Activity> T startTest(MainActivity main, int buttonId, Class<T> testClass) {
		main.findViewById(buttonId).performClick();
		Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
		ActivityController<T> screen = Robolectric.buildActivity(testClass, started).setup();
		screens.put(screen.get(), screen);
		return screen.get();
	}

	/**
	 * Answers the picker that the test started for a result, with the test in the background
	 * meanwhile, as on a phone.
	 */
	static void answerFromBackground(Activity test, Intent request, Intent answer) {
		ActivityController<?> screen = screens.get(test);
		screen.pause().saveInstanceState(new Bundle()).stop().restart();
		shadowOf(test).receiveResult(request, Activity.RESULT_OK, answer);
		screen.resume();
	}

	/** Presses back on the test, lets it close and hands what it returns to the home screen. */
	static void pressBackTo(MainActivity main, Activity test) {
		test.onBackPressed();
		assertTrue(test.isFinishing());
		screens.remove(test).pause().stop().destroy();
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(started, shadowOf(test).getResultCode(), shadowOf(test).getResultIntent());
	}

	/** Lets the main looper and the app's timers run until the condition holds. */
	static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(100);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Lets the main looper and the app's timers run for that long. */
	static void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitUntil(() -> System.currentTimeMillis() >= end, millis + 1000);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits until the score has counted up and its verdict shows in the status view; answers it. */
	static int awaitScore(Activity activity, int statusId) {
		waitUntil(() -> {
			String score = text(activity, R.id.resultCalcText);
			return score.matches("\\d+") && text(activity, statusId).replace('\n', ' ')
					.equals(activity.getString(Helpers.getResultText(Integer.parseInt(score))));
		}, 30000);
		return Integer.parseInt(text(activity, R.id.resultCalcText));
	}

	/** Shares the test's result: the preview text, then Post writes it as the photo's caption. */
	static void assertSharesScore(Activity test, int publishTextId, int score) {
		test.findViewById(R.id.resultFaceBookShare).performClick();
		String text = text(test, R.id.facebook_prevew_text);
		assertEquals(test.getString(publishTextId) + " " + score + "%\nThis means: " + test.getString(Helpers.getResultText(score)), text);
		test.findViewById(R.id.facebook_share_post).performClick();
		assertEquals(View.GONE, test.findViewById(R.id.facebook_share_dialog).getVisibility());
		assertTrue(ShadowLog.getLogsForTag("ShareDialog").get(0).msg.startsWith(text + "\n\n"));
	}

	/** Sets the test's next result on the prank screen that its prank button opens. */
	static PrankActivity setPrank(Activity test, int value) {
		test.findViewById(R.id.button_prank_settings).performClick();
		PrankActivity prank = Robolectric.buildActivity(PrankActivity.class, shadowOf(test).getNextStartedActivity()).setup().get();
		((SeekBar) prank.findViewById(R.id.prankValue)).setProgress(value);
		((CheckBox) prank.findViewById(R.id.prankEnabled)).performClick();
		prank.finish();
		return prank;
	}

	static void touch(View view, int action) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}
}
