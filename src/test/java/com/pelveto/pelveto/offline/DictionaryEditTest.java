/*
 * Drives the offline dictionary screen through the Offline test helper, then checks each row's
 * button icon and detail texts. It writes a dictionary configuration and installs pairs and
 * languages on disk before opening the screen from the drawer. Edit mode turns a row's button into
 * delete, and confirming the dialog removes the registration. Leaving edit mode restores the
 * refresh button, and completing the fren download replaces its files with the newer version.
 */
package com.pelveto.pelveto.offline;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import com.pelveto.pelveto.R;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryActivity;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DictionaryEditTest {

	/** Installed, newer in the configuration, folder gone: check, update and "not found" rows; edit mode deletes. */
	@Test
	public void showsUpdatesAndDeletes() throws Exception {
		// fren is installed before the version and the configuration change, so it alone keeps the
		// older files and gets the refresh icon below.
		Offline.writeConfiguration(1488326400, "deen", "fren", "esen", "de", "en", "fr", "es");
		Offline.install("fren");
		Offline.version = "v2";
		Offline.writeConfiguration(1488412800, "deen", "fren", "esen", "de", "en", "fr", "es"); // a day newer
		Offline.install("de", "en", "fr", "es", "deen", "esen");
		OfflineDictionaryManager theManager = OfflineDictionaryManager.getInstance();
		// esen stays registered but loses its data file, which the screen reports as no longer
		// available.
		new File(theManager.getDictionaryPath("esen", false), "SearchIndex.gindex").delete();

		OfflineDictionaryActivity theScreen = Offline.openFromDrawer().get();
		assertEquals(R.drawable.ic_check_blue_600_24dp, icon(theScreen, "deen"));
		assertEquals(R.drawable.ic_refresh_blue_600_24dp, icon(theScreen, "fren"));
		assertEquals("123 entries, download 3.8 MB", Offline.text(theScreen, "fren", R.id.textPairDetailsUpdate));
		assertEquals("This dictionary is no longer available.", Offline.text(theScreen, "esen", R.id.textPairDetails));
		assertEquals("Delete it or download it again.", Offline.text(theScreen, "esen", R.id.textPairDetailsUpdate));

		Offline.clickMenu(theScreen, R.string.menu_edit);
		assertEquals(R.drawable.ic_delete_deep_orange_700_24dp, icon(theScreen, "deen"));
		// In edit mode the same buttonDownload view carries the delete action, so clicking it
		// opens the confirmation dialog.
		Offline.row(theScreen, "deen").findViewById(R.id.buttonDownload).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Offline.idle(0);
		assertFalse(theManager.hasValidRegistration("deen", false));
		// Once deleted, deen shows the configuration's download details, the same text as fren's
		// update row.
		assertEquals("123 entries, download 3.8 MB", Offline.text(theScreen, "deen", R.id.textPairDetails));

		// re-download of the unavailable pair: only esen itself is requested
		Offline.clickMenu(theScreen, R.string.menu_edit_done);
		assertEquals(R.drawable.ic_refresh_blue_600_24dp, icon(theScreen, "esen"));
		Offline.download(theScreen, "esen");
		assertFalse(theManager.hasValidRegistration("esen", false));
		assertEquals(1, Offline.downloads().getRequestCount());
		assertTrue(Offline.requestId("esen") >= 0);

		// the update of fren replaces the installed v1 files with the downloaded v2 ones
		Offline.download(theScreen, "fren");
		Offline.completeDownload("fren", Offline.zip("fren"));
		File theVersion = new File(theManager.getDictionaryPath("fren", false), "version");
		assertEquals("v2", new String(Files.readAllBytes(theVersion.toPath()), "UTF-8"));
		assertEquals(R.drawable.ic_check_blue_600_24dp, icon(theScreen, "fren"));
	}

	/**
	 * Fails the test when the button is hidden, then returns the resource id its drawable was
	 * created from, for comparing with the R.drawable ids.
	 */
	private static int icon(OfflineDictionaryActivity inScreen, String inCode) {
		ImageView theButton = Offline.row(inScreen, inCode).findViewById(R.id.buttonDownload);
		assertEquals(View.VISIBLE, theButton.getVisibility());
		return shadowOf(theButton.getDrawable()).getCreatedFromResId();
	}
}
