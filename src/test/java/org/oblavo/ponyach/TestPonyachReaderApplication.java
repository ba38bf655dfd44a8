/*
 * Swaps in a clean ACRA state before the app's own `onCreate`, then turns reporting off once it
 * has run, so each new application object in the same JVM can initialise.
 */
package org.oblavo.ponyach;

import java.lang.reflect.Field;

import org.acra.ACRA;

/**
 * Robolectric builds a new application for every test in one JVM, but ACRA keeps the first one in a static
 * field and refuses a second init. This forgets it first, and leaves crash reporting off until a test turns it on.
 */
public class TestPonyachReaderApplication extends PonyachReaderApplication {

	@Override
	public void onCreate() {
		try {
			Field app = ACRA.class.getDeclaredField("mApplication");
			app.setAccessible(true);
			app.set(null, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Clearing the default handler before and after `super.onCreate` drops one left by an
		// earlier test's application and any set during this start. Uncaught exceptions then reach
		// the test runner.
		Thread.setDefaultUncaughtExceptionHandler(null);
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(null);
		ACRA.getErrorReporter().setEnabled(false);
	}
}
