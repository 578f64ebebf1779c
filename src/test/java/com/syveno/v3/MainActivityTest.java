/*
 * Exercises the home screen. Each test builds it with startMain and drives it by clicks and by
 * results fed back through the shadow's receiveResult. It checks the initial titles and '?'
 * scores, the consent dialog that is asked once and remembered in localPreferences, and that each
 * button starts its test with its request code and a fromReminder extra. It also checks how scores
 * are shown, stored and averaged, the share preview and its posted caption, reset after
 * confirmation, the about dialog, the spinning panel, and the exit panel's reminder alarm and
 * notification.
 */
package com.syveno.v3;

import static com.syveno.v3.AppDriver.idle;
import static com.syveno.v3.AppDriver.runFor;
import static com.syveno.v3.AppDriver.startMain;
import static com.syveno.v3.AppDriver.text;
import static com.syveno.v3.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.RotateAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The five per-test result views; each reads '?' while its score is unknown.
	 */
	private static final int[] RESULT_IDS = { R.id.finger_test_text_result, R.id.name_test_text_result,
			R.id.date_test_text_result, R.id.image_test_text_result, R.id.heart_test_text_result };

	/**
	 * Clicks a test button, takes the intent it started and answers RESULT_OK with the score in
	 * TEST_RESULT. The test activity itself is never built.
	 */
	private static void giveResult(MainActivity main, int buttonId, int score) {
		main.findViewById(buttonId).performClick();
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(MainActivity.TEST_RESULT, score));
	}

	@Test
	public void startShowsTestsUnknownScoresAndAsksConsentOnce() {
		MainActivity main = startMain();
		assertEquals("Love Tests", text(main, R.id.titleText));
		assertEquals("Finger", text(main, R.id.finger_test_text));
		assertEquals("Heart", text(main, R.id.heart_test_text));
		for (int id : RESULT_IDS)
			assertEquals("?", text(main, id));
		assertEquals("?", text(main, R.id.heartResultText));

		AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("EU Consent", shadowOf(consent).getTitle().toString());
		// The neutral button accepts and stores isFirstRun as false. After reset clears the last
		// dialog, a second startMain shows no dialog.
		consent.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle(100);
		assertFalse(main.getSharedPreferences("localPreferences", Context.MODE_PRIVATE).getBoolean("isFirstRun", true));

		ShadowAlertDialog.reset();
		startMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void consentCancelClosesTheApp() {
		MainActivity main = startMain();
		// The negative button refuses consent, and the home screen finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertTrue(main.isFinishing());
	}

	@Test
	public void eachButtonStartsItsTestForResult() {
		MainActivity main = startMain();
		int[] buttons = { R.id.finger_test_button, R.id.name_test_button, R.id.date_test_button, R.id.image_test_button, R.id.heart_test_button };
		Class<?>[] tests = { FingerTestActivity.class, NameTestActivity.class, DateTestActivity.class, ImageTestActivity.class, HeartTestActivity.class };
		int[] requests = { MainActivity.FINGER_TEST_REQUEST, MainActivity.NAME_TEST_REQUEST, MainActivity.DATE_TEST_REQUEST,
				MainActivity.IMAGE_TEST_REQUEST, MainActivity.HEART_TEST_REQUEST };
		// Buttons, test classes and request codes are matched by index, five of each.
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(tests[i].getName(), started.intent.getComponent().getClassName());
			assertEquals(requests[i], started.requestCode);
			assertTrue(started.intent.hasExtra("fromReminder"));
		}
	}

	@Test
	public void resultsAreShownStoredAndAveraged() {
		MainActivity main = startMain();
		giveResult(main, R.id.finger_test_button, 70);
		giveResult(main, R.id.date_test_button, 85);
		giveResult(main, R.id.heart_test_button, 90);

		assertEquals("70", text(main, R.id.finger_test_text_result));
		assertEquals("85", text(main, R.id.date_test_text_result));
		assertEquals("90", text(main, R.id.heart_test_text_result));
		assertEquals("?", text(main, R.id.name_test_text_result));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// Scores are stored in the default preferences under the test's name, such as finger and
		// heart.
		assertEquals(70, prefs.getInt("finger", -1));
		assertEquals(90, prefs.getInt("heart", -1));

		// (70 + 85 + 90) / 3 counts up to 81, and the status turns to its verdict.
		waitUntil(() -> text(main, R.id.heartResultText).equals("81"), 10000);
		// Two more seconds let the status change once the count-up ends. An average of 81 gives
		// result_text_5, shown with each space turned into a line break.
		idle(2000);
		assertEquals(main.getString(R.string.result_text_5).replace(" ", "\n"), text(main, R.id.resultStatus));
	}

	@Test
	public void shareShowsPreviewAndPostsTheCaption() {
		MainActivity main = startMain();
		View share = main.findViewById(R.id.resultFaceBookShare);
		View panel = main.findViewById(R.id.facebook_share_dialog);
		assertFalse(share.isEnabled());

		giveResult(main, R.id.finger_test_button, 70);
		giveResult(main, R.id.name_test_button, 50);
		// Share starts disabled with no scores; it is checked again after onResume, with two
		// results stored.
		main.onResume();
		assertTrue(share.isEnabled());

		share.performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		String text = text(main, R.id.facebook_prevew_text);
		// (70 + 50) / 2 = 60 gives the 60% and its verdict in the preview.
		assertEquals("I took 2 love tests and we fit together 60%\nThis means: A great match", text);

		main.findViewById(R.id.facebook_share_post).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		// Posting logs the caption under the ShareDialog tag, followed by a blank line and further
		// text, and hides the panel.
		assertTrue(ShadowLog.getLogsForTag("ShareDialog").get(0).msg.startsWith(text + "\n\n"));

		share.performClick();
		main.findViewById(R.id.facebook_share_cancel).performClick();
		assertEquals(View.GONE, panel.getVisibility());

		share.performClick();
		// Back while the panel is shown closes only the panel, and the home screen keeps running.
		main.onBackPressed();
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(main.isFinishing());
	}

	@Test
	public void shareRightAfterStartAveragesTheStoredScores() {
		// commit writes the two scores at once, before start. Sharing straight away averages them:
		// (70 + 90) / 2 = 80.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("finger", 70).putInt("date", 90).commit();
		MainActivity main = startMain();
		main.findViewById(R.id.resultFaceBookShare).performClick();
		assertEquals("I took 2 love tests and we fit together 80%\nThis means: " + main.getString(Helpers.getResultText(80)),
				text(main, R.id.facebook_prevew_text));
	}

	@Test
	public void resetAllClearsEveryScoreAfterYes() {
		MainActivity main = startMain();
		giveResult(main, R.id.finger_test_button, 70);
		giveResult(main, R.id.image_test_button, 40);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// Two more keys are stored by hand so that the reset is also seen to remove them.
		prefs.edit().putInt("lastFingerTest_result", 70).putInt("lastNameTest_result", 12).commit();
		// The average counts up on timers (one from the start, one per result); they end first.
		runFor(6000);
		// (70 + 40) / 2 = 55, shown once the count-up timers have run out.
		assertEquals("55", text(main, R.id.heartResultText));

		main.findViewById(R.id.resultRestart).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.are_you_sure_reset), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);

		for (int id : RESULT_IDS)
			assertEquals("?", text(main, id));
		assertEquals("?", text(main, R.id.heartResultText));
		assertFalse(prefs.contains("finger"));
		assertFalse(prefs.contains("image"));
		assertFalse(prefs.contains("lastFingerTest_result"));
		assertFalse(prefs.contains("lastNameTest_result"));
		assertFalse(main.findViewById(R.id.resultFaceBookShare).isEnabled());
	}

	@Test
	public void aboutShowsTheRawAboutText() throws Exception {
		MainActivity main = startMain();
		// Menu item 0 opens About. Its message must equal about.txt read as UTF-8 from the
		// project's source tree, relative to the working directory.
		shadowOf(main).clickMenuItem(0);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About", shadowOf(about).getTitle().toString());
		String expected = new String(Files.readAllBytes(Paths.get("src/main/res/raw/about.txt")), StandardCharsets.UTF_8);
		assertEquals(expected, shadowOf(about).getMessage().toString());
	}

	@Test
	public void tappingTheAverageSpinsThePanelAgain() {
		MainActivity main = startMain();
		View panel = main.findViewById(R.id.testPanel);
		// After 4 s of idling the spin has ended and its animation has been cleared.
		idle(4000);
		assertNull(panel.getAnimation());
		// The spin stops on one of the five places, 72 degrees apart.
		assertEquals(0.5f, panel.getRotation() % 72, 0.001f);

		main.findViewById(R.id.heartResultText).performClick();
		assertTrue(panel.getAnimation() instanceof RotateAnimation);
	}

	@Test
	public void exitPanelSetsTheChosenReminder() throws Exception {
		MainActivity main = startMain();
		// The first back shows the exit panel instead of finishing. Choosing three days finishes
		// and schedules the reminder.
		main.onBackPressed();
		assertEquals(View.VISIBLE, main.findViewById(R.id.exit_dialog).getVisibility());
		assertFalse(main.isFinishing());
		main.findViewById(R.id.reminderThreeDaysButton).performClick();
		assertTrue(main.isFinishing());
		assertEquals(main.getString(R.string.reminder_text), shadowOf(remindIn(main, 3)).getContentText().toString());

		MainActivity again = startMain();
		// Two backs in a row finish with the 30-day reminder and its long text.
		again.onBackPressed();
		again.onBackPressed();
		assertTrue(again.isFinishing());
		assertEquals(main.getString(R.string.reminder_text_long), shadowOf(remindIn(again, 30)).getContentText().toString());
	}

	/** Checks that the reminder alarm is set that many days ahead, lets it go off and answers its notification. */
	private static Notification remindIn(Context context, int days) throws Exception {
		// The alarm must fall within 2 minutes of now plus the given days, which allows for the
		// time between scheduling and this check. Sending its PendingIntent posts the notification
		// that is returned.
		ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		long expected = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days);
		assertEquals(expected, alarm.triggerAtTime, TimeUnit.MINUTES.toMillis(2));
		alarm.operation.send();
		idle(100);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(notifications).getAllNotifications().get(0);
	}

	@Test
	public void reminderNotificationOpensHomeWithFromReminder() throws Exception {
		MainActivity main = startMain();
		main.onBackPressed();
		main.findViewById(R.id.reminderWeekButton).performClick();
		Notification notification = remindIn(main, 7);
		assertEquals(main.getString(R.string.reminder_text), shadowOf(notification).getContentText().toString());
		// Sending the notification's content intent starts MainActivity through the application.
		notification.contentIntent.send();
		Intent opened = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

		try {
			// A home screen built from that intent passes fromReminder true to the test it starts.
			MainActivity fromReminder = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
			fromReminder.findViewById(R.id.date_test_button).performClick();
			Intent test = shadowOf(fromReminder).getNextStartedActivityForResult().intent;
			assertTrue(test.getBooleanExtra("fromReminder", false));
		} finally {
			// fromReminder is kept across starts; a start that carries it false sets it back.
			Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fromReminder", false)).create();
		}
	}
}
