/*
 * Robolectric tests of the name test screen, opened from the main screen through the AppDriver
 * helpers. The calculate helper fills both name fields, clicks the calculate button and reads the
 * shown result as an integer. One test checks the score's range and status text, that the main
 * screen shows the score after going back, and that reopening restores it until restart. The other
 * checks when calculate is enabled.
 */
package com.syveno.v3;

import static com.syveno.v3.AppDriver.pressBackTo;
import static com.syveno.v3.AppDriver.startMain;
import static com.syveno.v3.AppDriver.startTest;
import static com.syveno.v3.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NameTestActivityTest {

	private static int calculate(NameTestActivity test, String first, String second) {
		((EditText) test.findViewById(R.id.firstName)).setText(first);
		((EditText) test.findViewById(R.id.secondName)).setText(second);
		test.findViewById(R.id.resultCalcResultButton).performClick();
		// Parsing fails with NumberFormatException if the click left a non-number, such as the "?"
		// shown before calculating.
		return Integer.parseInt(text(test, R.id.resultCalcText));
	}

	@Test
	public void twoNamesGiveTheSameScoreThatTheHomeScreenShows() {
		MainActivity main = startMain();
		NameTestActivity test = startTest(main, R.id.name_test_button, NameTestActivity.class);
		int score = calculate(test, "Romeo", "Juliet");
		assertTrue(score >= 0 && score <= 100);
		// The status must be the string resource Helpers picks for this score.
		assertEquals(test.getString(Helpers.getResultText(score)), text(test, R.id.nameStatus));

		pressBackTo(main, test);
		assertEquals(String.valueOf(score), text(main, R.id.name_test_text_result));

		NameTestActivity reopened = startTest(main, R.id.name_test_button, NameTestActivity.class);
		assertEquals(String.valueOf(score), text(reopened, R.id.resultCalcText));
		assertEquals("Juliet", text(reopened, R.id.secondName));
		reopened.findViewById(R.id.resultRestart).performClick();
		assertEquals("?", text(reopened, R.id.resultCalcText));
		// After restart, the same two names must yield the same score again.
		assertEquals(score, calculate(reopened, "Romeo", "Juliet"));
	}

	@Test
	public void anEmptyNameLeavesCalculateDisabled() {
		NameTestActivity test = startTest(startMain(), R.id.name_test_button, NameTestActivity.class);
		View calc = test.findViewById(R.id.resultCalcResultButton);
		assertFalse(calc.isEnabled());
		((EditText) test.findViewById(R.id.firstName)).setText("Romeo");
		assertFalse(calc.isEnabled());
		((EditText) test.findViewById(R.id.secondName)).setText("Juliet");
		assertTrue(calc.isEnabled());
		((EditText) test.findViewById(R.id.firstName)).setText(" ");
		assertFalse(calc.isEnabled());
	}
}
