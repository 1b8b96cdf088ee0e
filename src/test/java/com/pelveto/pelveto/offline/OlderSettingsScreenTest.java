/*
 * Opens the older SettingsActivity directly and checks that it still lists the dictionary pairs,
 * starts a download and runs its footer options. Its private row helper finds a row by the
 * localized pair title shown in it, while Offline.row matches a row by the FileInformation tag.
 * Without the SdCard shadow, the SD card option stays invisible here.
 */
package com.pelveto.pelveto.offline;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.configurations.DictionaryConfiguration;
import com.pelveto.pelveto.configurations.PelvetoConfiguration;
import com.pelveto.pelveto.settingsActivity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OlderSettingsScreenTest {

	/** Nothing routes to the older screen: opened by explicit intent it lists the pairs, downloads, and its footer acts. */
	@Test
	public void listsDownloadsAndActsOnFooter() {
		Intent theIntent = new Intent(Offline.app(), SettingsActivity.class);
		SettingsActivity theScreen = Robolectric.buildActivity(SettingsActivity.class, theIntent).setup().get();
		Offline.idle(0);
		ListView theList = theScreen.findViewById(R.id.settingsList);
		// The adapter holds two entries more than the configured dictionaries.
		assertEquals(DictionaryConfiguration.getCount() + 2, theList.getAdapter().getCount());
		assertEquals("180000 entries, download 34.8 MB", ((TextView) row(theList, "deen").findViewById(R.id.textPairDetails)).getText().toString());

		row(theList, "deen").findViewById(R.id.buttonDownload).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A refresh is used instead of a plain idle so the screen's timed refresh runs. The three
		// requests are deen together with its two languages, de and en.
		Offline.refresh();
		assertEquals(3, Offline.downloads().getRequestCount());
		assertTrue(Offline.requestId("deen") >= 0);

		// The test compares against the stored value, so it passes whichever way the clipboard
		// setting starts.
		boolean theClipboard = AppSettings.getUseClipboard();
		theScreen.findViewById(R.id.settings_check_use_clipboard).performClick();
		assertEquals(!theClipboard, AppSettings.getUseClipboard());
		// Only one external files folder is listed without the SdCard shadow, so the SD card
		// option is not offered.
		assertEquals(View.INVISIBLE, theScreen.findViewById(R.id.settings_option_sdcard).getVisibility());
		// Eleven taps switch debug mode on here as well, and both the flag and the footer are
		// checked without an idle.
		for (int i = 0; i < 11; i++) {
			theScreen.findViewById(R.id.settings_txt_version).performClick();
		}
		assertTrue(AppSettings.getDebugModeEnabled());
		assertEquals(View.VISIBLE, theScreen.findViewById(R.id.settings_hidden_options).getVisibility());
	}

	private static View row(ListView inList, String inCode) {
		// The title is built the same way the row shows it, so the two strings can be compared
		// directly.
		String theTitle = PelvetoConfiguration.getLocalizedReadableNameSpan(inCode).toString();
		for (int i = 0; i < inList.getChildCount(); i++) {
			// Rows without a pair title view, such as the extra entries, give null here and are
			// skipped.
			TextView theText = inList.getChildAt(i).findViewById(R.id.textLanguagePair);
			if (theText != null && theText.getText().toString().equals(theTitle)) {
				return inList.getChildAt(i);
			}
		}
		// Reaching this point means no row shows the title, which fails the test.
		throw new AssertionError("no row for " + inCode);
	}
}
