/*
 * Robolectric tests that ACRA sends a handled exception to the StandIn server's crash endpoint
 * once a @Before has trimmed its field list through reflection and enabled it. report raises a
 * crash and waits until the server holds the given number of reports, so tests number their
 * crashes in order. The second test turns the log preference on and cuts the server off to show
 * that an unsent report stays in the files dir.
 */
package org.oblavo.ponyach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.util.Installation;
import org.junit.Before;
import org.junit.Test;

/** ACRA, as the application sets it up, hands a crash to HockeyAppReporter, which posts it to the crash service. */
public class CrashReportTest extends AppTest {

	/**
	 * Robolectric gives android.os.Build an instance field, on which ACRA's BUILD collector throws, losing every field
	 * collected after it (version, model, crash date). Collect without BUILD, which the reporter doesn't send.
	 */
	@Before
	@SuppressWarnings("unchecked")
	public void enableReports() throws Exception {
		// Reaches through private fields of ACRA's ErrorReporter and its data factory; a copy of
		// the field list without BUILD replaces the original.
		Field f = ErrorReporter.class.getDeclaredField("crashReportDataFactory");
		f.setAccessible(true);
		Object factory = f.get(ACRA.getErrorReporter());
		f = factory.getClass().getDeclaredField("crashReportFields");
		f.setAccessible(true);
		List<ReportField> fields = new ArrayList<ReportField>((List<ReportField>) f.get(factory));
		fields.remove(ReportField.BUILD);
		f.set(factory, fields);
		// Reports are enabled only after the field list is changed, so no crash is collected with
		// BUILD.
		ACRA.getErrorReporter().setEnabled(true);
	}

	private Map<String, String> report(String message, int count) throws Exception {
		ACRA.getErrorReporter().handleException(new IllegalStateException(message));
		// count is the total number of reports expected on the server, so it must grow by one with
		// each call.
		waitFor(() -> server.crashReports().size() == count);
		return server.crashReports().get(count - 1);
	}

	@Test
	public void aCrashReachesTheCrashService() throws Exception {
		Map<String, String> r = report("boom", 1);
		assertEquals("ACRA_FORM_KEY_PLACEHOLDER", r.get("key"));
		assertTrue(r.get("raw"), r.get("raw").matches("Package: org.oblavo.ponyach\nVersion: 1\nAndroid: " + Build.VERSION.RELEASE
				+ "\nManufacturer: " + Build.MANUFACTURER + "\nModel: " + Build.MODEL + "\nDate: \\w{3} \\w{3} .+\n\n"
				+ "java.lang.IllegalStateException: boom\n\tat org.oblavo.ponyach.CrashReportTest.report[\\s\\S]*"));
		// userID is the installation id ACRA keeps for the app.
		assertEquals(Installation.id(app()), r.get("userID"));
		// whole megabytes; without the crash-log preference no preferences and no log
		assertTrue(r.get("description"), r.get("description").matches(
				"HeapSize : \\d+\\.0MB\\.\tMaxMem = \\d+\\.0MB\\.\tFreeMem = \\d+\\.0MB\\.\t\nacra.syslog disabled"));
	}

	@Test
	public void theLogFollowsThePreferenceAndAReportThatCantBeSentIsKept() throws Exception {
		// acra.syslog.enable switches the preferences and log sections on; pref_name shows that
		// every preference gets listed.
		prefs().edit().putBoolean("acra.syslog.enable", true).putString("pref_name", "Пони").commit();
		String d = report("one", 1).get("description");
		// the memory line, every preference, then the log (no logcat here) and its end mark
		assertTrue(d, d.matches("HeapSize [^\n]+\nPrefsInfo:([^\n]+ = [^\n]*\n)+\n[\\s\\S]*Logcat Ended\n"));
		assertTrue(d, d.contains("pref_name = Пони\n") && d.contains("acra.syslog.enable = true\n"));
		// the crash service out of reach: the report is kept for a later send
		server.setUp(false);
		ACRA.getErrorReporter().handleException(new IllegalStateException("two"));
		// Waits until no SendWorker thread is alive, so the failed send has ended before the files
		// are counted.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().equals("org.acra.SendWorker")));
		assertEquals(1, app().getFilesDir().list((dir, name) -> name.endsWith(".stacktrace")).length);
		// reporting goes on (Robolectric's clock names every report file alike, so this one takes the kept one's place)
		server.setUp(true);
		assertTrue(report("three", 2).get("raw").contains("IllegalStateException: three"));
	}
}
