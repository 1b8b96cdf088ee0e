/*
 * Runs as a sticky background service that watches the primary clipboard, searches suitable copied
 * text through a lazily built CopyNotificationServer, and shows the answer in a sliding bar drawn
 * over other apps. onCreate inflates and adds the overlay, then registers the clipboard listener;
 * onPrimaryClipChanged filters the clip and calls search, the server answers through foundResult,
 * and showMessage starts the show animation. onAnimationEnd posts an auto-hide runnable after the
 * message timeout and hides the window when the hide animation ends, while isAnimating blocks
 * overlapping show and hide calls. Static helpers keep the translation mode cached in a static
 * field and persisted in the installation folder, and updateService restarts the service and arms
 * a restart alarm.
 */
package com.pelveto.pelveto.translationService;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ClipboardManager.OnPrimaryClipChangedListener;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.PelvetoApplication.TrackCategory;
import com.pelveto.pelveto.MainActivity;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.configurations.PelvetoConfiguration;
import com.pelveto.pelveto.offlineDictionaries.CopyNotificationServer;
import com.pelveto.pelveto.offlineDictionaries.CopyNotificationServer.ResultHandler;
import com.pelveto.pelveto.offlineDictionaries.PelvetoJni;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryActivity;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Acts as the clipboard listener, the search result handler and the listener of both the show and
 * the hide animation.
 */
