package com.pelveto.pelveto.offline;

import android.app.DownloadManager;
import android.view.View;

import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryActivity;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DictionaryInstallTest {

	/**
	 * Downloads of deen and fren from their rows; completion broadcasts for de, en (screen open), deen and a broken fr
	 * (screen closed); then zhen, whose Chinese needs a fileset.
	 */
	@Test
	public void installsCompletedDownloads() throws Exception {
		Offline.writeConfiguration(1488326400, "deen", "fren", "zhen", "de", "en", "fr", "zh", "kytea", "icu");
		AppSettings.setCurrentDictionary("deen");
		ActivityController<OfflineDictionaryActivity> theController = Offline.openFromDrawer();
		OfflineDictionaryActivity theScreen = theController.get();
		Offline.download(theScreen, "deen");
		Offline.download(theScreen, "fren");
		assertEquals(-1, Offline.requestId("fren"));
		for (String theCode : new String[]{"de", "en", "deen", "fr"}) {
			Offline.setProgress(theCode, DownloadManager.STATUS_RUNNING, 300, 1000);
		}
		Offline.setProgress("deen", DownloadManager.STATUS_SUCCESSFUL, 1000, 1000);
		Offline.refresh();
		assertEquals("Download completed", Offline.text(theScreen, "deen", R.id.textPairDetails));
		Offline.screenshot(theScreen, "offline-before-install.png");

		Offline.completeDownload("de", Offline.zip("de"));
		assertTrue(Offline.requestId("fren") >= 0); // the waiting download got the free place
		Offline.completeDownload("en", Offline.zip("en"));
		theController.pause().stop().destroy();
		Offline.completeDownload("deen", Offline.zip("deen"));
		assertEquals("German ⇆ English is ready for offline use.", ShadowToast.getTextOfLatestToast());
		assertTrue(OfflineDictionaryManager.getInstance().getAllOfflineDictionaries().contains("deen"));
		Offline.waitForEngine("Server status: 2 (deen)");
		// a zip not matching its "check" is not installed
		Offline.completeDownload("fr", Offline.zip("en"));
		assertEquals("Installing the language data French failed.", ShadowToast.getTextOfLatestToast());
		assertFalse(OfflineDictionaryManager.getInstance().hasValidRegistration("fr", false));

		theScreen = Offline.openFromDrawer().get();
		assertEquals("123 entries, installed", Offline.text(theScreen, "deen", R.id.textPairDetails));
		assertEquals(View.VISIBLE, Offline.row(theScreen, "deen").findViewById(R.id.buttonDownload).getVisibility());
		Offline.screenshot(theScreen, "offline-after-install.png");

		// Chinese needs the kytea fileset too: beside the waiting fren, each file is requested once, and all are installed
		Offline.download(theScreen, "zhen");
		assertEquals(Arrays.asList("fren", "zh", "kytea", "zhen"), Offline.requestedCodes());
		Offline.completeDownload("kytea", Offline.zip("kytea"));
		Offline.completeDownload("zhen", Offline.zip("zhen"));
		// stopping fren leaves the download of zh, which zhen still needs
		Offline.setProgress("fren", DownloadManager.STATUS_RUNNING, 300, 1000);
		Offline.setProgress("zh", DownloadManager.STATUS_RUNNING, 300, 1000);
		Offline.refresh();
		Offline.row(theScreen, "fren").findViewById(R.id.custom_progressBar).performClick();
		Offline.idle(0);
		assertEquals(Arrays.asList("zh"), Offline.requestedCodes());
		Offline.completeDownload("zh", Offline.zip("zh"));
		assertTrue(OfflineDictionaryManager.getInstance().hasValidRegistration("kytea", true));
		assertTrue(OfflineDictionaryManager.getInstance().hasValidRegistration("zhen", true));
		// a fileset (icu, of three letters) stays registered when the state file is read again
		Offline.install("icu");
		Offline.openFromDrawer();
		assertTrue(OfflineDictionaryManager.getInstance().hasValidRegistration("icu", true));
	}
}
