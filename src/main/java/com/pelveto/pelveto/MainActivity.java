/*
 * Runs the main search screen. onCreate wires a toolbar with a navigation drawer, a popup menu, a
 * language-pair button and the views handed to a static SearchManager; that manager survives
 * activity recreation and is only re-pointed at the new views. The first search is chosen in
 * order: a handled share or view intent, else the primary clipboard, else the latest history query
 * if it is under three minutes old. Lifecycle callbacks keep shared state in step: onResume
 * registers the message receiver and clipboard listener and resyncs the dictionary label, and
 * onPause removes both. Dictionary and connection-mode changes from the drawer or the dialog go
 * through changeDictionary and refresh, which rerun the open or last query under the new settings.
 */
package com.pelveto.pelveto;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.configurations.PelvetoConfiguration;
import com.pelveto.pelveto.historyActivity.HistoryActivity;
import com.pelveto.pelveto.httpRequests.UrlComponents;
import com.pelveto.pelveto.httpRequests.UrlDecomposer;
import com.pelveto.pelveto.languagePairActivity.LanguagePairAdapter;
import com.pelveto.pelveto.notification.UserNotifications;
import com.pelveto.pelveto.offlineDictionaries.DictionaryDownloadManager;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryActivity;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;
import com.pelveto.pelveto.search.History;
import com.pelveto.pelveto.search.PelvetoQuery;
import com.pelveto.pelveto.search.SearchManager;
import com.pelveto.pelveto.search.SearchManagerActivity;
import com.pelveto.pelveto.settings.SettingsActivity;
import com.pelveto.pelveto.testing.AppTesting;
import com.pelveto.pelveto.tools.PelvetoPopupWindow;
import com.pelveto.pelveto.tools.MessageBroadcastReceiver;
import com.pelveto.pelveto.translationService.TranslationMode;
import com.pelveto.pelveto.translationService.TranslationService;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the SearchManagerActivity callback target (refresh, changeDictionary, usingSwiftKey,
 * startVoiceSearchIntent), as the clipboard change listener while resumed, and as the drawer item
 * listener.
 */
