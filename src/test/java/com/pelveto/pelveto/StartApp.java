/*
 * Starts MainActivity under Robolectric, prints what its main screen shows and saves it as a PNG.
 * The start intent is chosen from system properties: an incoming text, a URL to view, or otherwise
 * a plain launcher start. After setup the main looper runs for two seconds of clock time, and only
 * then are views read. describeVisible names the visible views, the other lines print the search
 * text, the pair button and both web views' last loaded URLs, and the decor view is drawn into the
 * bitmap that is written to disk.
 */
package com.pelveto.pelveto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the app as the launcher does (or with an incoming text given by
 * -Dsend.text=..., or a URL to view by -Dview.url=...), prints what the main screen shows and saves a
 * screenshot to -Dscreenshot=... (default target/main-screen.png). Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The launcher intent is only the default: a non-empty send.text replaces it, and only
		// otherwise does a non-empty view.url replace it, so send.text wins when both are given.
		Intent theIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		String theText = System.getProperty("send.text", "");
		String theUrl = System.getProperty("view.url", "");
		if (!theText.isEmpty()) {
			theIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, theText);
			// as the system does when an app sends text
			theIntent.setClipData(android.content.ClipData.newPlainText(null, theText));
		} else if (!theUrl.isEmpty()) {
			theIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(theUrl));
		}
		// The component is set after the intent is chosen, so the send, view and launcher intents
		// all name MainActivity explicitly.
		theIntent.setClass(PelvetoApplication.getAppContext(), MainActivity.class);
		ActivityController<MainActivity> theController = Robolectric.buildActivity(MainActivity.class, theIntent);
		MainActivity theActivity = theController.setup().get();
		// Advances the main looper's clock by two seconds and runs the tasks that fall due, so
		// that work posted during setup is done before the screen is read.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);

		View theRoot = theActivity.getWindow().getDecorView();
		System.out.println("screen: " + describeVisible(theActivity));
		System.out.println("search text: " + ((EditText) theActivity.findViewById(R.id.editTextSearch)).getText());
		System.out.println("language pair: " + ((Button) theActivity.findViewById(R.id.buttonLanguages)).getText());
		WebView theMain = theActivity.findViewById(R.id.webViewMain);
		WebView theHelp = theActivity.findViewById(R.id.webViewHelp);
		System.out.println("main page URL: " + Shadows.shadowOf(theMain).getLastLoadedUrl());
		System.out.println("help page URL: " + Shadows.shadowOf(theHelp).getLastLoadedUrl());

		// The bitmap takes the decor view's laid-out size, and the class's native graphics mode
		// makes draw paint real pixels into it.
		Bitmap theBitmap = Bitmap.createBitmap(theRoot.getWidth(), theRoot.getHeight(), Bitmap.Config.ARGB_8888);
		theRoot.draw(new Canvas(theBitmap));
		File theFile = new File(System.getProperty("screenshot", "target/main-screen.png"));
		// The parent is taken from the absolute file because a relative name without a folder has
		// no parent of its own; with the default target/main-screen.png the target folder is
		// created under the working directory.
		theFile.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream theStream = new FileOutputStream(theFile)) {
			theBitmap.compress(Bitmap.CompressFormat.PNG, 100, theStream);
		}
		System.out.println("screenshot: " + theFile.getAbsolutePath());
	}

	/**
	 * Checks four views in a fixed order and joins the names of those that are VISIBLE with ", ";
	 * if only help is visible the result is "help page", and if none is visible it is "(nothing)".
	 */
	private static String describeVisible(MainActivity inActivity) {
		StringBuilder theResult = new StringBuilder();
		int[] theIds = {R.id.webViewHelp, R.id.webViewMain, R.id.main_offline_view, R.id.loadingIndicator};
		String[] theNames = {"help page", "result page", "offline view", "loading indicator"};
		for (int i = 0; i < theIds.length; i++) {
			View theView = inActivity.findViewById(theIds[i]);
			// An id missing from the layout is skipped, and INVISIBLE or GONE views are not
			// listed.
			if (theView != null && theView.getVisibility() == View.VISIBLE) {
				theResult.append(theResult.length() > 0 ? ", " : "").append(theNames[i]);
			}
		}
		return theResult.length() > 0 ? theResult.toString() : "(nothing)";
	}
}
