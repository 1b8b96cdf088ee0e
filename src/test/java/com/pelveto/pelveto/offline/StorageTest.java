/*
 * Exercises the SD card storage option on both settings screens. The SdCard shadow makes
 * ContextImpl list a second external files folder, the test's card, which is what makes the option
 * appear. The test first installs dictionaries internally and dismisses the older screen's storage
 * dialog without a choice. On the offline dictionaries screen it then sees the switch refused
 * during a download, cancels that download, and moves the dictionaries to the card. Finally it
 * switches back, choosing to delete them there. MountEventTest uses the same shadow and its static
 * card field.
 */
package com.pelveto.pelveto.offline;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;

import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryActivity;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;
import com.pelveto.pelveto.settingsActivity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageTest.SdCard.class)
public class StorageTest {

	/** The system's part: Robolectric lists one external files folder; a device with an SD card lists its folder there too. */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class SdCard extends ShadowContextImpl {
		/**
		 * The field is static and shared by every test that uses this shadow, so each one sets it
		 * before the app asks for folders.
		 */
		static File card;

		@Implementation
		@Override
		protected File[] getExternalFilesDirs(String inType) {
			// The first entry comes from the default shadow's single folder. The second is the
			// card root for a null type, or a subfolder of the card otherwise: for example, type
			// "x" gives card/x.
			return new File[]{getExternalFilesDir(inType), inType == null ? card : new File(card, inType)};
		}
	}

	/** The SD-card checkbox: refused while downloading, then move to the card, then drop there. */
	@Test
	public void movesAndDropsDictionaries() throws Exception {
		// The card is marked mounted so the app treats it as usable storage.
		SdCard.card = ShadowEnvironment.addExternalDir("sdcard");
		ShadowEnvironment.setExternalStorageState(SdCard.card, Environment.MEDIA_MOUNTED);
		Offline.writeConfiguration(1488326400, "deen", "fren", "de", "en", "fr");
		Offline.install("de", "en", "deen");
		OfflineDictionaryManager theManager = OfflineDictionaryManager.getInstance();
		// The internal location is kept so the test can later check that the move removed it.
		File theInternal = theManager.getDictionaryPath("deen", false);

		// the older settings screen: its storage dialog dismissed by the back key leaves box and setting as stored
		ActivityController<SettingsActivity> theOlder = Robolectric.buildActivity(SettingsActivity.class).setup();
		CheckBox theOlderBox = theOlder.get().findViewById(R.id.settings_check_use_sdcard);
		theOlderBox.performClick();
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		Offline.idle(0);
		// Backing out of the dialog leaves the box and the setting both off.
		assertFalse(theOlderBox.isChecked() || AppSettings.getUseSDCardStorage());
		// The older screen is torn down before the newer one opens, so it cannot react to the
		// storage changes that follow.
		theOlder.pause().stop().destroy();

		OfflineDictionaryActivity theScreen = Offline.openFromDrawer().get();
		View theFooter = theScreen.findViewById(R.id.settings_option_sdcard);
		CheckBox theBox = theScreen.findViewById(R.id.settings_check_use_sdcard);
		assertEquals(View.VISIBLE, theFooter.getVisibility());
		// the first download asks for the storage: internal, then download over the mobile network
		Offline.row(theScreen, "fren").findViewById(R.id.buttonDownload).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Offline.idle(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Each dialog answer is followed by an idle so the next dialog is the latest one when it
		// is fetched.
		Offline.idle(0);
		theBox.performClick();
		Offline.idle(0);
		assertFalse(theBox.isChecked());
		// While fren is queued the switch is refused, and the box stays unchecked.
		assertEquals("The storage cannot be changed while dictionaries are downloading.", ShadowToast.getTextOfLatestToast());

		Offline.setProgress("fr", DownloadManager.STATUS_RUNNING, 1, 2);
		Offline.setProgress("fren", DownloadManager.STATUS_RUNNING, 1, 2);
		Offline.refresh();
		// Tapping the progress bar cancels the download, which clears the way for the storage
		// switch.
		Offline.row(theScreen, "fren").findViewById(R.id.custom_progressBar).performClick();
		Offline.idle(0);
		theBox.performClick();
		AlertDialog theDialog = ShadowAlertDialog.getLatestAlertDialog();
		// The move choice is preselected, so the positive button alone starts it.
		assertEquals(1, theDialog.getListView().getCheckedItemPosition());
		assertEquals("Move the dictionaries to the SD card", theDialog.getListView().getAdapter().getItem(1));
		theDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		long theEnd = System.currentTimeMillis() + 10000;
		// The box stays disabled while the move runs. The loop idles in 100 ms steps for up to 10
		// s until the box is enabled again.
		while (!theBox.isEnabled() && System.currentTimeMillis() < theEnd) {
			Offline.idle(100);
		}
		assertTrue(AppSettings.getUseSDCardStorage());
		File theMoved = theManager.getRegistrationForCode("deen").getPath();
		// The registration now points into the card folder, and the internal copy is gone.
		assertTrue(theMoved.getPath().startsWith(SdCard.card.getPath()));
		assertTrue(new File(theMoved, "SearchIndex.gindex").exists());
		assertFalse(theInternal.exists());
		assertTrue(theManager.getAllOfflineDictionaries().contains("deen"));

		theBox.performClick();
		theDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete the dictionaries on the SD card", theDialog.getListView().getAdapter().getItem(0));
		// The delete choice is not preselected, so the test checks it before confirming.
		theDialog.getListView().setItemChecked(0, true);
		theDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Offline.idle(0);
		assertFalse(AppSettings.getUseSDCardStorage());
		// Deleting the card copies leaves no installed dictionaries and removes the moved folder.
		assertEquals(0, theManager.getOfflineDictionariesCount());
		assertFalse(theMoved.exists());
	}
}
