/*
 * Plays three searches in MainActivity, opens the history screen from the drawer and checks its
 * list, deleting a selected entry, searching again by a tap, and deleting all. History is a
 * process-wide singleton, so the main screen writes entries and the history screen reads and
 * deletes the same ones. The search helper and the two page strings are also used by the other
 * tests in this package. Searches must be played before the history screen is built, because the
 * list shows the entries that exist at that point.
 */
package com.pelveto.pelveto.history;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.historyActivity.HistoryActivity;
import com.pelveto.pelveto.search.History;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Searches made in the main screen are listed by the history screen opened from the drawer; a tap
 * searches again, deleting selected or all entries updates the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryScreenTest {
	/**
	 * The three %s fill the source term and its two translations; "Haus", "house", "home" shows in
	 * the list as "Haus noun" on one line and "house · home" under it.
	 */
	static final String PAGE = "<autocompletion><item foreignTerm=\"0\" sourceIsLang1=\"1\">"
			+ "<lemma language=\"de\"><term>%s</term><part-of-speech code=\"1\">noun</part-of-speech></lemma>"
			+ "<translation><lemma language=\"en\"><term>%s</term></lemma><lemma language=\"en\"><term>%s</term></lemma></translation>"
			+ "</item></autocompletion>";
	/**
	 * A stored page with a translation but no source lemma; its entry is listed by the searched
	 * word alone, as "Baum" below shows.
	 */
	static final String PAGE_WITHOUT_LEMMA = "<autocompletion><item><translation><lemma><term>tree</term></lemma></translation></item></autocompletion>";

	/** Searches inWord in inPair as the user does, plays the page's calls and stores inPage as the history fetch does. */
	static void search(MainActivity inActivity, String inPair, String inWord, String inPage) {
		// The pair is set before searching, so the URL is built for it; "fren" gives
		// french-english and the label FR-EN.
		AppSettings.setCurrentDictionary(inPair);
		MainActivity.searchManager.searchWord(inWord, true, false);
		// The page's callbacks are given the very URL the web view last loaded, so they refer to
		// the request that searchWord just started.
		String theUrl = shadowOf((WebView) inActivity.findViewById(R.id.webViewMain)).getLastLoadedUrl();
		MainActivity.searchManager.getScriptInterface().onRequestStarted("[{\"url\":\"" + theUrl + "\"}]");
		MainActivity.searchManager.getScriptInterface().onRequestFinished("[{\"success\":true,\"status\":200,\"url\":\"" + theUrl + "\"}]");
		// Runs the work posted by the finished request, so the new entry exists before getLatest
		// reads it.
		ShadowLooper.idleMainLooper();
		// With null no page is stored, as for maison here.
		if (inPage != null) {
			History.getInstance().getLatest().setHistoryXML(inPage.getBytes());
		}
	}

	@Test
	public void listsSearchesAgainAndDeletes() throws Exception {
		ActivityController<MainActivity> theMain = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		MainActivity theActivity = theMain.get();
		search(theActivity, "fren", "maison", null);
		search(theActivity, "deen", "Baum", PAGE_WITHOUT_LEMMA);
		search(theActivity, "deen", "Haus", String.format(PAGE, "Haus", "house", "home"));
		assertEquals(3, History.getInstance().size());

		((NavigationView) theActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_history, 0);
		// The drawer item only records the start of the history screen, so it is checked and then
		// built from the recorded intent.
		Intent theIntent = shadowOf(theActivity).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), theIntent.getComponent().getClassName());
		HistoryActivity theHistory = Robolectric.buildActivity(HistoryActivity.class, theIntent).setup().get();
		ListView theList = theHistory.findViewById(R.id.history_list);
		ShadowLooper.idleMainLooper();

		// Newest first: Haus was searched last and maison first; each cell gives "content|pair",
		// and cells are joined by spaces.
		assertEquals("Haus noun\r\n\t\thouse · home|DE-EN Baum|DE-EN maison|FR-EN", describe(theList));
		TextView theFirst = theList.getChildAt(0).findViewById(R.id.history_cell_content);
		// Some span covers the first four characters, the word "Haus" in the first cell.
		assertTrue(((Spanned) theFirst.getText()).getSpans(0, 4, Object.class).length > 0);
		screenshot(theHistory, "/tmp/history-screen.png");

		// select Baum, delete it: the list follows, the back/forward position stays
		theList.getOnItemLongClickListener().onItemLongClick(theList, theList.getChildAt(1), 1, 0);
		// The long click at position 1 selects Baum, which the delete-selected item then removes.
		shadowOf(theHistory).clickMenuItem(R.id.history_delete_selected);
		ShadowLooper.idleMainLooper();
		assertEquals("Haus noun\r\n\t\thouse · home|DE-EN maison|FR-EN", describe(theList));
		// The position stays 0 although an entry below it was deleted.
		assertEquals(0, History.getInstance().getPosition());
		// a step before the first entry leaves no current entry
		assertNull(History.getInstance().getPrevious());
		assertNull(History.getInstance().getCurrent());

		// a tap searches maison again in its pair and closes the screen
		theList.performItemClick(theList.getChildAt(1), 1, 0);
		ShadowLooper.idleMainLooper();
		// A tap closes the history screen and loads maison in the main web view with its own pair,
		// french-english.
		assertTrue(theHistory.isFinishing());
		String theUrl = shadowOf((WebView) theActivity.findViewById(R.id.webViewMain)).getLastLoadedUrl();
		assertTrue(theUrl, theUrl.contains("query=maison") && theUrl.contains("french-english"));

		// A new screen built from the same intent; delete-all must empty both its adapter and
		// History itself.
		HistoryActivity theAgain = Robolectric.buildActivity(HistoryActivity.class, theIntent).setup().get();
		shadowOf(theAgain).clickMenuItem(R.id.history_delete_all);
		assertEquals(0, ((ListView) theAgain.findViewById(R.id.history_list)).getAdapter().getCount());
		assertEquals(0, History.getInstance().size());
	}

	private static String describe(ListView inList) {
		// Idles 50 ms so the list can apply its latest changes; only the rows that exist as child
		// views are read.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		StringBuilder theResult = new StringBuilder();
		for (int i = 0; i < inList.getChildCount(); i++) {
			View theCell = inList.getChildAt(i);
			theResult.append(i > 0 ? " " : "").append(((TextView) theCell.findViewById(R.id.history_cell_content)).getText())
					.append("|").append(((TextView) theCell.findViewById(R.id.history_cell_dictionary)).getText());
		}
		return theResult.toString();
	}

	private static void screenshot(HistoryActivity inActivity, String inPath) throws Exception {
		View theRoot = inActivity.getWindow().getDecorView();
		// Draws the decor view as StartApp does; the fixed /tmp path must already exist, or
		// FileOutputStream throws.
		Bitmap theBitmap = Bitmap.createBitmap(theRoot.getWidth(), theRoot.getHeight(), Bitmap.Config.ARGB_8888);
		theRoot.draw(new Canvas(theBitmap));
		try (FileOutputStream theStream = new FileOutputStream(inPath)) {
			theBitmap.compress(Bitmap.CompressFormat.PNG, 100, theStream);
		}
	}
}
