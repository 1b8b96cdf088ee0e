/*
 * Robolectric tests that open the settings screen through MainActivity's drawer item, check that
 * the page's JavaScript bridge starts the same screen, and then drive its controls and read the
 * results back through AppSettings and TranslationService's static state. The first test walks the
 * copy-to-translate opt-in from the checkbox through the description screen to the result of the
 * system's overlay permission screen. The second changes the default locale between pause and
 * resume to see which translation languages the screen offers. Both rely on the openSettings
 * helper and on process-wide state, the overlay flag of ShadowSettings and the default Locale, so
 * each test sets the overlay flag itself.
 */
package com.pelveto.pelveto.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.browserInteraction.ScriptInterface;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.settings.SettingsActivity;
import com.pelveto.pelveto.settings.TranslationLanguageAdapter;
import com.pelveto.pelveto.translationService.TranslationService;
import com.pelveto.pelveto.translationService.TranslationServiceDescriptionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.FileOutputStream;
import java.util.Locale;

/**
 * The settings screen, opened from the drawer or the page: connection mode, clipboard search, the
 * copy-to-translate service up to the overlay permission and the reverse translation language.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest {

	/**
	 * Used to read the service starts and activity starts that are recorded outside an activity's
	 * own shadow, such as the description screen and TranslationService.
	 */
	private final Application application = RuntimeEnvironment.getApplication();

	/** Opens the settings screen as the drawer item does; the page's openPreferences opens the same. */
	private ActivityController<SettingsActivity> openSettings() {
		MainActivity theMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		NavigationView theDrawer = theMain.findViewById(R.id.nav_view);
		// performIdentifierAction runs the drawer's item handler as a tap would, and the start it
		// makes is recorded on MainActivity's shadow.
		theDrawer.getMenu().performIdentifierAction(R.id.nav_settings, 0);
		// The drawer's intent is kept to build the screen; the page's start below is only checked,
		// so the returned controller comes from the drawer's intent.
		Intent theIntent = shadowOf(theMain).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), theIntent.getComponent().getClassName());
		// The WebView's shadow hands back the object registered under the name "Android", so
		// calling openPreferences on it runs the page's path without loading any page.
		WebView theWebView = theMain.findViewById(R.id.webViewMain);
		((ScriptInterface) shadowOf(theWebView).getJavascriptInterface("Android")).openPreferences();
		assertEquals(SettingsActivity.class.getName(), shadowOf(theMain).getNextStartedActivity().getComponent().getClassName());
		// setup runs the lifecycle up to resumed and visible, and the controller lets the tests
		// pause and resume the screen later.
		return Robolectric.buildActivity(SettingsActivity.class, theIntent).setup();
	}

	@Test
	public void settingsSetModesAndEnableTheServiceUpToTheOverlayPermission() throws Exception {
		// Starting without the overlay permission keeps the "show translations" box unchecked and
		// forces the path through the description and permission screens.
		ShadowSettings.setCanDrawOverlays(false);
		ActivityController<SettingsActivity> theController = openSettings();
		SettingsActivity theActivity = theController.get();
		// the spinner's first selection stores no language while reverse translation is off
		assertNull(AppSettings.getTranslationServiceLanguage());
		RadioButton theOnline = theActivity.findViewById(R.id.connectionmode_online);
		RadioButton theOffline = theActivity.findViewById(R.id.connectionmode_offline);
		RadioButton theAuto = theActivity.findViewById(R.id.connectionmode_auto);
		// The array follows the enum's ordinal order Online, Offline, Auto, so indexing it with
		// getConnectionMode().ordinal() picks the button that must start checked.
		assertTrue(new RadioButton[] {theOnline, theOffline, theAuto}[AppSettings.getConnectionMode().ordinal()].isChecked());
		theOffline.performClick();
		assertEquals(AppSettings.ConnectionMode.Offline, AppSettings.getConnectionMode());
		assertTrue(theOffline.isChecked());
		assertFalse(theOnline.isChecked() || theAuto.isChecked());

		CheckBox theClipboard = theActivity.findViewById(R.id.settings_check_use_clipboard);
		// The stored value is read first, so the check holds for any default, and the click must
		// flip it.
		boolean theUseClipboard = AppSettings.getUseClipboard();
		assertEquals(theUseClipboard, theClipboard.isChecked());
		theClipboard.performClick();
		assertEquals(!theUseClipboard, AppSettings.getUseClipboard());

		// "show translations": the description screen, then the system's overlay permission screen
		CheckBox theShow = theActivity.findViewById(R.id.search_service_permission);
		assertFalse(theShow.isChecked());
		theShow.performClick();
		Intent theIntent = shadowOf(application).getNextStartedActivity();
		assertEquals(TranslationServiceDescriptionActivity.class.getName(), theIntent.getComponent().getClassName());
		// Pausing the settings screen while the description screen comes to the front follows the
		// real order of a screen change.
		theController.pause();
		ActivityController<TranslationServiceDescriptionActivity> theDescription =
				Robolectric.buildActivity(TranslationServiceDescriptionActivity.class, theIntent).setup();
		theDescription.get().findViewById(R.id.accept).performClick();
		// The accept button asks for the system screen with a result, using
		// TranslationService.OVERLAY_PERMISSION as the request code; the shadow only records the
		// request.
		ShadowActivity.IntentForResult theRequest = shadowOf(theDescription.get()).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, theRequest.intent.getAction());
		assertEquals(TranslationService.OVERLAY_PERMISSION, theRequest.requestCode);
		// The permission is granted before the result is delivered, as it would be while the
		// system screen was shown; the result then finishes the description screen and starts the
		// service.
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(theDescription.get()).receiveResult(theRequest.intent, Activity.RESULT_OK, null);
		assertTrue(theDescription.get().isFinishing());
		assertEquals(TranslationService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
		// The box is checked only after resume, so the screen picks up the permission state when
		// it returns to the front.
		theController.resume();
		assertTrue(theShow.isChecked());

		// reverse translation into the language chosen in the spinner
		CheckBox theReverse = theActivity.findViewById(R.id.reverse_search_service_permission);
		theReverse.performClick();
		assertEquals(View.VISIBLE, theActivity.findViewById(R.id.translation_language).getVisibility());
		Spinner theSpinner = theActivity.findViewById(R.id.translation_language_spinner);
		// Selecting by the adapter's position of "de" does not depend on the list order, and the
		// selection listener runs only once the main looper is idled.
		theSpinner.setSelection(theActivity.getTranslationLanguageAdapter().getPosition("de"));
		ShadowLooper.idleMainLooper();
		assertEquals("de", AppSettings.getTranslationServiceLanguage());
		save(theActivity, "/tmp/translate-settings.png");

		// leaving the screen hands the service the new mode
		theController.pause();
		// Pausing is what hands the mode to TranslationService, so its static mode now carries
		// "de" and the foreign-language flag, and a service start is recorded.
		assertEquals("de", TranslationService.getTranslationMode().getTranslationLanguage());
		assertTrue(TranslationService.getTranslationMode().getShowsFromForeignLanguage());
		assertNotNull(shadowOf(application).getNextStartedService());
	}

	@Test
	public void singleFittingTranslationLanguageShowsAsText() {
		ShadowSettings.setCanDrawOverlays(true);
		ActivityController<SettingsActivity> theController = openSettings();
		SettingsActivity theActivity = theController.get();
		TextView theText = theActivity.findViewById(R.id.static_service_translation_language);
		// The spinner is shown before the locale change, so the change alone must hide it.
		assertEquals(View.VISIBLE, theActivity.getTranslationLanguageSpinner().getVisibility());
		// The default Locale is global to the JVM, so it is saved here and restored in finally to
		// keep other tests unaffected.
		Locale theLocale = Locale.getDefault();
		try {
			// an Italian device has only the Italian-English pair: after coming back the screen shows it as text
			Locale.setDefault(Locale.ITALIAN);
			// The screen works out its languages again on resume, so pause followed by resume
			// stands in for leaving the screen and coming back.
			theController.pause().resume();
			assertEquals(View.GONE, theActivity.getTranslationLanguageSpinner().getVisibility());
			assertEquals(View.VISIBLE, theText.getVisibility());
			assertEquals("English", theText.getText().toString());
			CheckBox theReverse = theActivity.findViewById(R.id.reverse_search_service_permission);
			// With a single fitting language, turning reverse translation on stores "en" directly,
			// without any spinner choice.
			theReverse.performClick();
			assertEquals("en", AppSettings.getTranslationServiceLanguage());
			// a Swedish device has no pair of its own: it chooses among the languages of English, as its searches do
			Locale.setDefault(new Locale("sv"));
			theController.pause().resume();
			// The box is still on from the Italian case, so two clicks turn it off and on again
			// and store the language anew; a single click would only turn it off.
			theReverse.performClick();
			theReverse.performClick();
			assertEquals("de", AppSettings.getTranslationServiceLanguage());
		} finally {
			Locale.setDefault(theLocale);
		}
	}

	private static void save(Activity inActivity, String inPath) throws Exception {
		View theRoot = inActivity.getWindow().getDecorView();
		// the check marks' transitions do not run here: show their end states
		theRoot.jumpDrawablesToCurrentState();
		// The bitmap takes the root's laid-out size; a view that had no layout has a size of zero,
		// and createBitmap throws on that.
		Bitmap theBitmap = Bitmap.createBitmap(theRoot.getWidth(), theRoot.getHeight(), Bitmap.Config.ARGB_8888);
		theRoot.draw(new Canvas(theBitmap));
		try (FileOutputStream theStream = new FileOutputStream(inPath)) {
			// The quality of 100 has no effect for PNG, which is lossless.
			theBitmap.compress(Bitmap.CompressFormat.PNG, 100, theStream);
		}
	}
}
