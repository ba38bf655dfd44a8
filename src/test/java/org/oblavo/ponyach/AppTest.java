/*
 * Shared base for the Robolectric tests. Before each test a fresh StandIn server is started with
 * boards b and d, and after each test the application's onTerminate is called. Tests drive the app
 * through launchMain and startNext, which build activities from the intents the app itself
 * produces. They use waitFor to let the main looper run while background work finishes.
 */
package org.oblavo.ponyach;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/**
 * Base of the tests: the stand-in server with boards b and d, and waiting while the main looper runs.
 */
@RunWith(PonyachTestRunner.class)
public abstract class AppTest {

	/**
	 * Set anew before every test; subclasses post threads and switch the server's reachability
	 * through it.
	 */
	protected StandIn server;

	@Before
	public void startServer() {
		server = StandIn.start("b", "d");
	}

	@After
	public void stopApp() {
		// Ends the application after each test so its state does not carry into the next one.
		RuntimeEnvironment.getApplication().onTerminate();
	}

	protected PonyachReaderApplication app() {
		return (PonyachReaderApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each round idles the main looper by 20 ms so posted callbacks run, and the real
			// sleep gives worker threads time. The condition is checked before the clock, so one
			// last check always runs before the failure.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Starts the launcher activity the way Android does: the manifest names it. */
	@SuppressWarnings("unchecked")
	protected PonyachReaderMain launchMain() throws Exception {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// The class comes from the launch intent's component, so the test follows whatever the
		// manifest declares as launcher; the cast to PonyachReaderMain fails if that is another
		// activity.
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		return (PonyachReaderMain) Robolectric.buildActivity(main, launch).setup().get();
	}

	/** Starts the activity that the given one asked for last. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T startNext(Activity from) throws Exception {
		// getNextStartedActivity takes the recorded intent off the shadow, so each call consumes
		// one start.
		Intent next = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
	}

	protected static android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
}
