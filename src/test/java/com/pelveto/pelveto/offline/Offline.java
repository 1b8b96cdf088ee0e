package com.pelveto.pelveto.offline;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelveto.pelveto.AppLog;
import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.DictionaryConfiguration;
import com.pelveto.pelveto.configurations.FileInformation;
import com.pelveto.pelveto.offlineDictionaries.InstallationService;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryActivity;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the offline tests share: the start through the drawer, rows, zips and the system's DownloadManager part. */
class Offline {

	static PelvetoApplication app() {
		return PelvetoApplication.getAppContext();
	}

	/** The launcher starts MainActivity; its drawer item opens the offline dictionaries screen. */
	static ActivityController<OfflineDictionaryActivity> openFromDrawer() {
		Intent theLaunch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), MainActivity.class);
		MainActivity theMain = Robolectric.buildActivity(MainActivity.class, theLaunch).setup().get();
		idle(0);
		NavigationView theDrawer = theMain.findViewById(R.id.nav_view);
		theDrawer.getMenu().performIdentifierAction(R.id.nav_offline_dictionaries, 0);
		Intent theIntent = shadowOf(theMain).getNextStartedActivity();
		ActivityController<OfflineDictionaryActivity> theScreen = Robolectric.buildActivity(OfflineDictionaryActivity.class, theIntent).setup();
		idle(0);
		return theScreen;
	}

	static void idle(long inMillis) {
		ShadowLooper.idleMainLooper(inMillis, TimeUnit.MILLISECONDS);
	}

	/** Lets the screen's 1.5 s refresh run once. */
	static void refresh() {
		idle(1600);
	}

	/** The shown row of a dictionary code. */
	static View row(Activity inScreen, String inCode) {
		ListView theList = inScreen.findViewById(R.id.settingsList);
		for (int i = 0; i < theList.getChildCount(); i++) {
			Object theItem = theList.getChildAt(i).getTag(R.id.item_id);
			if (theItem instanceof FileInformation && ((FileInformation) theItem).getName().equals(inCode)) {
				return theList.getChildAt(i);
			}
		}
		throw new AssertionError("no row for " + inCode);
	}

	static String text(Activity inScreen, String inCode, int inId) {
		return ((TextView) row(inScreen, inCode).findViewById(inId)).getText().toString();
	}

	/** Taps the row's download button and answers "download now" (the test machine's network is mobile). */
	static void download(Activity inScreen, String inCode) {
		row(inScreen, inCode).findViewById(R.id.buttonDownload).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	/** Taps the action bar item showing the title. */
	static void clickMenu(Activity inScreen, int inTitle) {
		ArrayList<View> theViews = new ArrayList<>();
		inScreen.getWindow().getDecorView().findViewsWithText(theViews, inScreen.getString(inTitle), View.FIND_VIEWS_WITH_TEXT);
		theViews.get(0).performClick();
		idle(0);
	}

	static ShadowDownloadManager downloads() {
		return Shadow.extract(app().getSystemService(Context.DOWNLOAD_SERVICE));
	}

	/** The request the app handed to DownloadManager for a code, or null. */
	static long requestId(String inCode) {
		for (long theId = 0; theId < 100; theId++) {
			if (inCode.equals(code(theId))) {
				return theId;
			}
		}
		return -1;
	}

	/** The codes of all requests DownloadManager holds, in the order the app handed them. */
	static List<String> requestedCodes() {
		List<String> theCodes = new ArrayList<>();
		for (long theId = 0; theId < 100; theId++) {
			if (code(theId) != null) {
				theCodes.add(code(theId));
			}
		}
		return theCodes;
	}

	/** The code whose zip the request downloads, or null without a request of that id. */
	private static String code(long inId) {
		if (downloads().getRequest(inId) == null) {
			return null;
		}
		String theUri = request(inId).getUri().toString();
		return theUri.substring(theUri.lastIndexOf('/') + 1, theUri.length() - ".zip".length());
	}

	static ShadowDownloadManager.ShadowRequest request(long inId) {
		return Shadow.extract(downloads().getRequest(inId));
	}

	/** Plays the system's DownloadManager while it loads: status and bytes of a request. */
	static void setProgress(String inCode, int inStatus, long inBytes, long inTotal) {
		ShadowDownloadManager.ShadowRequest theRequest = request(requestId(inCode));
		theRequest.setStatus(inStatus);
		theRequest.setBytesSoFar(inBytes);
		theRequest.setTotalSize(inTotal);
	}

	/**
	 * Plays the system's DownloadManager at the end of a download: writes the zip where the request points,
	 * marks it successful, serves it through its content URI (as the download provider does) and sends
	 * ACTION_DOWNLOAD_COMPLETE; then runs the service the manifest receiver started until it stops itself.
	 */
	static void completeDownload(String inCode, byte[] inZip) throws Exception {
		long theId = requestId(inCode);
		final File theFile = new File(request(theId).getDestination().getPath());
		try (OutputStream theStream = new FileOutputStream(theFile)) {
			theStream.write(inZip);
		}
		setProgress(inCode, DownloadManager.STATUS_SUCCESSFUL, inZip.length, inZip.length);
		Uri theUri = ContentUris.withAppendedId(Uri.parse("content://downloads/all_downloads"), theId);
		shadowOf(app().getContentResolver()).registerInputStreamSupplier(theUri, () -> {
			try {
				return new FileInputStream(theFile);
			} catch (FileNotFoundException anException) {
				throw new RuntimeException(anException);
			}
		});
		app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, theId));
		idle(0);
		Intent theStarted = shadowOf(app()).getNextStartedService();
		ServiceController<InstallationService> theService = Robolectric.buildService(InstallationService.class, theStarted).create().startCommand(0, 1);
		long theEnd = System.currentTimeMillis() + 20000;
		while (!shadowOf(theService.get()).isStoppedBySelf() && System.currentTimeMillis() < theEnd) {
			Thread.sleep(20);
		}
		theService.destroy();
		idle(0);
	}

	/** Waits until the engine reported the status through PelvetoJni (its last report is kept in the app log). */
	static void waitForEngine(String inStatus) throws InterruptedException {
		long theEnd = System.currentTimeMillis() + 10000;
		while (!String.valueOf(AppLog.getInstance().getAppLog().get("JNIStatus")).contains(inStatus) && System.currentTimeMillis() < theEnd) {
			Thread.sleep(20);
		}
		assertTrue(String.valueOf(AppLog.getInstance().getAppLog().get("JNIStatus")).contains(inStatus));
	}

	/** The release the zips hold (their "version" file): a test that plays an update raises it. */
	static String version = "v1";

	/** A dictionary zip with the files OfflineDictionaryManager requires for the code (each holding its own name). */
	static byte[] zip(String inCode) throws IOException {
		String thePrefix = inCode.equals("de") ? "german" : inCode.equals("fr") ? "french" : inCode.equals("es") ? "spanish"
				: inCode.equals("zh") ? "chinese" : "english";
		String theUtf8 = OfflineDictionaryManager.UTF8_CODES.contains(inCode) ? "_utf8" : "";
		String[] theNames = inCode.length() == 4
				? new String[]{"autocompletionDictEntryMobileIndex1.gindex", "autocompletionDictEntryMobileIndex2.gindex", "dictentryIndex" + theUtf8 + ".gindex", "SearchIndex" + theUtf8 + ".gindex"}
				: new String[]{thePrefix + "StemProbs.gindex", thePrefix + "WordProbs.gindex", thePrefix + "Stems" + theUtf8 + ".gindex"};
		ByteArrayOutputStream theBytes = new ByteArrayOutputStream();
		try (ZipOutputStream theZip = new ZipOutputStream(theBytes)) {
			for (String theName : theNames) {
				ZipEntry theEntry = new ZipEntry(theName);
				theEntry.setTime(0); // same bytes, same "check" each time
				theZip.putNextEntry(theEntry);
				theZip.write((inCode + "/" + theName).getBytes("UTF-8"));
				theZip.closeEntry();
			}
			ZipEntry theEntry = new ZipEntry("version");
			theEntry.setTime(0);
			theZip.putNextEntry(theEntry);
			theZip.write(version.getBytes("UTF-8"));
			theZip.closeEntry();
		}
		return theBytes.toByteArray();
	}

	static String md5(byte[] inData) throws Exception {
		StringBuilder theResult = new StringBuilder();
		for (byte theByte : MessageDigest.getInstance("MD5").digest(inData)) {
			theResult.append(String.format("%02x", theByte & 0xFF));
		}
		return theResult.toString();
	}

	/**
	 * Writes the downloaded copy of the dictionary configuration (pairs 4000000 bytes, languages 2000000, 123 entries
	 * each, "check" of zip(code)) and loads it as the app does after fetching it. A code of another length than 2 or
	 * 4 is a fileset, which Chinese uses as in the bundled configuration.
	 */
	static void writeConfiguration(long inTime, String... inCodes) throws Exception {
		StringBuilder theDictionaries = new StringBuilder();
		StringBuilder theLanguages = new StringBuilder();
		StringBuilder theFileSets = new StringBuilder();
		for (String theCode : inCodes) {
			StringBuilder theTarget = theCode.length() == 4 ? theDictionaries : theCode.length() == 2 ? theLanguages : theFileSets;
			long theSize = theCode.length() == 4 ? 4000000 : 2000000;
			theTarget.append(theTarget.length() > 0 ? "," : "").append("\"").append(theCode).append("\":{\"check\":\"").append(md5(zip(theCode)))
					.append("\",\"code\":\"").append(theCode).append("\",\"plain-size\":").append(theSize).append(",\"size\":").append(theSize)
					.append(",\"time\":").append(inTime).append(",\"count\":123")
					.append(theCode.equals("zh") ? ",\"fileSets\":{\"android\":[\"kytea\"]}}" : "}");
		}
		String theJSON = "{\"dictionaries\":{" + theDictionaries + "},\"languages\":{" + theLanguages + "},\"fileSets\":{" + theFileSets + "}}";
		try (OutputStream theStream = new FileOutputStream(new File(app().getFilesDir(), "dictionary_configuration.json"))) {
			theStream.write(theJSON.getBytes("UTF-8"));
		}
		DictionaryConfiguration.loadConfiguration(app());
	}

	/** Installs zip(code) as a finished download would be installed. */
	static void install(String... inCodes) throws Exception {
		for (String theCode : inCodes) {
			File theFile = new File(app().getCacheDir(), theCode + ".zip");
			try (OutputStream theStream = new FileOutputStream(theFile)) {
				theStream.write(zip(theCode));
			}
			OfflineDictionaryManager.getInstance().installFromUri(Uri.fromFile(theFile), theCode, 0);
		}
	}

	/** Saves the screen as PNG under /tmp. */
	static void screenshot(Activity inScreen, String inName) throws IOException {
		View theRoot = inScreen.getWindow().getDecorView();
		Bitmap theBitmap = Bitmap.createBitmap(theRoot.getWidth(), theRoot.getHeight(), Bitmap.Config.ARGB_8888);
		theRoot.draw(new Canvas(theBitmap));
		try (OutputStream theStream = new FileOutputStream(new File("/tmp", inName))) {
			theBitmap.compress(Bitmap.CompressFormat.PNG, 100, theStream);
		}
	}
}