public class MainActivity extends AppCompatActivity implements SearchManagerActivity, ClipboardManager.OnPrimaryClipChangedListener,
                                                                NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Equals 180000 ms and is compared with a millisecond difference in startLastQuery: a history
	 * query made 170 s before startup is rerun, one made 190 s before is not.
	 */
	public static final int START_QUERY_TIMEOUT = 1000 * 180; // 3 min
	public static final String TAG = "MainActivity";

	/**
	 * Static, so it outlives this activity instance; the first onCreate builds it and later
	 * instances only hand it their new views through updateViewComponents.
	 */
	public static SearchManager   searchManager       = null;
	/**
	 * Lifecycle markers: onResume clears all three, and onPause, onStop and onDestroy each set
	 * their own to true, so readers see the last callback reached.
	 */
	public static boolean         wasPaused;
    public static boolean         wasStopped;
    public static boolean         wasDestroyed;

    /**
     * Gates the popup dismiss listener; the popup entries and startShareIntent set it to false
     * before leaving the screen, so closing the popup then does not rerun onResume.
     */
    private static Boolean			shouldResume = true;

	// gui widgets
	private WebView webViewMain                              = null; 
	private WebView webViewHelp                              = null;
    private EditText searchText                              = null; 
	private ImageView searchTextClear                        = null;
	private ImageView searchVoice                            = null;
	private Button   buttonLanguagePair                      = null; 
	private ImageView buttonMainMenu                         = null;
	private DrawerLayout drawer;


    private    View             offlineView           = null;
	private ActionBarDrawerToggle	toggle;
	 // stored data
	private static String shareText = null;
    private static ShareActionProvider shareActionProvider = null;
     
    private    ImageView        logoLarge             = null;
    private    ImageView        logoSmall             = null;
    private    View             rootView              = null;
    private    Dialog           languageChooserDialog;
    private    TextView 		drawerLanguagePair;
    private NavigationView		navigationView;
	/**
	 * Connection-mode submenu items, looked up on the first updateDrawerConnectionMode call and
	 * reused afterwards.
	 */
	private MenuItem			autoItem;
	private MenuItem			onlineItem;
	private MenuItem			offlineItem;



	// active popup window
   	private final PelvetoPopupWindow popup = new PelvetoPopupWindow(null,
			10,
			10, true);
	
    /**
     * Request code for the speech recognizer; onActivityResult matches it to read the recognized
     * text.
     */
    private final int REQ_CODE_SPEECH_INPUT = 100;
	/**
	 * Null means undecided; getAskForCopyNotifications fills it in lazily once per process.
	 */
	private static Boolean			askForCopyNotifications;
	/**
	 * True when the current intent started a search; it suppresses the clipboard check in onCreate
	 * and onRestart, makes Back leave at once, and is cleared in onPause.
	 */
	private	Boolean						startedWithIntent = false;
	/**
	 * Makes the display-width test for the connection-mode title run only once per activity
	 * instance.
	 */
	private boolean connectionModeHeaderLengthWasChecked = false;

	@Override
    protected void onCreate(Bundle inBundle) {
        super.onCreate(inBundle);

        setContentView(R.layout.navigation_drawer);
        
        // Update dictionary configuration
        OfflineDictionaryManager.getInstance().updateConfiguration("SearchManager onCreate");

		Toolbar theToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(theToolbar);

		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Opening the drawer hides the soft keyboard and rewrites the header label with the
		// current dictionary's readable name; closing it looks up the search field again.
		toggle = new ActionBarDrawerToggle(this, drawer, theToolbar, R.string.app_name,
				R.string.app_name) {

			@Override
			public void onDrawerClosed(View drawerView) {
				searchText = (EditText)MainActivity.this.findViewById(R.id.editTextSearch);
			}
			@Override
			public void onDrawerOpened(View drawerView) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
				MainActivity.this.drawerLanguagePair.setText(PelvetoConfiguration.getLocalizedReadableName(AppSettings.getCurrentDictionary()));
			}
		};
		drawer.setDrawerListener(toggle);
		// Aligns the toggle icon with the drawer state; onPostCreate repeats this once the saved
		// state has been restored.
		toggle.syncState();

		// Registered on every onCreate; only the "connection_mode" key reaches
		// updateDrawerConnectionMode, which swaps the radio icons of the three mode items.
		AppSettings.registerChangedListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences inPrefs, String inKey) {
				PelvetoApplication.DebugLog(TAG, "onSharedPreferenceChanged " + inKey);
				if (inKey.equals("connection_mode")) {
					updateDrawerConnectionMode();
				}
			}
		});

		drawerLanguagePair = (TextView)drawer.findViewById(R.id.drawer_language_pair);

		NavigationView theNavigationView = (NavigationView) findViewById(R.id.nav_view);
		// Header at index 0 holds the language label and the image that closes the drawer.
		View theHeaderView = theNavigationView.getHeaderView(0);

		disableNavigationViewScrollbars(theNavigationView);

		navigationView = theNavigationView;
		// navigationView must be assigned first, because updateDrawerConnectionMode does nothing
		// while it is null.
		updateDrawerConnectionMode();

		drawerLanguagePair = (TextView)theHeaderView.findViewById(R.id.drawer_language_pair);
		drawerLanguagePair.setText(PelvetoConfiguration.getLocalizedReadableName(AppSettings.getCurrentDictionary()));
		theNavigationView.setNavigationItemSelectedListener(this);

		theHeaderView.findViewById(R.id.imageView).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View inView) {
						drawer.closeDrawer(GravityCompat.START);
					}
				}
		);

        PelvetoApplication.DebugLog(TAG, "OnCreate");

        // find all needed gui views
        ActionBar theActionBar = getSupportActionBar();
        
		// defining the target layout and activating all necessary flags
		theActionBar.setDisplayShowTitleEnabled(false);
		theActionBar.setDisplayUseLogoEnabled(false);
		theActionBar.setDisplayHomeAsUpEnabled(true);
		theActionBar.setDisplayShowCustomEnabled(true);
		theActionBar.setDisplayShowHomeEnabled(true);

		// Gives the toolbar a fixed shadow depth.
		theActionBar.setElevation(7.0f);

		ActionBar.LayoutParams theLayoutParams = new ActionBar.LayoutParams
				(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

		View customActionbar = LayoutInflater.from(this).inflate(R.layout.actionbar_layout, null);
        theActionBar.setCustomView(customActionbar, theLayoutParams);

		// Removes the toolbar's start and end insets so the custom action bar view set above spans
		// the full width.
		theToolbar.setContentInsetsAbsolute(0, 0);

        
        // find all gui layout elements
		searchText = (EditText)findViewById(R.id.editTextSearch);
		searchTextClear = (ImageView)findViewById(R.id.actionbar_button_clear_edit);
		searchVoice = (ImageView)findViewById(R.id.actionbar_button_speak);
		logoLarge =(ImageView)findViewById(R.id.imageViewLogo);
		logoSmall =(ImageView)findViewById(R.id.imageViewLogoSmall);
		rootView=findViewById(R.id.main_activity_root_layout);
		offlineView=findViewById(R.id.main_offline_view);
		buttonLanguagePair = (Button)findViewById(R.id.buttonLanguages);


		ViewTreeObserver theObserver = rootView.getViewTreeObserver();
		// One-shot listener that removes itself after the first layout pass. It runs after
		// onCreate has assigned searchManager below, and calls searchWord with an empty word only
		// when there is no open query or the open one is the initial query.
		theObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				Log.e("LAYOUT","CHANGED");
				if(MainActivity.searchManager.getOpenQuery()==null || MainActivity.searchManager.getOpenQuery().isInitQuery()) {
					MainActivity.searchManager.searchWord("", false, false);
				}
				rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		/*
		 * Build the popup menu and its components
		 */

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mainMenu = layoutInflater.inflate(R.layout.main_menu_layout, null, false);

		// set the content view in the popup window to main_menu_layout
		popup.setContentView(mainMenu);
		// allow it to have focus
		popup.setFocusable(true);

		// Closing the popup calls onResume directly, which reruns the UI sync, receiver
		// registration and clipboard monitoring, unless shouldResume was cleared.
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (shouldResume) {
					onResume();
				}
			}
		});
		// init the buttons
		RelativeLayout menu_info = (RelativeLayout) mainMenu.findViewById(R.id.language_chooser_button_info);
		RelativeLayout menu_settings = (RelativeLayout) mainMenu.findViewById(R.id.language_chooser_button_settings);
		RelativeLayout menu_history = (RelativeLayout) mainMenu.findViewById(R.id.language_chooser_button_history);
		RelativeLayout menu_share = (RelativeLayout) mainMenu.findViewById(R.id.language_chooser_button_share);

		ImageView menu_history_back = (ImageView) mainMenu.findViewById(R.id.menu_icon_left);
		ImageView menu_history_forward = (ImageView) mainMenu.findViewById(R.id.menu_icon_right);

		menu_info.setClickable(true);
		menu_settings.setClickable(true);

		// define the closing animation animation listener
		Animation.AnimationListener theItemAnimationListener = new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// nothing to do here
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// nothing to do here
			}

			@Override
			public void onAnimationEnd(Animation animation) {
					popup.dismiss();
			}

		};
		final Animation theClosePopupAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.menu_click);
		// A separate instance with no listener, so history back and forward animate while the
		// popup stays open for repeated steps.
		final Animation theHistoryAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.menu_click);

		theClosePopupAnimation.setAnimationListener(theItemAnimationListener);
		menu_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchManager.getWebViewManager().showHelpView();
				v.startAnimation(theClosePopupAnimation);
			}
		});

		menu_settings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The settings entry opens OfflineDictionaryActivity; shouldResume is cleared
				// before the popup is dismissed by the animation.
				Intent theIntent = new Intent(MainActivity.this, OfflineDictionaryActivity.class);
				shouldResume = false;
				startActivity(theIntent);
				v.startAnimation(theClosePopupAnimation);
			}
		});
		menu_history.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent theIntent = new Intent(MainActivity.this, HistoryActivity.class);
				shouldResume = false;
				startActivity(theIntent);
				v.startAnimation(theClosePopupAnimation);
			}
		});
		menu_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The close animation starts before the share chooser opens, and startShareIntent
				// clears shouldResume on its own.
				v.startAnimation(theClosePopupAnimation);
				startShareIntent();
			}
		});
		menu_history_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchManager.historyBack(false);
				v.startAnimation(theHistoryAnimation);
			}
		});
		menu_history_forward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchManager.historyForward();
				v.startAnimation(theHistoryAnimation);
			}
		});
		
		
		buttonLanguagePair.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View inView) {
				showLanguagePairDialog();
			}
		});

		// setting the remaining gui components
        webViewMain = (WebView)findViewById(R.id.webViewMain);           
        webViewHelp = (WebView)findViewById(R.id.webViewHelp);
        	
        // create the search manager
        Log.e("LAYOUT","SM start");
		// Creates the manager on the first onCreate; later recreations keep its state and only
		// pass the new views.
		if(searchManager ==null){
			searchManager = new SearchManager(this, searchText, searchTextClear, searchVoice, webViewMain,
					webViewHelp, offlineView, logoSmall, logoLarge);
		}
		else{
			searchManager.updateViewComponents(this, searchText, searchTextClear, searchVoice, webViewMain,
					webViewHelp, offlineView, logoSmall, logoLarge);
		}

		Log.e("LAYOUT","SM Started");
        // swiftkey support for chinese and japanese input
        if(usingSwiftKey()) {
        	// Turns keyboard suggestions on at startup for the detected input method;
        	// changeDictionary sets this again when the language pair changes.
        	searchManager.setKeyboardSuggestions(true);
        }

        ProgressBar progress = (ProgressBar)findViewById(R.id.loadingIndicator);
        searchManager.setProgressBar(progress);
        // Prepares offline lookups for the stored dictionary before any of the searches started
        // below.
        searchManager.prepareOfflineMode(AppSettings.getCurrentDictionary());
        
        searchManager.releaseSearchboxFocus();

		// get the history instance and mark all items as already seen
        History.getInstance().markAllItemsAsOld();
        
        // get the intent that caused this activity to be shown and handle some of its content
        startedWithIntent = checkIncomingIntents(getIntent());

     // do a clipboard check if the activity was not started by intent, otherwise restart the last query
        if(!startedWithIntent) {
        	// A clipboard search takes precedence; the recent history query is rerun only if no
        	// clipboard search started.
        	if (!checkClipboardData()) {
        		startLastQuery();
        	}
        }

		// Refreshes the translation service for this context after the startup search has been
		// chosen.
		TranslationService.updateService(this);

		// The factory adds each test WebView, hidden, to the root layout, which this cast requires
		// to be a RelativeLayout.
		AppTesting.getInstance().init(searchManager, new AppTesting.WebViewFactory() {
			@Override
			public WebView createWebView() {
				WebView theWebView = new WebView(MainActivity.this);
				((RelativeLayout)rootView).addView(theWebView);
				theWebView.setVisibility(View.INVISIBLE);
				return theWebView;
			}
		});
    }
    
	@SuppressWarnings("deprecation")
	private void setPopupDimensions() {
    	Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        Point p = new Point();
        int maxHeight = 0;
        
        // set the maximum height to a given fraction of the screen size
        display.getSize(p);   	
        maxHeight = (int) Math.round(p.y * 0.85);  

        int height = Math.round(225 * displayMetrics.scaledDensity);

    	popup.setHeight(height);

        int width = Math.round(250 * displayMetrics.density);
        if (width > displayMetrics.widthPixels) width = displayMetrics.widthPixels;
        popup.setWidth(width);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		toggle.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
		if (languageChooserDialog != null && languageChooserDialog.isShowing())
		{
			WindowManager.LayoutParams lp = getDialogLayout(languageChooserDialog);
			languageChooserDialog.getWindow().setAttributes(lp);
		}
	}

	/*
	 * Check the intent given to the activity at startup for word and state information and handle them.
	 */
	private  boolean checkIncomingIntents(Intent inIntent) {
        if (inIntent != null) {
            String theType = inIntent.getType();
            String theAction = inIntent.getAction();

            ///////////////////////////////////////////////////////////
            // start the app by ACTION_SEND intent (context menu, ...)
            if (Intent.ACTION_SEND.equals(theAction) && theType != null) {
                if ("text/plain".equals(theType) || "text/html".equals(theType)) {
                	String theWord = inIntent.getStringExtra(Intent.EXTRA_TEXT);
                	String theContext = null;
                    ClipData theData = inIntent.getClipData();
                	String theExtraParameters = inIntent.getStringExtra("extraParameters");

                	// A share counts only with both EXTRA_TEXT and at least one clip item;
                	// otherwise control falls to the final false.
                	if (theWord != null && theData != null && theData.getItemCount() > 0) {
                    	PelvetoApplication.trackEvent(PelvetoApplication.TrackCategory.START, "Share Intent");

                    	// An EXTRA_REFERRER extra is treated as a dictionary code and stored
                    	// before the search runs.
                    	if (inIntent.hasExtra(Intent.EXTRA_REFERRER)) {
                        	String theDictionary = inIntent.getStringExtra(Intent.EXTRA_REFERRER);
							AppSettings.setCurrentDictionary(theDictionary);
						}

                    	// With a title present, the shared text becomes context and the title
                    	// becomes the word. A title "Haus" with text "Das Haus ist alt" searches
                    	// "Haus" in that context; a title absent from the text searches the whole
                    	// text with no context.
                    	if (inIntent.hasExtra(Intent.EXTRA_TITLE)) {
                    		theContext = theWord;
                			theWord = inIntent.getStringExtra(Intent.EXTRA_TITLE);
                    	}
                		theWord = extractWord(theWord);

						if (theContext == null) {
							searchManager.searchTerm(theWord, theContext, true, false, theExtraParameters);
						} else if (theContext.contains(theWord)) {
							searchManager.searchTerm(theWord, theContext, true, false, theExtraParameters);
						} else {
							searchManager.searchTerm(theContext, null, true, false, theExtraParameters);
						}
						return true;
	                }
                }
            }

            ///////////////////////////////////////////////////////////
            // start the app by ACTION_VIEW intent (URL content)
            else if (Intent.ACTION_VIEW.equals(theAction)) {
            	PelvetoApplication.trackEvent(PelvetoApplication.TrackCategory.START, "Deeplink");
            	// Null components or a missing word fall through to false, so the startup
            	// clipboard and history checks still run.
            	UrlComponents theComponents = UrlDecomposer.decodeUrl(inIntent.getDataString());

            	if (theComponents != null && theComponents.word != null) {
            		AppSettings.setCurrentDictionary(theComponents.dictionary);
            		searchManager.searchWord(theComponents.word, true, false);
            		return true;
            	}
            }
        }
        
        return false;
	}

	/*
	 * Try to extract the original word from the content of a shared url
	 */
	private String extractWord(String inWord) {

		// if the word is an url extract the last part
		String theWord = inWord.split("\n")[0];
		try {
			URL theURL = new URL(theWord);
			theWord = URLDecoder.decode(theURL.getPath(), "utf8");
		} catch (MalformedURLException | UnsupportedEncodingException e) {
			Log.d(TAG, "word = " + theWord, e);
		}

		// handle the case some random content is shared where the url is not at the beginning of the string
		if (theWord.contains("/")) {
			// Text "foo/bar" yields "bar"; a decoded URL path "/a/b c" yields "b c". split drops
			// trailing empty strings, so "a/b/" also yields "b".
			String[] theParts = theWord.split("/");
			theWord = theParts[theParts.length - 1];
		}

		// Each run of - _ . : , ; # + ? ! $ % becomes one space, so "bar-baz__qux" becomes "bar
		// baz qux".
		return theWord.replaceAll("[\\-_\\.:,;#+\\?!$%]+", " ");
	}

    /**
     * Returns true only when a clipboard search was started; false leaves onCreate free to rerun
     * the latest history query.
     */
    private boolean checkClipboardData() {
        if (AppSettings.getUseClipboard()) {
        	ClipboardManager theManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                  
            if (theManager.hasPrimaryClip()) {
        	    ClipDescription theDescription = theManager.getPrimaryClipDescription();
        	    
        	    // Only plain-text or HTML clips are read, and only their first item.
        	    if (theDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) | theDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
        	        ClipData.Item theItem = theManager.getPrimaryClip().getItemAt(0);
            		if (theItem != null && theItem.getText() != null) {
        	            String theText = theItem.getText().toString();
		    		
	    				// Tokens come from splitting on whitespace runs; a clip with leading
	    				// whitespace gets an empty first token that is counted too.
	    				String[] theWords = theText.split("\\s+");
            	        long theTime = System.currentTimeMillis() / 1000;
        			
        				// Clipboard timestamps are whole seconds, so with last-copy time 100, a
        				// repeat at 103 gives 3 and is searched, while one at 110 gives 10 and is
        				// ignored.
        				long theDuration = theTime - AppSettings.getClipboardLastWordTime();
	    				String theLastWord = AppSettings.getClipboardLastWord();

	    				// the same text is ignored unless it was copied again within five seconds
	    				if (theLastWord.equals(theText) && theDuration > 5) {
	    				    return false;
	    				}

        				// Recorded before the URL and length tests, so rejected text still becomes
        				// the reference for the repeat check.
        				AppSettings.setClipboardLastWord(theText);
        				AppSettings.setClipboardLastWordTime(theTime);
        				// Text that parses as a URL is never searched.
        				try {
        					new URL(theText);
                            return false;
        				} catch (MalformedURLException e) {
        					// url was malformed so we continue
        				}

        				// More than eight tokens is treated as prose rather than a lookup; "a b c
        				// d e f g h i" is rejected.
        				if (theWords.length > 8) {
        				    return false;
        				}

        				// Don't search upon first startup
        				if (!AppSettings.getFirstStartEver()) {
                            // On the very first start this returns false, so onCreate falls back
                            // to startLastQuery.
                            PelvetoApplication.trackEvent(PelvetoApplication.TrackCategory.START, "Clipboardsearch");
	        	            searchManager.searchWord(theText, true, false);
	        			    return true;
	        		    }
                    }
        	    }
            }
        }
        
        return false;
    }
 
    /**
     * Reruns the latest history query only if it is less than START_QUERY_TIMEOUT old; returns
     * whether it did.
     */
    private boolean startLastQuery() {
		History theHistory = History.getInstance();
		PelvetoQuery theQuery = theHistory.getLatest();
		long theCurrentTime = System.currentTimeMillis();

		if ((theQuery != null) && (theCurrentTime - theQuery.getTime() < START_QUERY_TIMEOUT)) {
			// Reverses, for this one query, the markAllItemsAsOld call onCreate made just before.
			theQuery.setHistoryOld(false);
			searchManager.searchWord(theQuery.getWord(), true, false);
			return true;
		}

		return false;
	}
    
    @Override
    protected void onStart() {
    	PelvetoApplication.DebugLog(TAG, "ONSTART void");

		super.onStart();
    }
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
    	PelvetoApplication.DebugLog(TAG, "ONRESTART");
        // Coming back from the background rechecks the clipboard unless the current intent started
        // a search; onPause has already cleared that flag.
        if (!startedWithIntent) {
            checkClipboardData();
        }
    }

    /*
     * This method is needed if the user want to change the dictionary.
     */
	@Override
	public void refresh() 
	{
		// Called after a dictionary or connection-mode change. It first reapplies the stored
		// dictionary, then reloads the open non-initial query, else the last query (copied when
		// the dictionary differs), else whatever is typed.
		PelvetoApplication.DebugLog(TAG, "REFRESH");

        // init the dictionary manager
        searchManager.prepareOfflineMode(AppSettings.getCurrentDictionary());
		changeDictionary(AppSettings.getCurrentDictionary());    	

    	if (searchManager.getOpenQuery() != null && !searchManager.getOpenQuery().isInitQuery()) {
			PelvetoApplication.DebugLog(TAG, "REFRESH restart non-init-Query");

			PelvetoQuery theQuery = searchManager.getOpenQuery();
			// The open query is changed in place to the new dictionary and rerun as a reload.
			theQuery.setDictionary(AppSettings.getCurrentDictionary());
			theQuery.setQueryType(PelvetoQuery.QueryType.TYPE_RELOAD);
			searchManager.searchQuery(theQuery, true);
		}
    	else if (searchManager.getLastQuery() != null && searchText.getText().toString().trim().length() > 0) {
    		PelvetoQuery theLastQuery = searchManager.getLastQuery();

    		if (searchManager.dictionaryEqual(AppSettings.getCurrentDictionary(), theLastQuery.getDictionary())) {
				PelvetoApplication.DebugLog(TAG, "REFRESH same dictionary to last query");

                theLastQuery.setQueryType(PelvetoQuery.QueryType.TYPE_RELOAD);
    			searchManager.searchQuery(theLastQuery, true);
    		}
    		else {
				PelvetoApplication.DebugLog(TAG, "REFRESH changed dictionary to last query");

				// duplicate gives a copy bound to the new dictionary, so the last query keeps its
				// own dictionary.
				theLastQuery = theLastQuery.duplicate(AppSettings.getCurrentDictionary());
                theLastQuery.setQueryType(PelvetoQuery.QueryType.TYPE_RELOAD);
    			searchManager.searchQuery(theLastQuery, true);
    		}
    	}
		else if (searchText.getText().toString().trim().length() > 0) {
			PelvetoApplication.DebugLog(TAG, "REFRESH search text");
			// Without any query, non-blank typed text becomes a fresh search.
			searchManager.searchWord(searchText.getText().toString(), false, false);
		}

		// resume all previous downloads
		DictionaryDownloadManager.getInstance().updateDownloadTasks();
	}

	/**
	 * Decided once per process from the start count: counts 3, 6 and 9 give true, and counts 4 and
	 * 7 give false. A later setAskForCopyNotifications overrides it.
	 */
	public static boolean getAskForCopyNotifications() {
		if (askForCopyNotifications == null) {
			setAskForCopyNotifications((AppSettings.getAppStartCount() % 3) == 0);
		}
		return askForCopyNotifications;
	}

	public static void setAskForCopyNotifications(boolean inAskForCopyNotifications) {
		askForCopyNotifications = inAskForCopyNotifications;
	}


	@Override
    protected void onResume() {
    	PelvetoApplication.DebugLog(TAG, "ONRESUME");
    	PelvetoApplication.trackActivityView(TAG);
		PelvetoApplication.getAppContext().setCurrentActivity(this);

        wasPaused = false;
        wasStopped = false;
        wasDestroyed = false;

        // Cancels the delayed notifications; onStop schedules a new one each time the screen goes
        // to the background.
        UserNotifications.cancelDelayedNotifications();

        resumeUpdateUI();

        // update the dictionary configuration
    	OfflineDictionaryManager.getInstance().updateConfiguration("Resume Main");
        
        // Register the message receiver for the translation service control view
    	MessageBroadcastReceiver.setView(rootView);
		// Matches the unregisterReceiver call in onPause; the view is set first so the receiver
		// has its target when a message arrives.
		this.registerReceiver(MessageBroadcastReceiver.getInstance(), MessageBroadcastReceiver.getFilter());

		startClipboardMonitor();

		// Clears the translation mode while the screen is visible; onPause stores a fresh mode on
		// the way out.
		TranslationService.setTranslationMode(null);
		if (TranslationService.hasPermission()) {
			TranslationService.updateService(this);
		}

		// A visible help view is shown again so its content is rebuilt after resuming.
		if (searchManager.getWebViewManager().isShowingHelpView() ) {
			searchManager.getWebViewManager().showHelpView();
		}

		super.onResume();
    }

	/**
	 * Syncs the controls with the current state: blank text shows the voice button, non-blank
	 * shows the clear button. It refreshes if the button's pair differs from the stored dictionary
	 * and reloads if settings ask for it.
	 */
	public void resumeUpdateUI() {
		// update the search text and controls
		if (searchText.getText().toString().trim().length() < 1) {
			searchTextClear.setVisibility(View.GONE);
			searchVoice.setVisibility(View.VISIBLE);
		} else {
			searchTextClear.setVisibility(View.VISIBLE);
			searchVoice.setVisibility(View.GONE);
		}

		// check if the dictionary changed but was not announced
		if (!searchManager.dictionaryEqual(buttonLanguagePair.getText().toString(), AppSettings.getCurrentDictionary())) {
			// The button holds the hyphenated form written by changeDictionary, such as "DE-EN";
			// the comparison with the stored code is left to dictionaryEqual.
			refresh();
		}

		if (AppSettings.getShouldReload()) {
			searchManager.reload();
		}

		// deselect the translation service buttons
		searchManager.getWebViewManager().updateTranslationServiceButtons();
	}

	@Override
    protected void onPause() {
		PelvetoApplication.DebugLog(TAG, "onPause");
		// The mode is fetched before the teardown below and only applied at the end, after the
		// receiver and clipboard listener are gone.
		TranslationMode theMode = AppSettings.newTranslationMode();

        wasPaused = true;
        
		// clear the local view reference on the old translation service view
		MessageBroadcastReceiver.setView(null);

		// unregister the receiver
		try {
			// The platform throws IllegalArgumentException for a receiver that is not registered,
			// such as when onPause runs without a matching onResume registration.
			unregisterReceiver(MessageBroadcastReceiver.getInstance());
		} catch(IllegalArgumentException e) {
			// the receiver was not registered
		}

		// Clearing it means a later onRestart checks the clipboard even if this launch came from
		// an intent.
		startedWithIntent = false;

        // hide the keyboard and empty the cursor focus
        searchManager.hideKeyboard();
        
        // pause the app index instance
        searchManager.stopAppIndex();

		// Pairs with startClipboardMonitor in onResume, so clipboard changes are not handled while
		// the screen is in the background.
		stopClipboardMonitor();

		TranslationService.setTranslationMode(theMode);

		// Counterpart of setCurrentActivity in onResume; it runs before super.onPause.
		PelvetoApplication.getAppContext().clearCurrentActivity(this);
        super.onPause();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set after super, so the flag marks a completed destroy.
		wasDestroyed = true;
	}

	@Override
    protected void onStop() {
    	super.onStop();
        wasStopped = true;

        PelvetoApplication.DebugLog(TAG, "onStop");
        
        // stop the app index instance
        searchManager.setConnectionIsGood();
        // Stops the app index here as well as in onPause.
        searchManager.stopAppIndex();
        
        // setup the future notification
        UserNotifications.createDelayedNotification(2419200L);
    }
    
    @Override
    protected void onNewIntent(Intent inIntent) {
		startedWithIntent = checkIncomingIntents(inIntent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu inMenu) {
    	// No items are added here; the toolbar's options come only from the drawer toggle.
    	return true;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem inItem) {
		int theId = inItem.getItemId();
		boolean theReturn = true;

		if (theId == R.id.action_settings) {
			Intent theIntent = new Intent(this, OfflineDictionaryActivity.class);
			startActivity(theIntent);
		} else if (theId == R.id.action_info) {
			searchManager.getWebViewManager().showHelpView();
		} else {
			toggle.onOptionsItemSelected(inItem);
			theReturn = super.onOptionsItemSelected(inItem);
		}

		return theReturn;
	}
	

    /**
     * Static, so whatever sets the text needs no activity reference; the text is read when sharing
     * starts.
     */
    public static void setShareIntent(String inData) {
    	shareText = inData;
    }

    public void setSearchText(String inText) 
    {
    	searchManager.setSearchText(inText);
    }

    @Override
	public void changeDictionary(String inDictionary) {
    	if (inDictionary.length() != 4) {
    		if (AppSettings.getCurrentDictionary().length() == 4) {
        		inDictionary = AppSettings.getCurrentDictionary();
        	}
        	else {
        		AppSettings.setCurrentDictionary("DEEN");
        		inDictionary = "DEEN";
        	}
    	}
    	
        // check if the dictionary has really changed
    	if (!searchManager.dictionaryEqual(inDictionary,AppSettings.getCurrentDictionary())) {
                    	    
            // set up offline mode
            searchManager.prepareOfflineMode(inDictionary);

        	// Offline mode is prepared with the new code before the new code is stored in
        	// settings.
        	AppSettings.setCurrentDictionary(inDictionary);
    	}

		// (de)activate swiftkey support
		boolean swiftKey = usingSwiftKey();
    	// A substring test over the whole code, so "JAEN" and "ENZH" both enable suggestions, as
    	// does the detected keyboard.
    	if(inDictionary.toLowerCase().contains("ja") ||
    			inDictionary.toLowerCase().contains("zh") ||
    			swiftKey) {
    		searchManager.setKeyboardSuggestions(true);
    	}
    	else{
    		searchManager.setKeyboardSuggestions(false);
    	}
	    	
    	inDictionary = inDictionary.toUpperCase();
	    // Expects a 4-character code, which the check above ensures: "deen" becomes "DEEN", shown
	    // as "DE-EN".
	    buttonLanguagePair.setText(inDictionary.substring(0, 2) + "-" + inDictionary.substring(2, 4));


		drawerLanguagePair.setText(PelvetoConfiguration.getLocalizedReadableName(inDictionary));

		PelvetoApplication.trackEvent(PelvetoApplication.TrackCategory.SELECTDICT, inDictionary);
	    	
		PelvetoApplication.DebugLog(TAG, "ChangeDictionary finished");
	}
    
    // checks whether the used keyboard is swiftkey
    // Needed for auto completion of japanese and chinese questions
    @Override
    public boolean usingSwiftKey() {
    	// Reads the default input method component from secure settings and matches it
    	// case-insensitively against one fixed component name; a null setting gives false.
    	String activeKeyboard = Settings.Secure.getString( this.getContentResolver(),
    	        Settings.Secure.DEFAULT_INPUT_METHOD );
    	if( "com.touchtype.swiftkey/com.touchtype.KeyboardService".equalsIgnoreCase(activeKeyboard) ) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }

	@Override
	public void onBackPressed() {
		if (startedWithIntent) {
			super.onBackPressed();
			return;
		}

		if (drawer.isDrawerOpen(Gravity.LEFT)) {
			drawer.closeDrawer(Gravity.LEFT);
			return;
		}

		// try to go back in history
		boolean result = searchManager.historyBack(true);

		// if that does not work and there is currently no help view shown we clear the search text
		if (result == false && searchManager.getWebViewManager().getVisibleView() != searchManager.getWebViewManager().getHelpWebView()) {
			// Clearing the text counts as handling Back, so the activity stays open.
			searchManager.clearSearchText();
			result = true;
		}

		// if everything fails we end the activity and go back to the starting activity
		if (!result) {
			super.onBackPressed();
		}
	}

	@Override
    public void startVoiceSearchIntent()
    {
        // Builds a free-form recognizer intent with one preferred and one additional language
        // taken from the current pair; a device without a recognizer shows a short toast instead.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		String[] locales = PelvetoConfiguration.splitLanguagePairLocales(AppSettings.getCurrentDictionary());
		Locale locale1 = Locale.getDefault();
		Locale locale2 = Locale.getDefault();

		// Fewer than two locales leave both slots at the device default.
		if (locales.length >= 2) {
			locale1 = new Locale(locales[0]);
			locale2 = new Locale(locales[1]);
		}

		if (locale1 == null) {
			locale1 = Locale.getDefault();
		}

		if (locale2 == null) {
			locale2 = Locale.getDefault();
		}

    	/*
    	 * We want a speech recognition intent with a preferred language. We choose that language to be
    	 * the language (pair attribute) which is not "english". If the dictionary language is "en-en", we
    	 * take english as the preferred language. If the english language (pair attribute) is the language of the device
    	 * and the dictionary language is translated to english, we also choose the other language (pair attribute). Other
    	 * wise english is chosen.
    	 */
		if (locale1.getLanguage().equalsIgnoreCase("en")) {
			// After this swap, an English first language moves to the second slot: pair "en","de"
			// becomes preferred "de", additional "en".
			Locale temp = locale1;
			locale1 = locale2;
			locale2 = temp;
		}

		// Pair "fr","de" on a German device swaps to preferred "de", additional "fr"; when the
		// second language is English, no swap happens here.
		if (Locale.getDefault().getLanguage().equalsIgnoreCase(locale2.getLanguage()) &&
				!locale2.getLanguage().equalsIgnoreCase("en")) {
			Locale temp = locale1;
			locale1 = locale2;
			locale2 = temp;
		}

		/* We want the other language of the pair as an additional language */
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale1.getLanguage());
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, locale1.getLanguage());
		intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[] { locale2.getLanguage() } );

		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.string_voice_search_prompt));

        try {
            // The result comes back in onActivityResult under REQ_CODE_SPEECH_INPUT.
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);      
        } catch (ActivityNotFoundException a) {
            Toast.makeText(getApplicationContext(), "Not supported", Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    protected void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
    	// Speech results are used only with RESULT_OK and data. The overlay permission code
    	// restarts the translation service whatever the result code.
    	super.onActivityResult(inRequestCode, inResultCode, inData);

		switch (inRequestCode) {
    		case REQ_CODE_SPEECH_INPUT: {
		        if (inResultCode == RESULT_OK && null != inData) {
		            List<String> theResult = inData.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		            // Only the first, top-ranked recognition result is searched.
		            searchManager.searchWord(theResult.get(0), true, false);
		        }
    			break;
    		}
    		case TranslationService.OVERLAY_PERMISSION: {
				TranslationService.startService(this);
				break;
			}
    	}
    }
    
	/**
	 * Registered in onResume and removed in onPause, so callbacks arrive only while this screen is
	 * in front.
	 */
	public void startClipboardMonitor() {
    	ClipboardManager theManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    	theManager.addPrimaryClipChangedListener(this);
	}
    
	public void stopClipboardMonitor() {
    	ClipboardManager theManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    	theManager.removePrimaryClipChangedListener(this);
	}

	@Override
	public void onPrimaryClipChanged() {
		// Every clipboard change goes through the same filters as startup: the repeat window,
		// URLs, word count and first start.
		checkClipboardData();
	}

	@Override
	public void onUserInteraction() {
		// Forwards each touch or key event to the manager before dispatch.
		searchManager.userInteraction();
	}

	  @Override
	  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	  }

	@Override
	public boolean onNavigationItemSelected(MenuItem inItem) {
		// Handle navigation view item clicks here.
		switch (inItem.getItemId()) {
			// Every case falls through to closing the drawer below, so each selection closes it
			// and returns true.
			case R.id.nav_languages: {
				showLanguagePairDialog();
				break;
			}
			case R.id.nav_offline_dictionaries: {
				Intent theIntent = new Intent(this, OfflineDictionaryActivity.class);
				startAnimatedActivity(theIntent);
				break;
			}
			case R.id.nav_history: {
				Intent theIntent = new Intent(this, HistoryActivity.class);
				startAnimatedActivity(theIntent);
				break;
			}
			case R.id.nav_share: {
				startShareIntent();
				break;
			}
			case R.id.nav_info: {
				searchManager.getWebViewManager().showHelpView();
				break;
			}
			case R.id.nav_settings: {
				Intent theIntent = new Intent(this, SettingsActivity.class);
				startAnimatedActivity(theIntent);
				break;
			}
			// The three mode entries store the setting and then refresh; the preference listener
			// from onCreate updates the radio icons as the setting changes.
			case R.id.nav_connectionmode_online: {
				AppSettings.setConnectionMode(AppSettings.ConnectionMode.Online);
				refresh();
				break;
			}
			case R.id.nav_connectionmode_offline: {
				AppSettings.setConnectionMode(AppSettings.ConnectionMode.Offline);
				refresh();
				break;
			}
			case R.id.nav_connectionmode_auto: {
				AppSettings.setConnectionMode(AppSettings.ConnectionMode.Auto);
				refresh();
				break;
			}
		}

		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu inMenu) {
		return super.onPrepareOptionsMenu(inMenu);
	}

	@Override
	protected void onPostCreate(Bundle inSavedInstanceState) {
		super.onPostCreate(inSavedInstanceState);
		// Repeated after state restore so the toggle icon matches a drawer reopened by the system.
		toggle.syncState();
	}


	/**
	 * Builds one explicit ACTION_SEND intent for each app that accepts plain text, except this
	 * app's own package, and puts them in a chooser. With none, the generic intent is sent.
	 */
	private void startShareIntent() {
		PelvetoApplication.trackEvent(PelvetoApplication.TrackCategory.SHARE, "used");
		shouldResume = false;
		Intent theShareIntent = new Intent();
		List<Intent> theIntents = new ArrayList<>();

		theShareIntent.setAction(Intent.ACTION_SEND);
		theShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		theShareIntent.setType("text/plain");

		PackageManager pm = getPackageManager();
		List<ResolveInfo> resInfo = pm.queryIntentActivities(theShareIntent, 0);
		for (ResolveInfo theInfo: resInfo) {
			String thePackageName = theInfo.activityInfo.packageName;
			if (!thePackageName.equals("com.pelveto.pelveto")) {
				Intent theIntent = new Intent();
				theIntent.setComponent(new ComponentName(thePackageName, theInfo.activityInfo.name));
				theIntent.setAction(Intent.ACTION_SEND);
				theIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				// Stores the shared text as the last clipboard word, dated 30 s back. If the
				// receiving app copies it, the repeat check sees a gap over five seconds and
				// ignores it.
				AppSettings.setClipboardLastWord(shareText);
				AppSettings.setClipboardLastWordTime(System.currentTimeMillis() / 1000 - 30 );
				theIntent.setType("text/plain");
				theIntent.setPackage(thePackageName);
				theIntents.add(theIntent);
			}
		}

		if (theIntents.isEmpty()) {
			startActivity(theShareIntent);
		} else {
			// The first explicit intent becomes the chooser's target and the rest are added as
			// initial intents, so each listed app appears once.
			Intent theChooserIntent =
					Intent.createChooser(theIntents.remove(0), null);
			theChooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					theIntents.toArray(new Parcelable[theIntents.size()]));
			theChooserIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(theChooserIntent);
		}
	}

	/**
	 * The transition override is applied right after startActivity, as the platform requires.
	 */
	public void startAnimatedActivity(Intent inIntent) {
		startActivity(inIntent);
		overridePendingTransition(
				R.anim.activity_in,  // enter
				R.anim.activity_out // exit
		);
	}

	/**
	 * Kept in languageChooserDialog so onConfigurationChanged can resize it. The layout attributes
	 * are applied after show, and the adapter receives this activity and the dialog.
	 */
	public void showLanguagePairDialog() {
		final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);

		languageChooserDialog = dialog;
		//Remove background
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(1));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.language_chooser_layout);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setTitle(getString(R.string.menu_item_select_language));

		ListView list = (ListView) dialog.findViewById(R.id.languagechooser_languagesList);
		LanguagePairAdapter adapter = new LanguagePairAdapter(this, this, dialog);
		list.setAdapter(adapter);

		WindowManager.LayoutParams lp = getDialogLayout(dialog);

		dialog.show();
		dialog.getWindow().setAttributes(lp);
	}

	/**
	 * Sizes the dialog to 80% of the screen in each direction and anchors it to the bottom, offset
	 * upward so it sits centered below the status bar.
	 */
	private WindowManager.LayoutParams getDialogLayout(Dialog dialog) {
		Display theDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics theMetrics = new DisplayMetrics();
		theDisplay.getMetrics(theMetrics);
		Rect rectangle= new Rect();
		Window window= getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		int statusBarHeight = rectangle.top;
		int contentViewTop= window.findViewById(Window.ID_ANDROID_CONTENT).getTop();

		//Set sizes of dialog box.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = Math.round(theMetrics.widthPixels * 0.8f);
		lp.height = Math.round(theMetrics.heightPixels * 0.8f);
		lp.gravity= Gravity.BOTTOM;

		int theScreenHeight= theMetrics.heightPixels;
		// With 1920 px height, a 72 px status bar and top 0, the height is 1536 and y = (1920 - 72
		// - 1536) / 2 = 156 px above the bottom edge.
		lp.y= (theScreenHeight -statusBarHeight -lp.height)/2 + contentViewTop;
		return lp;
	}

	/**
	 * Sets the drawer menu entries based on the connection mode.
	 */
	public void updateDrawerConnectionMode() {
		// Safe to call before the drawer exists, since it returns early while navigationView is
		// null. It shows exactly one checked radio icon among the three mode items.
		if (navigationView != null) {
			// Measured in density-independent units: 720 px at density 2.0 gives 360, which keeps
			// the full title, while 480 px at density 1.5 gives 320, which switches to the short
			// one.
			final int theMaxDrawerWidth = 321;

			// We retrieve the sub menu items.
			Menu theDrawerMenu   = navigationView.getMenu();
			MenuItem theItem     = theDrawerMenu.findItem(R.id.connectionmode_menu);

			if (autoItem == null || onlineItem == null || offlineItem == null) {
				SubMenu theMenu = theItem.getSubMenu();

				autoItem    = theMenu.findItem(R.id.nav_connectionmode_auto);
				onlineItem  = theMenu.findItem(R.id.nav_connectionmode_online);
				offlineItem = theMenu.findItem(R.id.nav_connectionmode_offline);
			}

			// If the device is too small we use a shortened header.
			if (!connectionModeHeaderLengthWasChecked) {
				Display theDisplay = getWindowManager().getDefaultDisplay();
				DisplayMetrics theMetrics = new DisplayMetrics();
				theDisplay.getMetrics(theMetrics);
				if (theMetrics.widthPixels / theMetrics.density <= theMaxDrawerWidth) {
					theItem.setTitle(R.string.connectionmode_title_short);
				}

				connectionModeHeaderLengthWasChecked = true;
			}

			// We set the appropriate drawer item icon based on the current connection mode.
			switch (AppSettings.getConnectionMode()) {
				// Each case sets all three icons, so the previous checked mark is always replaced.
				case Online: {
					onlineItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_radio_button_checked_black_24dp));
					offlineItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_radio_button_unchecked_black_24dp));
					autoItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_radio_button_unchecked_black_24dp));
					break;
				}
				case Offline: {
					onlineItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_radio_button_unchecked_black_24dp));
					offlineItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_radio_button_checked_black_24dp));
					autoItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_radio_button_unchecked_black_24dp));
					break;
				}
				case Auto: {
					onlineItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_radio_button_unchecked_black_24dp));
					offlineItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_radio_button_unchecked_black_24dp));
					autoItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_radio_button_checked_black_24dp));
					break;
				}
			}
		}
	}
	
	private void disableNavigationViewScrollbars(NavigationView navigationView) {
		if (navigationView != null) {
			// Relies on the NavigationView's first child being its menu list; the scroll bar is
			// turned off only when that child exists.
			NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
			if (navigationMenuView != null) {
				navigationMenuView.setVerticalScrollBarEnabled(false);
			}
		}
	}

}
