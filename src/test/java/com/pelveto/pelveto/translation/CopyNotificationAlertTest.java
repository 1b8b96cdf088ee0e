/*
 * The test runs with FourthStart as its application, so the stored count of 3 earlier starts makes
 * this run the fourth. It also uses HttpRequests in place of AsyncHttpClient.get, so the
 * configuration download is held instead of sent. After the main screen starts, the test answers
 * the held request with the bundled configuration, waits for the alert, accepts it and checks the
 * overlay permission request. It then returns a granted result and expects a service start.
 * instrumentedPackages covers the HTTP library so that Robolectric can shadow its class.
 */
package com.pelveto.pelveto.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.provider.Settings;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.translationService.TranslationService;

import cz.msebera.android.httpclient.Header;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/**
 * The copy-notification alert: after the dictionary configuration download on a start the
 * configuration names, the app offers the overlay permission the copy-to-translate service needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CopyNotificationAlertTest.FourthStart.class, shadows = CopyNotificationAlertTest.HttpRequests.class,
		instrumentedPackages = "com.loopj.android.http")
public class CopyNotificationAlertTest {

	/**
	 * Robolectric creates this application from the Config, so it is a FourthStart instance.
	 */
	private final Application application = RuntimeEnvironment.getApplication();

	/** The fourth start: the count of the earlier starts is stored before the application starts. */
	public static class FourthStart extends PelvetoApplication {
		@Override
		public void onCreate() {
			// commit writes the count synchronously, before super.onCreate can read it.
			getSharedPreferences("settings", MODE_PRIVATE).edit().putLong(AppSettings.APP_START_COUNT, 3).commit();
			super.onCreate();
		}
	}

	/** The dictionary configuration host is not reachable here: requests are kept for the test to answer. */
	@Implements(AsyncHttpClient.class)
	public static class HttpRequests {
		/**
		 * Handlers are keyed by URL, so a later request to the same URL replaces the earlier one.
		 * The map is static, so it outlives the test instance.
		 */
		static final Map<String, ResponseHandlerInterface> HANDLERS = new HashMap<>();

		@Implementation
		protected RequestHandle get(String inUrl, RequestParams inParameters, ResponseHandlerInterface inHandler) {
			HANDLERS.put(inUrl, inHandler);
			// No request is sent; only the handler is kept, and null is returned as the handle.
			return null;
		}
	}

	@Test
	public void copyNotificationAlertAfterConfigurationDownloadOffersThePermission() throws Exception {
		ShadowSettings.setCanDrawOverlays(false);
		ActivityController<MainActivity> theController = Robolectric.buildActivity(MainActivity.class).setup();
		// The URL is built from the same string resource and app version the app uses, so the
		// lookup below finds the stored handler.
		String theUrl = application.getString(R.string.url_dict_download, PelvetoApplication.getAppVersion());
		InputStream theStream = application.getAssets().open(application.getString(R.string.filename_dict_conf));
		// The delimiter \A matches only at the start of input, so next returns the whole stream as
		// a single token.
		String theConfiguration = new Scanner(theStream, "UTF-8").useDelimiter("\\A").next();
		theStream.close();
		// the host answers with the bundled configuration, its display rate raised from 30 to 100 so the draw always shows it
		assertTrue(theConfiguration.contains("\"copyNotificationAlertStartCounts\": [3, 10, 25]"));
		theConfiguration = theConfiguration.replace("\"copyNotificationAlertDisplayRate\": 30", "\"copyNotificationAlertDisplayRate\": 100");
		HttpRequests.HANDLERS.get(theUrl).sendSuccessMessage(200, new Header[0], theConfiguration.getBytes("UTF-8"));
		// Polls for up to 10 seconds of real time, advancing the main looper by 50 ms each round
		// and sleeping 10 ms so that work on other threads can progress.
		long theEnd = System.currentTimeMillis() + 10000;
		while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < theEnd) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowActivity.IntentForResult theRequest = shadowOf(theController.get()).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, theRequest.intent.getAction());
		assertEquals(TranslationService.OVERLAY_PERMISSION, theRequest.requestCode);
		// The screen is paused as when the settings screen covers it, and earlier service starts
		// are cleared, so the service checked at the end comes from the result.
		theController.pause();
		shadowOf(application).clearStartedServices();
		// The permission is reported granted before the result arrives, as after the user allowed
		// it.
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(theController.get()).receiveResult(theRequest.intent, Activity.RESULT_OK, null);
		assertNotNull(shadowOf(application).getNextStartedService());
	}
}
