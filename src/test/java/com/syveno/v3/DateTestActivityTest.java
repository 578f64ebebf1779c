/*
 * Robolectric tests of the date test screen, driven through AppDriver as a user would. Picking two
 * dates in the DatePickerDialog sets both zodiac icons and enables Calculate. The tests check the
 * sign boundary dates, and that the score is cached under a key built from both dates, returned to
 * the home screen on back and restored on reopen. They also check score ranges by sign links, and
 * sharing and restart.
 */
package com.syveno.v3;

import static com.syveno.v3.AppDriver.assertSharesScore;
import static com.syveno.v3.AppDriver.awaitScore;
import static com.syveno.v3.AppDriver.idle;
import static com.syveno.v3.AppDriver.pressBackTo;
import static com.syveno.v3.AppDriver.startMain;
import static com.syveno.v3.AppDriver.startTest;
import static com.syveno.v3.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DateTestActivityTest {

	private static void pickDate(DateTestActivity test, int buttonId, int year, int month, int day) {
		test.findViewById(buttonId).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Posted work on the main looper is run before the caller asserts on icons or buttons.
		idle(100);
	}

	private static int iconOf(DateTestActivity test, int id) {
		// The resource the icon's drawable was created from identifies which sign is shown.
		return shadowOf(((ImageView) test.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Picks the two dates (year, zero-based month, day) and calculates their likeness. */
	private static int calculate(DateTestActivity test, int[] yours, int[] partners) {
		pickDate(test, R.id.pickDate1, yours[0], yours[1], yours[2]);
		pickDate(test, R.id.pickDate2, partners[0], partners[1], partners[2]);
		test.findViewById(R.id.resultCalcResultButton).performClick();
		return awaitScore(test, R.id.dateStatus);
	}

	@Test
	public void datesFindTheirSignsAndEnableCalculate() {
		DateTestActivity test = startTest(startMain(), R.id.date_test_button, DateTestActivity.class);
		View calc = test.findViewById(R.id.resultCalcResultButton);
		pickDate(test, R.id.pickDate1, 1990, 0, 5);
		assertEquals(R.drawable.zodiac_capricorn, iconOf(test, R.id.your_zodiac_icon));
		// With only one date picked, Calculate stays off.
		assertFalse(calc.isEnabled());
		pickDate(test, R.id.pickDate2, 1985, 7, 12);
		assertEquals(R.drawable.zodiac_leo, iconOf(test, R.id.partner_zodiac_icon));
		assertTrue(calc.isEnabled());

		test.findViewById(R.id.partner_zodiac_icon).performClick();
		AlertDialog sign = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Lion (Leo)", shadowOf(sign).getTitle().toString());
		assertTrue(shadowOf(sign).getMessage().toString().startsWith("Warm and proud"));
	}

	@Test
	public void signsFollowTheirDateRanges() {
		DateTestActivity test = startTest(startMain(), R.id.date_test_button, DateTestActivity.class);
		// Each entry is {zero-based month, day}. In order they are 22 Dec and 19 Jan (Capricorn),
		// 20 Jan (Aquarius), 20 Mar (Pisces), 21 Mar (Aries) and 21 Dec (Sagittarius), so each
		// sits on one side of a sign boundary.
		int[][] dates = { { 11, 22 }, { 0, 19 }, { 0, 20 }, { 2, 20 }, { 2, 21 }, { 11, 21 } };
		int[] signs = { R.drawable.zodiac_capricorn, R.drawable.zodiac_capricorn, R.drawable.zodiac_aquarius,
				R.drawable.zodiac_pisces, R.drawable.zodiac_aries, R.drawable.zodiac_sagittarius };
		for (int i = 0; i < dates.length; i++) {
			pickDate(test, R.id.pickDate1, 2000, dates[i][0], dates[i][1]);
			assertEquals(signs[i], iconOf(test, R.id.your_zodiac_icon));
		}
	}

	@Test
	public void likenessIsCachedPerPairReturnedAndRestored() {
		MainActivity main = startMain();
		DateTestActivity test = startTest(main, R.id.date_test_button, DateTestActivity.class);
		int score = calculate(test, new int[] { 1990, 0, 5 }, new int[] { 1985, 7, 12 });
		// Capricorn has no link to Leo: 50 plus noise that only rises.
		assertTrue(score >= 50 && score <= 100);
		// The key is your date, then the partner's, each as day.month.year with a zero-based
		// month: 5 Jan 1990 becomes "5.0.1990" and 12 Aug 1985 becomes "12.7.1985".
		assertEquals(score, PreferenceManager.getDefaultSharedPreferences(test).getInt("5.0.1990-12.7.1985", -1));

		pressBackTo(main, test);
		assertEquals(String.valueOf(score), text(main, R.id.date_test_text_result));

		DateTestActivity reopened = startTest(main, R.id.date_test_button, DateTestActivity.class);
		assertEquals(String.valueOf(score), text(reopened, R.id.resultCalcText));
		// The reopened screen shows the stored score with the date pickers locked.
		assertFalse(reopened.findViewById(R.id.pickDate1).isEnabled());

		reopened.findViewById(R.id.resultRestart).performClick();
		// After restart, the same two dates read the cached score, not a new noisy one.
		assertEquals(score, calculate(reopened, new int[] { 1990, 0, 5 }, new int[] { 1985, 7, 12 }));
	}

	@Test
	public void linksScoreSameElementsHighAndClashingLowForEachPairOfDates() {
		DateTestActivity test = startTest(startMain(), R.id.date_test_button, DateTestActivity.class);
		// The dates are 1 Apr (Aries) and 12 Aug (Leo).
		int aries_leo = calculate(test, new int[] { 1990, 3, 1 }, new int[] { 1991, 7, 12 });
		assertTrue(aries_leo >= 90 && aries_leo <= 100);

		test.findViewById(R.id.resultRestart).performClick();
		// The dates are 1 Dec (Sagittarius) and 1 May (Taurus).
		int sagittarius_taurus = calculate(test, new int[] { 1990, 11, 1 }, new int[] { 1985, 4, 1 });
		assertTrue(sagittarius_taurus >= 50);
		// 11 Feb and 1 Dec have the same digits; the pair has a score of its own.
		test.findViewById(R.id.resultRestart).performClick();
		int aquarius_taurus = calculate(test, new int[] { 1990, 1, 11 }, new int[] { 1985, 4, 1 });
		// Below 40 falls in the two lowest verdict bands of Helpers.getResultText.
		assertTrue(aquarius_taurus >= 0 && aquarius_taurus < 40);
	}

	@Test
	public void shareAndRestart() {
		DateTestActivity test = startTest(startMain(), R.id.date_test_button, DateTestActivity.class);
		int score = calculate(test, new int[] { 1990, 0, 5 }, new int[] { 1985, 7, 12 });

		assertSharesScore(test, R.string.birthday_publish_text, score);

		test.findViewById(R.id.resultRestart).performClick();
		assertEquals(test.getString(R.string.how_do_you_fit), text(test, R.id.dateStatus));
		// Restart also puts the first date's label back to its prompt.
		assertEquals(test.getString(R.string.select_date2), text(test, R.id.firstDateText));
		assertTrue(test.findViewById(R.id.pickDate1).isEnabled());
		assertFalse(test.findViewById(R.id.resultCalcResultButton).isEnabled());
		test.onBackPressed();
		// The default of 0 means that reading -1 proves the screen put -1 as its result.
		assertEquals(-1, shadowOf(test).getResultIntent().getIntExtra(MainActivity.TEST_RESULT, 0));
	}
}
