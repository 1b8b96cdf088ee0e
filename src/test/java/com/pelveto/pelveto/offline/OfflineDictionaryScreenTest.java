package com.pelveto.pelveto.offline;

import android.app.DownloadManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;

import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.DictionaryConfiguration;
import com.pelveto.pelveto.customViews.CircleProgressBar;
import com.pelveto.pelveto.offlineDictionaries.DownloadStatus;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineDictionaryScreenTest {

	/** Drawer item to the list, a row's download through the no-Wi-Fi dialog, four requests at a time, progress, cancel. */
	@Test
	public void listsDownloadsAndCancels() {
		OfflineDictionaryActivity theScreen = Offline.openFromDrawer().get();
		ListView theList = theScreen.findViewById(R.id.settingsList);
		assertEquals(DictionaryConfiguration.getCount() + 2, theList.getAdapter().getCount());
		ActionBar theActionBar = theScreen.getSupportActionBar();
		assertEquals("Offline dictionaries & settings", theActionBar.getTitle());
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP, theActionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// deen 20000000 bytes with de 8500000 and en 8000000: 34.8 MB
		assertEquals("180000 entries, download 34.8 MB", Offline.text(theScreen, "deen", R.id.textPairDetails));

		Offline.download(theScreen, "deen");
		assertEquals(3, Offline.downloads().getRequestCount());
		assertEquals("https://download.pelveto.com/android/1.2.0/deen.zip", Offline.request(Offline.requestId("deen")).getUri().toString());
		assertEquals("Pelveto dictionary download", Offline.request(Offline.requestId("de")).getDescription().toString());
		Offline.download(theScreen, "fren");
		// de, en, deen, fr in DownloadManager; fren waits for a free place
		assertEquals(4, Offline.downloads().getRequestCount());
		assertEquals(-1, Offline.requestId("fren"));

		for (String theCode : new String[]{"de", "en", "deen", "fr"}) {
			Offline.setProgress(theCode, DownloadManager.STATUS_RUNNING, 500, 1000);
		}
		Offline.refresh();
		View theRow = Offline.row(theScreen, "deen");
		CircleProgressBar theBar = theRow.findViewById(R.id.custom_progressBar);
		assertEquals(View.VISIBLE, theBar.getVisibility());
		assertEquals("Downloading…", Offline.text(theScreen, "deen", R.id.textPairDetails));
		assertEquals(50, ((DownloadStatus) theBar.getTag()).getProgress());

		theBar.performClick();
		Offline.idle(0);
		// de goes with deen; en stays for fren
		assertEquals(-1, Offline.requestId("deen"));
		assertEquals(-1, Offline.requestId("de"));
		assertTrue(Offline.requestId("en") >= 0);
		assertEquals(View.VISIBLE, Offline.row(theScreen, "deen").findViewById(R.id.buttonDownload).getVisibility());
		// the up button leads to the main screen (the system does the navigation)
		assertTrue(shadowOf(theScreen).clickMenuItem(android.R.id.home));
	}
}
