package com.pelveto.pelveto.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryActivity;
import com.pelveto.pelveto.translationService.TranslationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

/**
 * The copy-to-translate service: a word copied in another app is searched in the bundled data and
 * shown in the overlay; the service follows boot, its restart alarm and the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CopyToTranslateTest {

	private Application application;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		ShadowSettings.setCanDrawOverlays(true);
	}

	/** Leaving a screen hands the service its mode (as SettingsActivity.onPause does); the system starts the service. */
	private TranslationService startService() {
		TranslationService.setTranslationMode(AppSettings.newTranslationMode());
		Intent theIntent = shadowOf(application).getNextStartedService();
		assertEquals(TranslationService.class.getName(), theIntent.getComponent().getClassName());
		return Robolectric.buildService(TranslationService.class, theIntent).create().startCommand(0, 1).get();
	}

	/** Copies a text in another app, a while after the last copy. */
	private void copy(String inText) throws Exception {
		ClipboardManager theManager = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
		AppSettings.setClipboardLastWordTime(0);
		theManager.setPrimaryClip(ClipData.newPlainText("copied", inText));
		idle(2, 50);
	}

	/** The text the overlay shows once its animation ended (the first search waits for the installation of the data). */
	private static String shownText(TranslationService inService) throws Exception {
		View theView = inService.getView();
		long theEnd = System.currentTimeMillis() + 20000;
		while ((theView.getVisibility() != View.VISIBLE || inService.getTeaser().getAnimation() != null) &&
				System.currentTimeMillis() < theEnd) {
			idle(1, 50);
		}
		return ((TextView) theView.findViewById(R.id.textView)).getText().toString();
	}

	/** Lets the install thread and the main looper run: inSteps steps of inMillis milliseconds. */
	private static void idle(int inSteps, int inMillis) throws Exception {
		for (int i = 0; i < inSteps; i++) {
			ShadowLooper.idleMainLooper(inMillis, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}

	@Test
	public void copiedWordShowsTranslationUntilTimeoutAndTapSearchesItsPair() throws Exception {
		AppSettings.setUsedLanguagePairs(new HashSet<>(Arrays.asList("deen", "fren")));
		// data left by the app's previous version: it is replaced once, not at each search
		File theData = TranslationService.getInstallationFolder();
		Files.write(new File(theData, "version").toPath(), "1.1.0".getBytes("UTF-8"));
		TranslationService theService = startService();
		View theView = theService.getView();
		ShadowWindowManagerImpl theWindows = Shadow.extract(theService.getWindowManager());
		assertTrue(theWindows.getViews().contains(theView));
		assertEquals(View.GONE, theView.getVisibility());

		copy("Haus");
		assertEquals("Haus noun  house \u00b7 home \u00b7 building", shownText(theService));
		save(theView, "/tmp/translate-overlay.png");
		File theKept = new File(theData, "deen/kept");
		assertTrue(theKept.createNewFile());
		idle(45, 100);
		assertEquals(View.VISIBLE, theView.getVisibility());
		idle(15, 100);
		assertEquals(View.GONE, theView.getVisibility());

		copy("chien");
		assertEquals("chien noun  dog", shownText(theService));
		assertTrue(theKept.exists());
		theService.getTeaser().performClick();
		Intent theIntent = shadowOf(application).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), theIntent.getComponent().getClassName());
		// the system hands a SEND intent's text over as its clip data when it starts the activity
		theIntent.setClipData(ClipData.newPlainText(null, theIntent.getStringExtra(Intent.EXTRA_TEXT)));
		MainActivity theActivity = Robolectric.buildActivity(MainActivity.class, theIntent).setup().get();
		assertEquals("chien", ((EditText) theActivity.findViewById(R.id.editTextSearch)).getText().toString());
		assertEquals("fren", AppSettings.getCurrentDictionary());
	}

	@Test
	public void copiedTextsAreSearchedOnlyWhenTheRulesAllow() throws Exception {
		AppSettings.setTranslationServiceLanguage("de");
		AppSettings.setUsedLanguagePairs(Collections.singleton("deen"));
		TranslationService theService = startService();

		// from the device language into the translation language of the reverse translation
		copy("dog");
		assertEquals("dog noun  Hund", shownText(theService));
		// swiped up
		long theTime = SystemClock.uptimeMillis();
		View theTeaser = theService.getTeaser();
		theTeaser.dispatchTouchEvent(MotionEvent.obtain(theTime, theTime, MotionEvent.ACTION_DOWN, 100, 200, 0));
		theTeaser.dispatchTouchEvent(MotionEvent.obtain(theTime, theTime + 10, MotionEvent.ACTION_MOVE, 100, 150, 0));
		theTeaser.dispatchTouchEvent(MotionEvent.obtain(theTime, theTime + 20, MotionEvent.ACTION_UP, 100, 100, 0));
		idle(10, 100);
		assertEquals(View.GONE, theService.getView().getVisibility());

		// passwords, URLs and long texts are not searched; nor a copy within a second of the last
		String[] theTexts = {"pa55word", "user@example", "https://example.com/dog", new String(new char[80]).replace('\0', 'a')};
		for (String theText : theTexts) {
			copy(theText);
			assertEquals(View.GONE, theService.getView().getVisibility());
			assertEquals("dog", AppSettings.getClipboardLastWord());
		}
		ClipboardManager theManager = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
		AppSettings.setClipboardLastWordTime(System.currentTimeMillis() / 1000);
		theManager.setPrimaryClip(ClipData.newPlainText("copied", "cat"));
		assertEquals("dog", AppSettings.getClipboardLastWord());
		// a word without entry shows nothing
		copy("Xyzzy");
		assertEquals(View.GONE, theService.getView().getVisibility());
		assertEquals("Xyzzy", AppSettings.getClipboardLastWord());

		// found only in a dictionary not in use: the download hint, which opens the offline dictionaries
		copy("chien");
		assertEquals("Download the offline dictionary French \u21c6 English to translate \u201cchien\u201d.", shownText(theService));
		theService.getTeaser().performClick();
		assertEquals(OfflineDictionaryActivity.class.getName(),
				shadowOf(application).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serviceRestartsOnBootAndAlarmAndPausesWhileMainScreenIsInFront() throws Exception {
		TranslationService.setTranslationMode(AppSettings.newTranslationMode());
		shadowOf(application).clearStartedServices();
		ShadowAlarmManager theAlarms = shadowOf((AlarmManager) application.getSystemService(Context.ALARM_SERVICE));
		theAlarms.getScheduledAlarms().clear();

		application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(1, 10);
		assertNotNull(shadowOf(application).getNextStartedService());
		ShadowAlarmManager.ScheduledAlarm theAlarm = theAlarms.peekNextScheduledAlarm();
		assertEquals(TranslationService.SERVICE_RESTART, shadowOf(theAlarm.operation).getSavedIntent().getAction());

		theAlarm.operation.send();
		idle(1, 10);
		assertNotNull(shadowOf(application).getNextStartedService());
		// the service's stop broadcast (onDestroy of a stopped service) starts nothing
		Robolectric.buildService(TranslationService.class).create().destroy();
		idle(1, 10);
		assertNull(shadowOf(application).getNextStartedService());

		ActivityController<MainActivity> theController = Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(TranslationService.getShouldDisplayTranslations());
		assertNotNull(shadowOf(application).getNextStoppedService());
		shadowOf(application).clearStartedServices();
		theController.pause();
		assertTrue(TranslationService.getShouldDisplayTranslations());
		assertNotNull(shadowOf(application).getNextStartedService());
	}

	private static void save(View inView, String inPath) throws Exception {
		Bitmap theBitmap = Bitmap.createBitmap(inView.getWidth(), inView.getHeight(), Bitmap.Config.ARGB_8888);
		inView.draw(new Canvas(theBitmap));
		try (FileOutputStream theStream = new FileOutputStream(inPath)) {
			theBitmap.compress(Bitmap.CompressFormat.PNG, 100, theStream);
		}
	}
}
