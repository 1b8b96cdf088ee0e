package com.pelveto.pelveto.uiscratch;

import android.content.Intent;
import android.text.Spannable;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.historyActivity.HistoryActivity;
import com.pelveto.pelveto.search.History;
import com.pelveto.pelveto.translationService.ResultBuilder;
import com.pelveto.pelveto.translationService.TranslationService;
import com.pelveto.pelveto.translationService.PermissionDescriptionActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

// scratch check of helper "ui"; deleted after running
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class UiScratchCheck {
	@Test
	public void history() throws Exception {
		AppSettings.saveHistoryJson("{\"list\":[{\"query\":\"haus\",\"dictionary\":\"deen\"},{\"query\":\"maison\",\"dictionary\":\"enfr\"},{\"query\":\"casa\",\"dictionary\":\"esen\"}],\"position\":0}");
		Intent theIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		theIntent.setClass(PelvetoApplication.getAppContext(), MainActivity.class);
		MainActivity theMain = Robolectric.buildActivity(MainActivity.class, theIntent).create().start().postCreate(null).get();
		ShadowLooper.idleMainLooper();
		theMain.onNavigationItemSelected(new RoboMenuItem(R.id.nav_history));
		Intent theNext = Shadows.shadowOf(theMain).getNextStartedActivity();
		System.out.println("UI next: " + theNext.getComponent());
		HistoryActivity theHistory = Robolectric.buildActivity(HistoryActivity.class, theNext).setup().visible().get();
		ListView theList = (ListView) theHistory.findViewById(R.id.history_list);
		Menu theMenu = new android.widget.PopupMenu(theHistory, theList).getMenu(); theHistory.onCreateOptionsMenu(theMenu); System.out.println("UI titles " + theMenu.getItem(0).getTitle() + " / " + theMenu.getItem(1).getTitle());
		System.out.println("UI count " + theList.getAdapter().getCount() + " menu " + (theMenu == null ? null : theMenu.size()));
		theList.getOnItemLongClickListener().onItemLongClick(theList, null, 0, 0);
		theHistory.onOptionsItemSelected(new RoboMenuItem(R.id.history_delete_selected));
		System.out.println("UI after delete: " + History.getInstance().size() + " first " + History.getInstance().getItems().get(0).getWord() + " count " + theList.getAdapter().getCount());
		theList.performItemClick(theList.getAdapter().getView(1, null, theList), 1, 0);
		ShadowLooper.idleMainLooper();
		System.out.println("UI finishing " + theHistory.isFinishing() + " pos " + History.getInstance().getPosition() + " dict " + AppSettings.getCurrentDictionary()
				+ " text " + ((EditText) theMain.findViewById(R.id.editTextSearch)).getText() + " url " + Shadows.shadowOf((android.webkit.WebView) theMain.findViewById(R.id.webViewMain)).getLastLoadedUrl());
		PermissionDescriptionActivity.requestPermission(theMain);
		org.robolectric.shadows.ShadowActivity.IntentForResult theResult = Shadows.shadowOf(theMain).getNextStartedActivityForResult();
		System.out.println("UI perm " + theResult.intent + " code " + theResult.requestCode);
		theHistory.onOptionsItemSelected(new RoboMenuItem(R.id.history_delete_all));
		System.out.println("UI after all: " + History.getInstance().size());
	}

	@Test
	public void result() throws Exception {
		TranslationService theService = Robolectric.setupService(TranslationService.class);
		JSONArray theArray = new JSONArray("[{\"language\":\"de\",\"clusters\":[{\"lemma\":\"Haus\",\"wordtype\":\"noun\",\"translations\":[\"house\",\"home\",\"building\",\"dwelling\",\"household\",\"family\",\"dynasty\",\"theatre\",\"auditorium\",\"parliament\",\"chamber\"]},{\"lemma\":\"hausen\",\"translations\":[\"to dwell\"]}]}]");
		ResultBuilder theBuilder = new ResultBuilder(theService, theService.getTextView());
		Spannable[] theRows = theBuilder.createResult(theArray);
		for (Spannable theRow : theRows) System.out.println("UI row: " + theRow);
		System.out.println("UI pair: " + theBuilder.getLanguagePair());
		theService.setSearchText("Haus");
		theService.foundResult(theArray, Collections.<String>emptyList());
		System.out.println("UI overlay: " + theService.getTextView().getText() + " intent " + theService.getResultIntent().getExtras());
	}
}
