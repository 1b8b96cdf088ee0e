/*
 * Serves as the bridge object that page JavaScript calls through @JavascriptInterface methods.
 * Most methods take one JSON array string, parse it positionally and hand the values to
 * SearchManager, AppSettings or other services. The request* methods answer asynchronously: the
 * first array element is a result id, and on the UI thread a javascript: URL calling
 * AppInterface.pushResult(id, value) is loaded into the main WebView, falling back to calling
 * Android.noAppInterface() here when the page has no AppInterface object. Bridge calls arrive off
 * the UI thread, which is why every WebView or UI step is posted through the search manager's
 * activity with runOnUiThread. Session data lives in memory under a lock on this object, while
 * persistent data goes through AppSettings.
 */
package com.pelveto.pelveto.browserInteraction;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.appindexing.Action;
import com.pelveto.pelveto.ErrorReporting;
import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.PrivacyActivity;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.httpRequests.UrlComponents;
import com.pelveto.pelveto.httpRequests.UrlDecomposer;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryActivity;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;
import com.pelveto.pelveto.search.PelvetoQuery;
import com.pelveto.pelveto.search.SearchManager;
import com.pelveto.pelveto.settings.SettingsActivity;
import com.pelveto.pelveto.testing.AppTesting;
import com.pelveto.pelveto.translationService.PermissionDescriptionActivity;
import com.pelveto.pelveto.translationService.TranslationService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptInterface
{
	public static final String TAG = "ScriptInterface";
	private final SearchManager searchManager;
	/**
	 * Kept only for the lifetime of this object, unlike the string stored by
	 * storePersistentDataString; every read and write locks on this because bridge calls and other
	 * threads can meet here.
	 */
	private String appSessionData = ""; /* To be synchronized on this */
	/**
	 * Plain field with no lock; the page reads it back through getHelpIndex.
	 */
	private int helpIndex;

	public ScriptInterface(SearchManager inSearchManager)
	{
		searchManager = inSearchManager;
	}

	/**
	 * get the index of the page that is on the search start page
	 * This function is here, because it can be executed from js
	 * @return returns the current index from 0 to the last page
	 */
	@JavascriptInterface
	public int getHelpIndex()
	{
		return helpIndex;
	}

	/**
	 * Set the index of the page that is on the search start page
	 * This function is here, because it can be executed from js
	 * @param inHelpIndex the index
	 */
	@JavascriptInterface
	public void setHelpIndex(int inHelpIndex)
	{
		helpIndex = inHelpIndex;
	}

	public void showRandomHelpPage(WebView inWebView)
	{
		// Calls the page's own showPage function through a javascript: URL with fixed arguments;
		// since it uses loadUrl, callers must be on the UI thread.
		inWebView.loadUrl("javascript:showPage(100, [0.25, 0.0, 0.0, 0.1, 0.45, 0.2])");
	}

	@JavascriptInterface
	public void copyToClipboard(String inJSONParameterArray)
	{
		try
		{
			// Expects a JSON array such as ["house"]; an empty array copies nothing and malformed
			// JSON is only printed.
			JSONArray theArray = new JSONArray(inJSONParameterArray);
			if (theArray.length() > 0)
			{
				String theText = theArray.getString(0);
				ClipboardManager theManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

				String theName = getContext().getString(R.string.app_launcher_name);

				PelvetoApplication.DebugLog(TAG, "Copy to clipboard " + theText);
				AppSettings.setClipboardLastWord(theText);
				// Stored in whole seconds, set 30 seconds back: at 95,000 ms this records 95 - 30
				// = 65.
				AppSettings.setClipboardLastWordTime((System.currentTimeMillis() / 1000) - 30);
				// The launcher name from resources becomes the clip label, the text from the array
				// becomes the clip content.
				theManager.setPrimaryClip(ClipData.newPlainText(theName, theText));
			}
		}
		catch (JSONException anException)
		{
			PelvetoApplication.printStackTrace(anException);
		}
	}

	@JavascriptInterface
	public void onAutocompletionDidChange()
	{
		PelvetoApplication.DebugLog(TAG, "onAutoCompletionDidChange()");

		// This call does not give any hint about the autocompletion item that is selected
		// So we can do nothing here
		getSearchManager().getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
			}
		});
	}

	@JavascriptInterface
	public void onSiteParametersChanged(final String inJSONParameterArray)
	{
		PelvetoApplication.DebugLog(TAG, "onSiteParametersChanged " + inJSONParameterArray);

		try
		{
			JSONArray theArray = new JSONArray(inJSONParameterArray);
			// getJSONObject throws on an empty array or a non-object first element, which ends in
			// the catch below.
			final JSONObject theObject = theArray.getJSONObject(0);

			final String theSharingText = theObject.optString("sharingText", null);
			final String theURL = theObject.optString("canonicalURL", null);

			// Both keys must be present in the object; if either is missing nothing is indexed and
			// the share text is not changed.
			if (theSharingText != null && theURL != null)
			{
				getSearchManager().getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// App indexing needs the decoded word, so it is skipped when decodeUrl
							// returns null, while the share text is still set, e.g. "Look it up" +
							// " " + the canonical URL.
							UrlComponents theComponents = UrlDecomposer.decodeUrl(theURL);
							if (theComponents != null)
							{
								// Cache Index in App Index Service
								Action theAction = getSearchManager().getAppIndexAction(theComponents.word, theSharingText, theURL);
								getSearchManager().startAppIndex(theAction);
							}

							// Anyway, we remember the best guess for a sharing text
							MainActivity.setShareIntent(theSharingText + " " + theURL);
						}
					});
			}
		}
		catch (JSONException anException)
		{
			PelvetoApplication.printStackTrace(anException);
		}
	}

	@JavascriptInterface
	public void noAppInterface()
	{
		PelvetoApplication.DebugLog(TAG, "noAppInterface");
		// we don't have to do anything here
		getSearchManager().getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
			}
		});
	}

	@JavascriptInterface
	public void onSiteReady(String inJSONParameterArray)
	{
		PelvetoApplication.DebugLog(TAG, "onSiteReady " + inJSONParameterArray);
		try
		{
			// optJSONObject returns null for an empty array or a non-object element, so such calls
			// do nothing.
			JSONObject jObj = new JSONArray(inJSONParameterArray).optJSONObject(0);
			if(jObj != null)
			{
				String url = jObj.optString("url");
				if(url != null){
					getSearchManager().getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getSearchManager().onSiteReady(url);
						}
					});
				}
			}
		} catch (JSONException e) {		}
	}

	@JavascriptInterface
	public void storePersistentDataString(String inJSONParameters)
	{
		PelvetoApplication.DebugLog(TAG, "storePersistentDataString (Params:" + inJSONParameters + ")");
		try
		{
			JSONArray theArray = new JSONArray(inJSONParameters);
			// Each call replaces the whole stored string; an empty array stores "".
			String theDataString = theArray.optString(0, "");
			AppSettings.setJSStorage(theDataString);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void requestPersistentDataString(String inJSONParameterArray)
	{
		try
		{
			JSONArray theArray = new JSONArray(inJSONParameterArray);
			// The id is sent back unchanged so the page can match this answer to its request.
			final String theResultId = theArray.optString(0, "");
			PelvetoApplication.DebugLog(TAG, "requestPersistentDataString resultId'" + theResultId + "'");

			// Read on the bridge thread before posting, so the reply carries the value stored at
			// request time.
			final String theStoredString = AppSettings.getJSStorage();

			getSearchManager().getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Both the id and the stored string are escaped and quoted, giving for example
					// AppInterface.pushResult("7","...").
					String command = "AppInterface.pushResult(\"" + SearchManager.escapeJSString(theResultId) + "\",\"" + SearchManager.escapeJSString(theStoredString) + "\")";
					getSearchManager()
							.getWebViewManager()
							.getMainWebView()
							.loadUrl("javascript: if(typeof(AppInterface)=='object'){" + command + "}else{Android.noAppInterface()};");
				}
			});
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void requestCrashData(String inJSONParameterArray)
	{
		try
		{
			JSONArray theArray = new JSONArray(inJSONParameterArray);
			final String theResultId = theArray.optString(0, "");
			PelvetoApplication.DebugLog(TAG, "requestCrashData resultId'" + theResultId + "'");

			// Read before posting, so the reply holds the stats as they were when the page asked.
			final String theString = ErrorReporting.getInstance().getSerializedStats();

			getSearchManager().getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Unlike the string replies, the stats text is put in unquoted and unescaped,
					// so the page's script reads it as a value of its own.
					String command = "AppInterface.pushResult(\"" + SearchManager.escapeJSString(theResultId) + "\"," + theString + ")";
					getSearchManager()
							.getWebViewManager()
							.getMainWebView()
							.loadUrl("javascript: if(typeof(AppInterface)=='object'){" + command + "}else{Android.noAppInterface()};");
				}
			});
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	@Deprecated
	public void gotPageState(String state, String url)
	{
		PelvetoApplication.DebugLog(TAG, "got Page state: " + state + " url: " + url);
		// Together with queryPageState this forms a polling loop: "loading" or "interactive" asks
		// the page again for document.readyState, "complete" stops it, and any other state stops
		// it without a new query.
		if (state.equalsIgnoreCase("complete"))
			return;

		if (state.equalsIgnoreCase("interactive") | state.equalsIgnoreCase("loading"))
		{
			queryPageState();
		}
	}

	@Deprecated
	private void queryPageState()
	{
		PelvetoApplication.DebugLog(TAG, "queryPageState");
		getSearchManager().getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				String command = "Android.gotPageState(document.readyState, window.location.href);";
				// The injected script calls gotPageState with the current state and address, which
				// closes the loop.
				getSearchManager().getWebViewManager().getMainWebView().loadUrl("javascript: " + command + ";");
			}
		});
	}

	@JavascriptInterface
	public void onRequestStarted(String inJSONParameterArray)
	{
		PelvetoApplication.DebugLog(TAG, "onRequestStarted " + inJSONParameterArray);
		try
		{
			// getJSONObject throws on a missing first object, while a missing "url" key only
			// yields null and skips all work.
			String sUrl = new JSONArray(inJSONParameterArray).getJSONObject(0).optString("url", null);
			if(sUrl != null){
				final UrlComponents urlComponents = UrlDecomposer.decodeUrl(sUrl);
				// Runs on the bridge thread; the broad catch below also covers a URL that
				// decodeUrl cannot turn into components.
				getSearchManager().externalQueryStarted(urlComponents.word,urlComponents.wordType,urlComponents.dictionary,urlComponents.autoCompletion);

				// Only a real search with visible text changes the screen: an autocompletion
				// request, or a word such as "  " that trims to nothing, leaves it as is.
				if(!urlComponents.autoCompletion && urlComponents.word.trim().length() > 0)
				{
					// If this was a real request, then we know the actual search text now, which we show on top of the screen
					getSearchManager().getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							PelvetoApplication.DebugLog(TAG, "onRequestStarted -> setSearchText: " + urlComponents.word);
							getSearchManager().setSearchText(urlComponents.word);
							getSearchManager().getWebViewManager().showMainPage();
						}
					});
				}
			}
		} catch (Exception e) {
			PelvetoApplication.printStackTrace(e);
		}
	}

	@JavascriptInterface
	public void onRequestFinished(String inJSONParameterArray)
	{
		PelvetoApplication.DebugLog(TAG, "onRequestFinished " + inJSONParameterArray);

		// Checked before any parsing, so while the search manager's flag is set every finished
		// request is dropped.
		if(getSearchManager().getIgnoreScriptInterfaceEvents()) {
			PelvetoApplication.DebugLog(TAG, "onRequestFinished ignored because of locked backchannel");
			return;
		}
		//TODO: check if we got real results

		try
		{
			JSONObject jObj = new JSONArray(inJSONParameterArray).optJSONObject(0);
			if(jObj != null)
			{
				final Boolean success = jObj.optBoolean("success");
				// getInt throws when "status" is missing or not numeric, and that is caught
				// silently; the value is only required to exist and is not compared.
				final Integer statuscode = jObj.getInt("status");
				final String url = jObj.optString("url");
				// Only a request that reported "success": true reaches the search manager.
				if(url != null && statuscode != null && success != null && success)
				{
					getSearchManager().getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								UrlComponents urlComponents = UrlDecomposer.decodeUrl(url);
								if (urlComponents != null)
								{
									PelvetoQuery query = new PelvetoQuery(urlComponents.word, urlComponents.wordType, urlComponents.autoCompletion, urlComponents.dictionary, false);
									// isLocal is passed alongside the rebuilt query so the search
									// manager knows how the result was obtained.
									getSearchManager().queryFinished(query, urlComponents.isLocal());
								}
							}
						});
				}
			}
		} catch (JSONException e) {		}
	}

	@JavascriptInterface
	public void requestHasAnyDictionaryInstalled(String inJSONParameterArray)
	{
		try
		{
			JSONArray theArray = new JSONArray(inJSONParameterArray);
			final String theResultId = theArray.optString(0, "");
			PelvetoApplication.DebugLog(TAG, "requestDictionaryData resultId'" + theResultId + "'");

			// Computed on the bridge thread; the answer goes into the script as a bare true or
			// false literal.
			final boolean theResult = OfflineDictionaryManager.getInstance().hasAnyOfflineDictionaryInstalled();

			getSearchManager().getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					String command = "AppInterface.pushResult(\"" + SearchManager.escapeJSString(theResultId) +
							"\"," + (theResult ? "true" : "false") + ")";
					getSearchManager().getWebViewManager().getMainWebView().loadUrl("javascript: if(typeof(AppInterface)=='object'){" + command + "}else{Android.noAppInterface()};");
				}
			});
		} catch (JSONException anException)
		{
			anException.printStackTrace();
		}
	}

	@JavascriptInterface
	public void openPreferences()
	{
		// The context is an Activity, so the settings screen starts without
		// FLAG_ACTIVITY_NEW_TASK; the same holds for the other open* methods.
		Context theContext = getContext();
		Intent theIntent = new Intent(theContext, SettingsActivity.class);
		PelvetoApplication.DebugLog(TAG, "open preferences");
		theContext.startActivity(theIntent);
	}

	@JavascriptInterface
	public void openPrivacy()
	{
		Context theContext = getContext();
		Intent theIntent = new Intent(theContext, PrivacyActivity.class);
		PelvetoApplication.DebugLog(TAG, "open privacy");
		theContext.startActivity(theIntent);
	}

	@JavascriptInterface
	public void openOfflineDictionaries()
	{
		Context theContext = getContext();
		Intent theIntent = new Intent(theContext, OfflineDictionaryActivity.class);
		PelvetoApplication.DebugLog(TAG, "open preferences");
		theContext.startActivity(theIntent);
	}

	@JavascriptInterface
	public void openCopyNotificationPermission()
	{
		// The setting is switched on first and stays on whether or not the permission is already
		// held; the request screen opens only when TranslationService reports no permission.
		AppSettings.setAllowsDisplayTranslations(true);
		if (!TranslationService.hasPermission())
		{
			PermissionDescriptionActivity.requestPermission(getContext());
		}
	}

	@JavascriptInterface
	public void requestDictionaryData(String inJSONParameterArray)
	{
		try
		{
			JSONArray theArray = new JSONArray(inJSONParameterArray);
			final String theResultId = theArray.optString(0, "");
			PelvetoApplication.DebugLog(TAG, "requestDictionaryData resultId'" + theResultId + "'");

			final JSONArray result = new JSONArray();
			// Each registration is turned into JSON by its own toJSON, so the reply is an array
			// such as [{...},{...}], or [] when nothing is registered.
			for (OfflineDictionaryManager.OfflineDictionaryRegistration reg: OfflineDictionaryManager.getInstance().getAllOfflineDictionaryRegistrations())
			{
				result.put(reg.toJSON());
			}

			final String theString = result.toString();

			getSearchManager().getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The array text is inserted unquoted, so the page receives a JSON value
					// rather than a string.
					String command = "AppInterface.pushResult(\"" + SearchManager.escapeJSString(theResultId) + "\"," + theString + ")";
					getSearchManager()
						.getWebViewManager()
						.getMainWebView()
						.loadUrl("javascript: if(typeof(AppInterface)=='object'){" + command + "}else{Android.noAppInterface()};");
				}
			});
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void storeSessionDataString(String inJSONParameters)
	{
		PelvetoApplication.DebugLog(TAG, "storeSessionDataString (Params:" + inJSONParameters + ")");
		try
		{
			JSONArray theArray = new JSONArray(inJSONParameters);
			String theString = theArray.optString(0, "");

			synchronized (this)
			{
				// An empty array stores "", which a later requestSessionDataString returns as an
				// empty string.
				appSessionData = theString;
			}
		}
		catch (JSONException anException)
		{
			anException.printStackTrace();
		}

	}

	@JavascriptInterface
	public void requestSessionDataString(String inJSONParameterArray)
	{
		try
		{
			JSONArray theArray = new JSONArray(inJSONParameterArray);
			final String theResultId = theArray.optString(0, "");
			PelvetoApplication.DebugLog(TAG, "requestSessionDataString resultId'" + theResultId + "'");

			final String theStoredString;
			synchronized (this)
			{
				// A snapshot taken under the lock before posting, so a store arriving in between
				// does not change this reply.
				theStoredString = appSessionData;
			}

			getSearchManager().getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					String theCommand = "AppInterface.pushResult(\"" + SearchManager.escapeJSString(theResultId) + "\",\"" + SearchManager.escapeJSString(theStoredString) + "\")";
					getSearchManager()
						.getWebViewManager()
						.getMainWebView()
						.loadUrl("javascript: if(typeof(AppInterface)=='object'){" + theCommand + "}else{Android.noAppInterface()};");
				}
			});
		}
		catch (JSONException anException)
		{
			anException.printStackTrace();
		}
	}

	@JavascriptInterface
	public void pushTestingResult(String inJSONParameterArray)
	{
		try
		{
			JSONArray theArray = new JSONArray(inJSONParameterArray);
			// Positional arguments: name first, result second; a missing one becomes "".
			String theTestCaseName = theArray.optString(0, "");
			String theTestCaseResult = theArray.optString(1, "");

			AppTesting.getInstance().pushTestingResult(theTestCaseName, theTestCaseResult);
		}
		catch (JSONException anException)
		{
			anException.printStackTrace();
		}
	}

	@JavascriptInterface
	public void didUpdateCopyNotificationPermission(String inDisplay) {
		// Only "true" in any letter case gives true; null, "1" or "yes" all give false.
		boolean thePermission = Boolean.parseBoolean(inDisplay);
		AppSettings.setAllowsDisplayTranslations(thePermission);
	}
	
	public Context getContext()
	{
		// Every runOnUiThread in this class goes through this activity, so the search manager must
		// hold one before page script calls arrive.
		return getSearchManager().getActivity();
	}
	
	public SearchManager getSearchManager()
	{
		return searchManager;
	}
	
}