@SuppressLint ("InflateParams")
public class TranslationService extends Service implements OnPrimaryClipChangedListener, ResultHandler,
		AnimationListener {

	public static final String TAG = "TranslationService";

	// Intent extra key that createAppIntent uses to pass the banner parameter string to
	// MainActivity.
	public static final String EXTRA_PARAMETERS = "extraParameters";
	// Package URI handed to the system overlay permission screen in requestPermission.
	public static final Uri SERVICE_URI = Uri.parse("package:com.pelveto.pelveto");
	// Shared zero-length result; foundResult leaves it in place when there is nothing to show, and
	// its length of 0 skips showMessage.
	public static final Spannable[] EMPTY_RESULT = new Spannable[0];
	public static final String SERVICE_RESTART = "com.pelveto.pelveto.translationService.SERVICE_RESTART";
	public static final String SERVICE_UNEXPECTEDLY_STOPPED =
			"com.pelveto.pelveto.translationService.SERVICE_UNEXPECTEDLY_STOPPED";
	// SERVICE_RESTART_INTENT is wrapped in the alarm PendingIntent, SERVICE_STOPPED_INTENT is
	// broadcast from onDestroy, and TranslationServiceBroadcastReceiver reacts to both actions.
	public static final Intent SERVICE_RESTART_INTENT = new Intent(SERVICE_RESTART);
	public static final Intent SERVICE_STOPPED_INTENT = new Intent(SERVICE_UNEXPECTEDLY_STOPPED);
	// 1000 ms * 60 * 5 = 300000 ms, so the restart alarm fires five minutes after updateService.
	public static final long SERVICE_RESTART_TIME = 1000L * 60 * 5;

	// Request code passed to startActivityForResult when asking for the overlay permission.
	public static final int OVERLAY_PERMISSION = 1234;
	// Copied text containing digits or special characters is not searched (could be a password)
	private static final Pattern PASSWORD_PATTERN = Pattern.compile("[0-9\\`:@|${>_}<#*=%~+&^\\[\\]]");

	private View view;
	private TextView textView;
	private View logo;
	private View teaser;
	private Intent resultIntent;
	// Last term handed to search, read back in foundResult for the result intent and the download
	// hint.
	private String searchText;
	private Handler handler;
	// The one auto-hide runnable that counts; replacing or clearing it turns any already posted
	// older runnable into a no-op.
	private Runnable teaserCloser;
	private Animation showAnimation;
	private Animation hideAnimation;
	private GestureDetector gestureDetector;

	// Milliseconds the bar stays visible before auto-hide, set per message by showMessage.
	private int messageTimeout;
	// True from onAnimationStart to onAnimationEnd; while set, showMessage, showView and hideView
	// do nothing.
	private boolean isAnimating;
	private CopyNotificationServer copyNotificationServer;

	// Static so the static helpers and every service instance share the same cached mode.
	private static TranslationMode translationMode;

	public TranslationService() {
		PelvetoApplication.DebugLog(TAG, "TranslationService(): jni = " + PelvetoJni.getLibsLoaded());
	}

	public WindowManager getWindowManager() {
		return (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	}

	// Synchronized lazy creation gives one server per service instance; search paths are captured
	// only here, while search refreshes just the translation language on each call.
	public synchronized CopyNotificationServer getCopyNotificationServer() {
		if (copyNotificationServer == null) {
			File theInstallationFolder = getInstallationFolder();
			String[] theSearchPaths = getSearchPaths();

			@SuppressWarnings ("deprecation")
			CopyNotificationServer theServer =
					new CopyNotificationServer(getApplicationContext(), theInstallationFolder, theSearchPaths);
			// The installation is updated before the field is published, so callers never receive
			// a server that skipped this step.
			theServer.updateInstallation();
			copyNotificationServer = theServer;
		}

		return copyNotificationServer;
	}

	// Search paths from the current translation mode win; only when the mode returns null are the
	// default paths used.
	protected String[] getSearchPaths() {
		String[] thePaths;
		
		thePaths = getTranslationMode().getSearchPaths();
		if (thePaths == null) {
			OfflineDictionaryManager theManager = getOfflineDictionaryManager();
			thePaths = getDefaultSearchPaths(theManager);
		}
		return thePaths;
	}

	@NonNull
	public static String[] getDefaultSearchPaths(OfflineDictionaryManager inManager) {
		File theFolder = inManager.getDictionaryPath(null, false);
		File theInstallationFolder = getInstallationFolder();
		String[] theSearchPaths = {
				theFolder.getAbsolutePath(),
				theInstallationFolder.getAbsolutePath(),
		};
		return theSearchPaths;
	}

	@NonNull
	public static File getInstallationFolder() {
		File theFilesFolder = PelvetoApplication.getAppContext()
												.getFilesDir();
		File theFolder = new File(theFilesFolder, "copyNotifications");

		if (!theFolder.exists()) {
			boolean theResult = theFolder.mkdirs();
			Log.d(TAG, String.format("Create '%s' -> %s", theFolder, theResult));
		}

		return theFolder;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String inSearchText) {
		searchText = inSearchText;
	}

	public View getView() {
		return view;
	}

	protected void setView(View inView) {
		view = inView;
	}

	public View getTeaser() {
		return teaser;
	}

	protected void setTeaser(View inTeaser) {
		teaser = inTeaser;
	}

	public View getLogo() {
		return logo;
	}

	public void setLogo(View inLogo) {
		logo = inLogo;
	}

	public TextView getTextView() {
		return textView;
	}

	protected void setTextView(TextView inTextView) {
		textView = inTextView;
	}

	public Animation getShowAnimation() {
		return showAnimation;
	}

	// Besides storing the animation, this attaches this service as its listener and a decelerating
	// interpolator.
	public void setShowAnimation(Animation inShowAnimation) {
		showAnimation = inShowAnimation;
		initializeAnimation(inShowAnimation);
	}

	public Animation getHideAnimation() {
		return hideAnimation;
	}

	public void setHideAnimation(Animation inHideAnimation) {
		hideAnimation = inHideAnimation;
		initializeAnimation(inHideAnimation);
	}

	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}

	public int getMessageTimeout() {
		return messageTimeout;
	}

	public void setMessageTimeout(int inMessageTimeout) {
		messageTimeout = inMessageTimeout;
	}

	// The listener registration is what drives isAnimating and the follow-up steps in
	// onAnimationEnd; a null animation is skipped.
	protected void initializeAnimation(Animation inAnimation) {
		if (inAnimation != null) {
			inAnimation.setAnimationListener(this);
			inAnimation.setInterpolator(new DecelerateInterpolator());
		}
	}

	public Handler getHandler() {
		return handler;
	}

	protected void setHandler(Handler inHandler) {
		handler = inHandler;
	}

	public Intent getResultIntent() {
		return resultIntent;
	}

	public void setResultIntent(Intent inResultIntent) {
		resultIntent = inResultIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Views are built before the clipboard listener is registered, so the overlay and text
		// view exist before any clip event can reach showMessage.
		initializeViews();
		startClipboardMonitor();
	}

	// Copies the current logcat buffer to service.log in the external cache folder, keeping one
	// earlier copy as service.log.bak; any exception is only printed.
	protected synchronized void dumpLog() {
		try {
			Context appContext = getApplicationContext();
			File theFolder = appContext.getExternalCacheDir();
			File theFile = new File(theFolder, "service.log");
			String theCommand = "logcat -d -f " + theFile.getAbsolutePath();

			if (theFile.exists()) {
				File theSavedFile = new File(theFolder, "service.log.bak");

				theSavedFile.delete();
				theFile.renameTo(theSavedFile);
			}

			Runtime.getRuntime()
				   .exec(theCommand);
		}
		catch (Exception anException) {
			PelvetoApplication.printStackTrace(anException);
		}
	}

	public void initializeViews() {
		LayoutInflater theInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Overlay covers the full width and wraps its height; FLAG_NOT_FOCUSABLE keeps key input
		// with the app underneath.
		WindowManager.LayoutParams theParams =
				new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
											   WindowManager.LayoutParams.WRAP_CONTENT,
											   WindowManager.LayoutParams.TYPE_PHONE,
											   WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
											   PixelFormat.TRANSLUCENT);

		View theView = theInflater.inflate(R.layout.translation_notification, null);
		TextView theLogo = (TextView) theView.findViewById(R.id.logo);
		View theTeaser = theView.findViewById(R.id.teaser);

		// Only an upward fling that moves more vertically than sideways dismisses the bar, e.g. y
		// 300 to 100 with x drift 30 gives diffY -200, and 200 > 30 hides it.
		gestureDetector = new GestureDetector(this, new SimpleOnGestureListener() {

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean theResult = false;
				float theDiffY = e2.getY() - e1.getY();
				float theDiffX = e2.getX() - e1.getX();

				if (Math.abs(theDiffY) > Math.abs(theDiffX) &&
					theDiffY < 0) {
					hideView();
					theResult = true;
				}

				return theResult;
			}
		});

		// Touches go to the gesture detector only while the teaser has no running animation; the
		// event counts as consumed only when the detector reports it handled, otherwise false
		// leaves it to the click listener.
		theTeaser.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean theResult = true;
				boolean hasNoAnimation = getTeaser().getAnimation() == null;
				if (hasNoAnimation &&
					getGestureDetector().onTouchEvent(event)) {
				}
				else {
					theResult = false;
				}

				return theResult;
			}
		});

		theLogo.setTextColor(ContextCompat.getColor(this, R.color.pelveto_text_lighter));
		setHandler(new Handler(getMainLooper()));
		setView(theView);
		setTeaser(theTeaser);
		setLogo(theView.findViewById(R.id.logo));
		setTextView((TextView) theView.findViewById(R.id.textView));
		// Pinned to the top-left corner and started as GONE, so adding the window shows nothing
		// until showView.
		theParams.x = 0;
		theParams.y = 0;
		theParams.gravity = Gravity.START | Gravity.TOP;
		theView.setVisibility(View.GONE);
		// A tap on the teaser opens whatever result intent foundResult stored last.
		theTeaser.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				trackEvent(TrackCategory.SELECT_COPY_NOTIFICATION, "open");
				openApp();
			}
		});
		// The overlay is added to the window manager once here and removed again in onDestroy.
		getWindowManager().addView(theView, theParams);
		setShowAnimation(AnimationUtils.loadAnimation(this, R.anim.show_notification));
		setHideAnimation(AnimationUtils.loadAnimation(this, R.anim.hide_notification));
	}

	// Recursively invalidates the view and every descendant so the whole tree redraws after the
	// visibility change.
	protected void invalidateAllViews(View inView) {
		inView.invalidate();

		if (inView instanceof ViewGroup) {
			ViewGroup theGroup = (ViewGroup) inView;
			int theCount = theGroup.getChildCount();

			for (int i = 0; i < theCount; i++) {
				View theChild = theGroup.getChildAt(i);
				invalidateAllViews(theChild);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The overlay is removed and all view references dropped before the clipboard listener is
		// unregistered.
		if (getView() != null) {
			getWindowManager().removeView(getView());
		}

		setView(null);
		setTeaser(null);
		setLogo(null);
		setTextView(null);
		stopClipboardMonitor();

		// The stop broadcast is sent only while display is enabled and permitted, so the receiver
		// restarts the service; when the user turned display off, nothing is sent.
		if (getShouldDisplayTranslations() &&
			hasPermission()) {
			sendBroadcast(SERVICE_STOPPED_INTENT);
		}
	}

	public synchronized boolean isAnimating() {
		return isAnimating;
	}

	// Rows are discarded and false returned while an animation runs; inRows needs at least one
	// entry because joinRows reads its first element.
	public boolean showMessage(int inTimeout, Spannable... inRows) {
		boolean theResult = false;
		
		if (inRows != null && !isAnimating()) {
			int theCount = inRows.length;
			TextView theView = getTextView();
			SpannableStringBuilder theBuilder = new SpannableStringBuilder();
			
			setMessageTimeout(inTimeout);
			theBuilder.append(joinRows(inRows, 0, theCount));
			theView.setText(theBuilder);
			showView();
			theResult = true;
		}
		
		return theResult;
	}

	// Joins rows inStart up to but excluding inEnd with newlines, e.g. rows A, B, C with 0 and 3
	// give "A\nB\nC"; inStart must be a valid index.
	protected Spannable joinRows(Spannable[] inRows, int inStart, int inEnd) {
		SpannableStringBuilder theBuilder = new SpannableStringBuilder();

		theBuilder.append(inRows[inStart]);
		for (int i = inStart + 1; i < inEnd; i++) {
			theBuilder.append("\n");
			theBuilder.append(inRows[i]);
		}

		return theBuilder;
	}

	@Override
	public IBinder onBind(Intent inIntent) {
		return null;
	}

	public boolean isVisible() {
		View theView = getView();
		return theView != null && theView.getVisibility() == View.VISIBLE;
	}

	// Resets the teaser to full width and wrapped height, then makes the window visible before the
	// show animation starts.
	public void showView() {
		View theTeaser = getTeaser();
		
		if (!isAnimating()) {
			View theView = getView();
			FrameLayout.LayoutParams theLayoutParams =
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
												 FrameLayout.LayoutParams.WRAP_CONTENT);
			
			theTeaser.setLayoutParams(theLayoutParams);
			theView.setVisibility(View.VISIBLE);
			invalidateAllViews(theView);
			
			// Below API 18 the teaser gets a minimum height of logo bottom plus its bottom margin,
			// e.g. 48 + 8 gives 56 pixels.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				ViewGroup.MarginLayoutParams theLogoParams = (ViewGroup.MarginLayoutParams) logo.getLayoutParams();
				float theHeight = logo.getBottom() + theLogoParams.bottomMargin;
				
				theTeaser.setMinimumHeight((int) Math.ceil(theHeight));
				theTeaser.invalidate();
			}
			
			theTeaser.startAnimation(getShowAnimation());
		}
	}

	public void hideView() {
		View theTeaser = getTeaser();
		// Clearing the closer first cancels the effect of any pending auto-hide, even when the
		// hide animation cannot start.
		teaserCloser = null;
		
		if (!isAnimating() && theTeaser != null) {
			theTeaser.startAnimation(getHideAnimation());
		}
	}

	// The bar is hidden before launching; FLAG_ACTIVITY_NEW_TASK is needed to start an activity
	// from a service context, and setFlags replaces any flags already on the intent.
	public void openApp() {
		Intent theIntent = getResultIntent();
		
		hideView();
		if (theIntent != null) {
			theIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(theIntent);
		}
	}

	// The language code comes from the current mode on every search, and searchText is stored
	// before searching so foundResult can read it.
	public void search(String inSearchTerm) {
		CopyNotificationServer theServer = getCopyNotificationServer();
		TranslationMode theMode = getTranslationMode();
		
		theServer.setTranslationLanguageCode(theMode.getTranslationLanguage());
		setSearchText(inSearchTerm);
		theServer.search(inSearchTerm, this);
	}

	// Failed and deferred searches show nothing.
	@Override
	public void searchFailed(String text) {
	}

	@Override
	public void searchDeferred(String text) {
	}

	public OfflineDictionaryManager getOfflineDictionaryManager() {
		return OfflineDictionaryManager.getInstance();
	}

	public void startClipboardMonitor() {
		PelvetoApplication.DebugLog(TAG, "Starting clipboard monitor");
		getClipboardManager().addPrimaryClipChangedListener(this);
	}

	public void stopClipboardMonitor() {
		PelvetoApplication.DebugLog(TAG, "Stopping clipboard monitor");
		getClipboardManager().removePrimaryClipChangedListener(this);
	}

	@Override
	public synchronized void onPrimaryClipChanged() {
		long theTime = System.currentTimeMillis() / 1000;
		long theDuration = theTime - AppSettings.getClipboardLastWordTime();

		if (!isVisible() &&
			theDuration > 1) {
			String theText = getClipboardText();

			if (theText != null &&
				shouldSearchText(theText)) {
				PelvetoApplication.DebugLog(TAG, "text: '" + theText + "'");
				// The word and its time are saved before searching, so the next clip event
				// measures its gap from this one.
				AppSettings.setClipboardLastWord(theText);
				AppSettings.setClipboardLastWordTime(theTime);
				search(theText);
			}
		}
	}

	public boolean shouldSearchText(String inText) {
		// True only when the text holds none of the characters in PASSWORD_PATTERN.
		return PASSWORD_PATTERN.matcher(inText)
							   .find() == false;
	}

	// Returns null unless the clip is plain text or HTML and its first item's text is under 80
	// characters with no colon or slash.
	protected String getClipboardText() {
		ClipboardManager theClipboardManager = getClipboardManager();
		String theResult = null;
		
		if (theClipboardManager != null && theClipboardManager.hasPrimaryClip()) {
			ClipDescription theDescription = theClipboardManager.getPrimaryClipDescription();
			
			if (theDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) | 
				theDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) {
				ClipData.Item theItem = theClipboardManager.getPrimaryClip()
														   .getItemAt(0);
				CharSequence theCharSequence = theItem.getText();
					
				if (theCharSequence != null) {
					if (theCharSequence.length() < 80) {
						String theText = theCharSequence.toString();
						if (!theText.matches(".*[:/].*")) {
							theResult = theText;
						}
					}
		        }
			}
		}

		return theResult;
	}

	protected ClipboardManager getClipboardManager() {
		return (ClipboardManager) getSystemService(Service.CLIPBOARD_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it kills the process.
		return START_STICKY;
	}

	@Override
	public synchronized void onAnimationStart(Animation animation) {
		isAnimating = true;
	}

	@Override
	public synchronized void onAnimationEnd(Animation animation) {
		isAnimating = false;
		if (animation == getShowAnimation()) {
			int theTimeout = getMessageTimeout();
			
			teaserCloser = new Runnable() {

				@Override
				public void run() {
					// The runnable hides the bar only if it is still the current closer; hideView
					// and each later show replace or clear the field.
					if (teaserCloser == this) {
						hideView();
					}
				}
			};

			getHandler().postDelayed(teaserCloser, theTimeout);
		}
		else if (animation == getHideAnimation()) {
			getView().setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	// Always stops the service first; when display is enabled and permitted it starts it again and
	// sets a one-shot RTC alarm five minutes ahead whose broadcast calls this method again through
	// the receiver, repeating while enabled.
	public static void updateService(Context context) {
		stopService(context);

		if (getShouldDisplayTranslations() &&
			hasPermission()) {
			AlarmManager theManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent theIntent =
					PendingIntent.getBroadcast(context,
											   0,
											   SERVICE_RESTART_INTENT,
											   0);

			long theTime = System.currentTimeMillis() + SERVICE_RESTART_TIME;
			startService(context);
			theManager.set(AlarmManager.RTC, theTime, theIntent);
		}
	}

	@TargetApi (Build.VERSION_CODES.M)
	public static void requestPermission(Activity activity) {
		if (requiresPermission() &&
			getShouldDisplayTranslations()) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
									   SERVICE_URI);
			activity.startActivityForResult(intent, OVERLAY_PERMISSION);
		}
	}

	public static boolean requiresPermission() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
	@TargetApi (Build.VERSION_CODES.M)
	public static boolean hasPermission() {
		return !requiresPermission() || 
			   Settings.canDrawOverlays(PelvetoApplication.getAppContext());
	}

	// Does nothing unless display is enabled and the overlay permission is held.
	public static void startService(Context context) {
		if (getShouldDisplayTranslations() &&
			hasPermission()) {
			Intent theService = new Intent(context, TranslationService.class);
			context.startService(theService);
		}
	}

	public static void stopService(Context context) {
		context.stopService(new Intent(context, TranslationService.class));
	}

	protected static File getTranslationModeFile() {
		return new File(getInstallationFolder(), TranslationMode.FILENAME);
	}

	// The first call reads the mode file, defaulting to OFF; later calls pass the cached mode
	// through updated with the same file.
	public static TranslationMode getTranslationMode() {
		File theFile = getTranslationModeFile();
		
		translationMode = translationMode == null ? TranslationMode.read(theFile, TranslationMode.OFF) :
				translationMode.updated(theFile);
		return translationMode;
	}

	// A null mode becomes OFF, otherwise a copy is kept; the mode is then written to its file and
	// the service restarted to match it.
	public static void setTranslationMode(TranslationMode mode) {
		translationMode = mode == null ? TranslationMode.OFF : mode.copy();
		translationMode.write(getTranslationModeFile());
		updateService(PelvetoApplication.getAppContext());
	}

	public static boolean getShouldDisplayTranslations() {
		boolean theFlag = getTranslationMode().getShouldDisplayTranslations();
		
		Log.d("displayTranslations", "read: " + theFlag);
		return theFlag;
	}

	@Override
	public void foundResult(JSONArray inArray, List<String> inExtendedLanguages) {
		Intent theIntent = null;
		int theTimeout = 5000;
		Spannable[] theResult = EMPTY_RESULT;
		String theDetail = null;

		Log.d(TAG, String.format("array: %d, languages: %s", inArray.length(), inExtendedLanguages));
		if (inArray.length() > 0) {
			String theText = getSearchText();
			ResultBuilder theBuilder = new ResultBuilder(this, getTextView());
			
			theDetail = "result";
			theResult = theBuilder.createResult(inArray);
			AppSettings.increaseSuccessfulClipboardSearches();
			if (theText != null) {
				String theLanguagePair = theBuilder.getLanguagePair();

				// Without a stored search text no intent is created, so a tap only hides the bar.
				theIntent = createAppIntent(theText);
				if (theLanguagePair != null) {
					theIntent.putExtra(Intent.EXTRA_REFERRER, theLanguagePair.toUpperCase());
					theDetail = theLanguagePair;
				}
			}
		}
		else if (inExtendedLanguages.isEmpty() == false) {
			// Only the first extended language is checked; the hint appears only when
			// getDictionaryName gets a four-character code.
			String theCode =
					getCopyNotificationServer().supportedLanguagePair(inExtendedLanguages.get(0));
			String theDictionary = getDictionaryName(theCode);

			if (theDictionary != null) {
				Spannable theMessage =
						new SpannableString(PelvetoApplication.getWildcardString(R.string.searchServiceDownloadHint,
																				 getSearchText(),
																				 theDictionary));
				ForegroundColorSpan theColor =
						new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(),
																	   R.color.pelveto_text_lighter));

				theMessage.setSpan(theColor, 0, theMessage.length(), 0);
				theResult = new Spannable[] {theMessage};
				theTimeout = 10000;
				theIntent = new Intent(this, OfflineDictionaryActivity.class);
				theDetail = "hint";
			}
		}
		// Stored before showing so a teaser tap uses this result's intent; when nothing is found
		// it is cleared to null.
		setResultIntent(theIntent);
		if (theResult.length > 0) {
			trackEvent(TrackCategory.DISPLAY_COPY_NOTIFICATION, theDetail);
			showMessage(theTimeout, theResult);
		}
	}

	protected void trackEvent(TrackCategory category, String action) {
		PelvetoApplication.trackEvent(category, action);
	}

	// Splits a four-character code into two two-letter codes and joins their localized names with
	// a two-way arrow, e.g. "deen" gives the names of "de" and "en"; null or any other length
	// gives null.
	public String getDictionaryName(String code) {
		String theResult = null;
		
		if (code != null && code.length() == 4) {
			String translationCode = code.substring(0, 2);
			String destinationCode = code.substring(2, 4);
			String translationLanguage = PelvetoConfiguration.getLocalizedReadableName(translationCode, false);
			String destinationLanguage = PelvetoConfiguration.getLocalizedReadableName(destinationCode, false);
		 	
			theResult = translationLanguage + " \u21c6 " + destinationLanguage;
		}
		return theResult;
	}

	@NonNull
	protected Intent createAppIntent(String inText) {
		Intent theIntent = new Intent(this, MainActivity.class);
		
		theIntent.setAction(Intent.ACTION_SEND);
		theIntent.setType("text/plain");
		theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		theIntent.putExtra(Intent.EXTRA_TEXT, inText);
		theIntent.putExtra(EXTRA_PARAMETERS, "bannerText=copyNotification");
		return theIntent;
	}

}
