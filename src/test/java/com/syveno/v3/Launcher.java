package com.syveno.v3;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app under Robolectric as a tap on its icon does, and prints what the home screen
 * shows: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.syveno.v3.Launcher
 */
public class Launcher {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(LauncherRun.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		// Robolectric's main thread is no daemon: without exit the JVM would wait for it.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
