/*
 * Meant to be run by Launcher through JUnitCore. It resolves the MAIN/LAUNCHER activity of this
 * package and builds it with that same intent. It then idles the main looper for 5 s and prints
 * depth-first the non-empty text of every shown view, then the title and message of the latest
 * dialog if it is still showing.
 */
package com.syveno.v3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The launcher's part: finds the MAIN/LAUNCHER activity in the manifest, takes it through create,
 * start and resume, and prints the text of the views that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// The resolved class name is set as the intent's component, so the built activity receives
		// the same intent a launcher would send.
		ActivityInfo info = context.getPackageManager().resolveActivity(launcher, 0).activityInfo;
		launcher.setClassName(info.packageName, info.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.name);
		Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
		// Five seconds on the main looper let delayed posts run before anything is printed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		System.out.println("== " + info.name);
		print(activity.getWindow().getDecorView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("== dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
	}

	private static void print(View view) {
		// isShown also checks ancestors, so a hidden view is skipped along with its whole subtree.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
