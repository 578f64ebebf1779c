/*
 * Drives the finger test screen in Robolectric. Each test opens it from the home screen's button,
 * sends touches to the left and right overlay panels, presses calculate and reads the number back
 * from the fingerprint status view. The tests check that calculate is enabled only after two held
 * scans, and that the score reaches the home screen and the reopened test. They also check that a
 * prank value replaces just one calculation before the test's own score is stored, and that
 * restart and back return no score.
 */
package com.syveno.v3;

import static com.syveno.v3.AppDriver.assertSharesScore;
import static com.syveno.v3.AppDriver.awaitScore;
import static com.syveno.v3.AppDriver.idle;
import static com.syveno.v3.AppDriver.pressBackTo;
import static com.syveno.v3.AppDriver.setPrank;
import static com.syveno.v3.AppDriver.startMain;
import static com.syveno.v3.AppDriver.startTest;
import static com.syveno.v3.AppDriver.text;
import static com.syveno.v3.AppDriver.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FingerTestActivityTest {

	/** Holds a finger on the panel through the scan, or lifts it at once. */
	private static void scan(FingerTestActivity test, int overlayId, boolean hold) {
		View overlay = test.findViewById(overlayId);
		touch(overlay, MotionEvent.ACTION_DOWN);
		if (hold)
			idle(2100);
		touch(overlay, MotionEvent.ACTION_UP);
	}

	/**
	 * Scans left, then right, both held, and then clicks calculate. The score is whatever
	 * awaitScore reads from the fingerprint status, so callers start from a new or restarted
	 * screen.
	 */
	private static int scanBothAndCalculate(FingerTestActivity test) {
		scan(test, R.id.left_overlay, true);
		scan(test, R.id.right_overlay, true);
		test.findViewById(R.id.resultCalcResultButton).performClick();
		return awaitScore(test, R.id.fingerprintStatus);
	}

	@Test
	public void heldScansEnableCalculateAndTheScoreIsReturnedAndRestored() {
		MainActivity main = startMain();
		FingerTestActivity test = startTest(main, R.id.finger_test_button, FingerTestActivity.class);
		View calc = test.findViewById(R.id.resultCalcResultButton);
		scan(test, R.id.left_overlay, true);
		// A quick lift on the right panel leaves calculate disabled even though the left scan was
		// held.
		scan(test, R.id.right_overlay, false);
		assertFalse(calc.isEnabled());
		scan(test, R.id.right_overlay, true);
		assertTrue(calc.isEnabled());

		calc.performClick();
		int score = awaitScore(test, R.id.fingerprintStatus);
		assertTrue(score >= 0 && score <= 100);

		pressBackTo(main, test);
		assertEquals(String.valueOf(score), text(main, R.id.finger_test_text_result));
		FingerTestActivity reopened = startTest(main, R.id.finger_test_button, FingerTestActivity.class);
		assertEquals(String.valueOf(score), text(reopened, R.id.resultCalcText));
	}

	@Test
	public void prankValueShowsOnceThenTheTestsOwnScore() {
		FingerTestActivity test = startTest(startMain(), R.id.finger_test_button, FingerTestActivity.class);
		// The prank screen for this test must use the finger test background resource and show the
		// value that was set.
		PrankActivity prank = setPrank(test, 42);
		assertEquals(R.drawable.background_finger_test,
				shadowOf(prank.findViewById(R.id.prankPanel).getBackground()).getCreatedFromResId());
		assertEquals("42", text(prank, R.id.prankValueText));

		// The first calculation after the prank is set returns exactly the prank value, not a
		// measured score.
		assertEquals(42, scanBothAndCalculate(test));

		test.findViewById(R.id.resultRestart).performClick();
		// After restart, the second calculation is the test's own score. The prank's enabled flag
		// is now stored as false, and only this score is kept under FINGER_PREF_KEY.
		int own = scanBothAndCalculate(test);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(test);
		assertFalse(prefs.getBoolean("fingerPrank.res_1_enabled", true));
		assertEquals(own, prefs.getInt(FingerTestActivity.FINGER_PREF_KEY, -1));
	}

	@Test
	public void shareAndRestart() {
		FingerTestActivity test = startTest(startMain(), R.id.finger_test_button, FingerTestActivity.class);
		int score = scanBothAndCalculate(test);

		assertSharesScore(test, R.string.finger_publish_text, score);

		test.findViewById(R.id.resultRestart).performClick();
		assertEquals(test.getString(R.string.how_do_you_fit), text(test, R.id.fingerprintStatus));
		assertFalse(test.findViewById(R.id.resultCalcResultButton).isEnabled());
		test.onBackPressed();
		// Backing out after a restart returns -1 as TEST_RESULT. The default of 0 keeps a missing
		// extra from passing as -1.
		assertEquals(-1, shadowOf(test).getResultIntent().getIntExtra(MainActivity.TEST_RESULT, 0));
	}
}
