package com.pelveto.pelveto.pages;

import android.content.Context;

import com.pelveto.pelveto.ErrorReporting;
import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;
import com.pelveto.pelveto.offlineDictionaries.PelvetoJni;

import org.acra.ACRA;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * ACRA is set up from the application's ReportsCrashes annotation; a native crash logged in the previous run is
 * reported on the next start, custom reports, engine and uncaught exceptions go the same way, errors are counted per
 * app revision. The report server is not reachable here: the sender ACRA calls records what it would post and where.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

	/**
	 * What ACRA hands its sender: the URL the report goes to and the custom data it carries. Under Robolectric
	 * ACRA's collector of the Build constants fails (Robolectric adds an instance field to android.os.Build) and the
	 * report loses the fields collected after it, so the custom data is read from the reporter while it sends.
	 */
	static final LinkedBlockingQueue<String> SENT = new LinkedBlockingQueue<>();

	static final ReportSender SENDER = new ReportSender() {
		@Override
		public void send(Context inContext, CrashReportData inReport) {
			StringBuilder theReport = new StringBuilder(ACRA.getConfig().formUri());
			for (String theKey : new String[] {ErrorReporting.DATA_JNI_EXCEPTION_DATA, "reason", "FOLDER_CONTENT", ErrorReporting.DATA_APP_LOG}) {
				theReport.append("\n").append(theKey).append(" = ").append(ACRA.getErrorReporter().getCustomData(theKey));
			}
			SENT.add(theReport.toString());
		}
	};

	/** Deletes the registration file and reloads: the custom report that tells so. */
	private static String missingRegistrationReport(PelvetoApplication inApp) throws InterruptedException {
		new File(inApp.getFilesDir(), "offline_dictionaries_state.json").delete();
		OfflineDictionaryManager.getInstance().updateConfiguration("test");
		String theReport = SENT.poll(30, TimeUnit.SECONDS);
		assertTrue(theReport, theReport.contains("reason = reloadConfigurationFile(test): no local registration file found"));
		return theReport;
	}

	@Test
	public void reportsNativeCrashOfPreviousRunCustomReportsAndCountsErrors() throws Exception {
		PelvetoApplication theApp = PelvetoApplication.getAppContext();
		String theBase = "https://applog.crashreports.example/page/applog.php?os=android&r=21655&device=robolectric";
		assertEquals(theBase + "&count=0&error=AppCrash", ACRA.getConfig().formUri());
		ACRA.getErrorReporter().setReportSender(SENDER);

		// The previous run's signal handler left its log; the next start reports it when the engine is set up.
		File theLog = new File(theApp.getFilesDir(), "last_crash.log");
		try (FileOutputStream theStream = new FileOutputStream(theLog)) {
			theStream.write("signal 6 (SIGABRT) in startServer".getBytes());
		}
		theApp.onCreate();
		PelvetoJni.getInstance();
		assertFalse(theLog.exists());
		String theReport = SENT.poll(30, TimeUnit.SECONDS);
		assertTrue(theReport, theReport.startsWith(theBase + "&count=1&error=JniSignal\n"));
		assertTrue(theReport, theReport.contains("\njniExceptionData = signal 6 (SIGABRT) in startServer\n"));
		assertTrue(theReport, theReport.contains("\nappLog = {"));
		JSONObject theStats = new JSONObject(AppSettings.getCrashDataString());
		assertEquals("21655", theStats.getString("version"));
		assertEquals(1, theStats.getInt("count"));
		assertEquals("JniSignal", theStats.getString("error"));

		// 4 s later the report URL and custom data are back to those of a plain crash.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(theBase + "&count=1&error=AppCrash", ACRA.getConfig().formUri());
		assertEquals(null, ACRA.getErrorReporter().getCustomData(ErrorReporting.DATA_JNI_EXCEPTION_DATA));

		// A missing registration file is reported with the folder listing.
		theReport = missingRegistrationReport(theApp);
		assertFalse(theReport, theReport.contains("\nFOLDER_CONTENT = null"));
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

		// Exceptions the engine reports are counted with the others; the third error of this revision forces online mode.
		AppSettings.setConnectionMode(AppSettings.ConnectionMode.Offline);
		PelvetoJni.onJNIException("JniException", "std::bad_alloc");
		assertEquals(AppSettings.ConnectionMode.Offline, AppSettings.getConnectionMode());
		theReport = SENT.poll(30, TimeUnit.SECONDS);
		assertTrue(theReport, theReport.startsWith(theBase + "&count=2&error=JniException\njniExceptionData = std::bad_alloc\n"));
		PelvetoJni.onJNIException("JniException", "std::bad_alloc");
		assertEquals(AppSettings.ConnectionMode.Online, AppSettings.getConnectionMode());
		assertEquals(3, new JSONObject(AppSettings.getCrashDataString()).getInt("count"));
		assertTrue(SENT.poll(30, TimeUnit.SECONDS).startsWith(theBase + "&count=3&error=JniException\n"));
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

		// A start that finds no app log of a previous run (as after install) still sends its reports. An uncaught
		// exception is reported, then handed on to the application's handler, which logs it and ends the app.
		theApp.getSharedPreferences("com.pelveto.appLog", 0).edit().clear().commit();
		theApp.onCreate();
		theReport = missingRegistrationReport(theApp);
		assertTrue(theReport, theReport.endsWith("\nappLog = null"));
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		Throwable theCrash = new IllegalStateException("crash");
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), theCrash);
		theReport = SENT.poll(30, TimeUnit.SECONDS);
		assertTrue(theReport, theReport.startsWith(theBase + "&count=4&error=UncaughtJavaException\n"));
		boolean isHandedOn = false;
		for (ShadowLog.LogItem theItem : ShadowLog.getLogsForTag("PelvetoApplication")) {
			isHandedOn |= theItem.throwable == theCrash;
		}
		assertTrue(isHandedOn);
	}
}
