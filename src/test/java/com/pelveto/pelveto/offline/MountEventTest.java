/*
 * Plays an SD card being ejected and mounted again while installed dictionaries and a queued
 * download depend on it, and checks the app's reaction to each storage broadcast. The
 * StorageTest.SdCard shadow makes the context list the test's card folder as a second external
 * files folder. Renaming that folder away makes its files disappear the way an ejected card's
 * would, and renaming it back restores them. The send helper broadcasts an action and then runs
 * the main looper, so each reaction is finished before it is checked.
 */
package com.pelveto.pelveto.offline;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;

import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.offlineDictionaries.DictionaryDownloadManager;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;
import com.pelveto.pelveto.offlineDictionaries.PelvetoJni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageTest.SdCard.class)
public class MountEventTest {

	/** Dictionaries on the SD card: eject stops the engine, drops them and the downloads; mount and scan bring them back. */
	@Test
	public void followsEjectAndMount() throws Exception {
		// The shadow reads this static field, so it must be set before any code asks for the
		// external files folders.
		StorageTest.SdCard.card = ShadowEnvironment.addExternalDir("sdcard");
		ShadowEnvironment.setExternalStorageState(StorageTest.SdCard.card, Environment.MEDIA_MOUNTED);
		AppSettings.setUseSDCardStorage(true);
		AppSettings.setCurrentDictionary("deen");
		// Only de, en and deen are installed; fren and fr are listed so a download of them can be
		// started.
		Offline.writeConfiguration(1488326400, "deen", "fren", "de", "en", "fr");
		Offline.install("de", "en", "deen");
		OfflineDictionaryManager theManager = OfflineDictionaryManager.getInstance();
		theManager.startDownloadOfDictionary("fren", false);
		Offline.setProgress("fr", DownloadManager.STATUS_RUNNING, 1, 2);
		// Both requests get a running status so that reloadDownloadStatus records them as active
		// downloads before the eject.
		Offline.setProgress("fren", DownloadManager.STATUS_RUNNING, 1, 2);
		DictionaryDownloadManager.getInstance().reloadDownloadStatus();
		assertTrue(theManager.getAllOfflineDictionaries().contains("deen"));

		// The engine must report deen as served first; otherwise the status-0 message checked
		// after the eject could not be told apart from a start that never happened.
		Offline.waitForEngine("Server status: 2 (deen)");
		File theOut = new File(StorageTest.SdCard.card.getPath() + "-out");
		assertTrue(StorageTest.SdCard.card.renameTo(theOut));
		// Clearing the log leaves only messages written after the eject for the PelvetoJni check
		// below.
		ShadowLog.clear();
		send(Intent.ACTION_MEDIA_EJECT);
		send(Intent.ACTION_MEDIA_UNMOUNTED);
		assertTrue(ShadowLog.getLogsForTag(PelvetoJni.TAG).stream().anyMatch(theItem -> theItem.msg.equals("onServerStatusChanged(deen, 0)")));
		assertFalse(theManager.getAllOfflineDictionaries().contains("deen"));
		// The eject clears the download tasks both from the settings and from the system
		// DownloadManager.
		assertEquals(0, AppSettings.getDownloadTasks().size());
		assertEquals(0, Offline.downloads().getRequestCount());

		assertTrue(theOut.renameTo(StorageTest.SdCard.card));
		send(Intent.ACTION_MEDIA_SCANNER_FINISHED); // not mounted yet: nothing reloaded
		assertFalse(theManager.getAllOfflineDictionaries().contains("deen"));
		send(Intent.ACTION_MEDIA_MOUNTED);
		// The mount must come before the scan: the scan that ran while the card was unmounted
		// reloaded nothing.
		send(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		assertTrue(theManager.getAllOfflineDictionaries().contains("deen"));
	}

	/** The system sends these with the card's file: URI; Robolectric registers the manifest receiver with its actions only, so without. */
	private static void send(String inAction) {
		Offline.app().sendBroadcast(new Intent(inAction));
		// Broadcast receivers run on the main looper, so idling completes the reaction before the
		// caller asserts.
		Offline.idle(0);
	}
}
