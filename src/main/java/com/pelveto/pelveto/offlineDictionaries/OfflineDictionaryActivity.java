/*
 * Shows the offline-dictionary list with a header and a settings footer, and lets the user move
 * dictionary storage between internal memory and the SD card. Footer views are wired up once in
 * onCreate; updateViews then redraws memory figures, SD-card option, debug panel and edit-mode
 * menu items from AppSettings and OfflineDictionaryManager. Between onResume and onPause a handler
 * reruns a refresh task every 1500 ms, and the activity observes configuration updates, posting
 * adapter refreshes to the main thread. The storage checkbox runs moveDictionaries, whose dialog
 * and background task each re-enable the checkbox when they finish.
 */
package com.pelveto.pelveto.offlineDictionaries;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.PrivacyActivity;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.notification.UserNotifications;
import com.pelveto.pelveto.testing.AppTesting;
import com.pelveto.pelveto.tools.FileSystem;
import com.pelveto.pelveto.tools.MessageBroadcastReceiver;
import com.pelveto.pelveto.translationService.TranslationMode;
import com.pelveto.pelveto.translationService.TranslationService;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

@SuppressWarnings({
        "CallToThreadYield",
        "CallToThreadStopSuspendOrResumeManager",
        "FeatureEnvy",
        "ClassWithTooManyMethods"
})
public class OfflineDictionaryActivity extends AppCompatActivity implements Observer {

  public static final String TAG = "OfflineDictionaryActivity";

  // Created in onCreate; most methods dereference it without a null check, so they must not run
  // before onCreate.
  private OfflineDictionaryAdapter adapter;
  // Inflated settings footer, added to the list in onCreate; holds the memory, version, SD-card
  // and debug views that updateViews looks up.
  private View footer;
  private View rootView;


  // Refreshes only rows that are currently attached: getCount covers every item including header
  // and footer, but getChildAt returns null past the visible children, and those indices are
  // skipped. The adapter's refreshSyncLock is held for the whole pass.
  public void updateListView(ListView inListView) {
    //noinspection SynchronizeOnNonFinalField
    synchronized (adapter.refreshSyncLock) {
      final int theCount = inListView.getCount();
      for (int i = 0; i < theCount; i++) {
        View theView =
            inListView.getChildAt(i);
        if (theView != null) {
          adapter.updateViewIfNeeded(theView);
        }
      }
    }
  }

  public ListView getListView() {
    return listView;
  }

  public FileSystem getFileSystem() {
    return fileSystem;
  }


  // The first refresh runs 1500 ms after the call; the runnable then reschedules itself with the
  // same delay.
  private void startRefreshing() {
    handler.postDelayed(runnable, 1500);
  }

  // Drops any pending refresh; because the runnable only reschedules from inside run, no further
  // refreshes happen after this.
  private void stopRefreshing() {
    handler.removeCallbacks(runnable);
  }

  // Sets the checkbox programmatically while the static flag is up, so the change listener still
  // fires but moveDictionaries only re-enables the box instead of starting a move or dialog. The
  // flag is cleared again right away because setChecked notifies the listener synchronously.
  private void setCheckboxSdCardWithoutEvents(boolean inIsChecked) {
    sdCardCheckBoxHandlerDisabled = true;
    sdCardCheckBox.setChecked(inIsChecked);
    sdCardCheckBoxHandlerDisabled = false;
  }

  // Entry i is used for sizes counted in units of 1024^i bytes; with a single argument, "%.1f" and
  // "%1$.1f" format the same way.
  public static final String[] SIZE_FORMATS
      = new String[]{"%.1f bytes", "%.1f KB", "%1$.1f MB", "%1$.1f GB", "%1$.1f TB", "%1$.1f PB"};

  // Divides by 1024 until the value drops under 1024 and formats it with that step's unit, e.g.
  // 1536 becomes 1.5 and gives "1.5 KB". String.format uses the default locale, so the decimal
  // separator can vary.
  public String formatBytesToString(long inBytes) {
    double theSize = inBytes;
    for (String theFormat : SIZE_FORMATS) {
      if (theSize < 1024) {
        return String.format(theFormat, theSize);
      }
      theSize /= 1024;
    }
    // Reached only after six divisions; multiplying by 1024 undoes the last one so the value is
    // shown in PB, e.g. 1024^6 bytes gives "1024.0 PB".
    return String.format(SIZE_FORMATS[SIZE_FORMATS.length - 1], theSize * 1024);
  }

  // Reads current state from settings and the manager each time, so it can be called repeatedly:
  // from onCreate, every refresh tick, edit-mode toggles and the debug-mode click handler.
  private void updateViews() {
    PelvetoApplication.DebugLog(TAG, "Update UI start");
    final TextView theDebugView = (TextView) footer.findViewById(R.id.settings_txt_debug_path);

    final OfflineDictionaryManager theOfflineDictionaryManager = getOfflineDictionaryManager();

    updateMemoryView();

    updateSDCard();

    hiddenOptionsView.setVisibility(
        AppSettings.getDebugModeEnabled() ? View.VISIBLE : View.GONE);

    theDebugView.setText(theOfflineDictionaryManager.getDictionaryPath(null, false).getAbsolutePath());

    // The menu items stay null until onCreateOptionsMenu runs, so edit mode is offered only after
    // the menu exists, while at least one dictionary is installed and nothing is still installing.
    if (theOfflineDictionaryManager.hasAnyOfflineDictionaryInstalled()
        && buttonEditModeStart != null
        && buttonEditModeFinish != null
        && !theOfflineDictionaryManager.hasRunningInstallations()) {
      final boolean theEditMode = adapter.isEditMode();
      buttonEditModeFinish.setVisible(theEditMode);
      buttonEditModeStart.setVisible(!theEditMode);
    } else {
      // Edit mode is forced off whenever it cannot be offered, so the list never stays in edit
      // mode with no menu item to leave it.
      adapter.setEditMode(false);
      if (buttonEditModeFinish != null && buttonEditModeStart != null) {
        buttonEditModeFinish.setVisible(false);
        buttonEditModeStart.setVisible(false);
      }
    }
    PelvetoApplication.DebugLog(TAG, "Update UI end");
  }

  private void updateSDCard() {
    final FileSystem theFileSystem = getFileSystem();
    final View theSDOptionView = footer.findViewById(R.id.settings_option_sdcard);

    PelvetoApplication.DebugLog(TAG, "Update UI check sdcard available");
    if (!theFileSystem.isSDCardAvailable()
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      boolean theIsEmulatedAndRemovable = false;
      final File theCandidate = theFileSystem.getExternalPath(null, false);
      PelvetoApplication.DebugLog(TAG, "Update UI call internal storage environment");
      theIsEmulatedAndRemovable =
          Environment.isExternalStorageEmulated(theCandidate)
          && Environment.isExternalStorageRemovable(theCandidate);
    }
    PelvetoApplication.DebugLog(TAG, "Update UI set sdcard checkbox");
    // The option stays visible while the setting is on even without a card, so the user can switch
    // back to internal storage. INVISIBLE rather than GONE keeps its layout space.
    theSDOptionView.setVisibility((
        theFileSystem.isSDCardAvailable() || AppSettings.getUseSDCardStorage())
        ? View.VISIBLE
        : View.INVISIBLE);
    // Re-syncs the checkbox with the stored setting on every refresh without starting a move.
    setCheckboxSdCardWithoutEvents(AppSettings.getUseSDCardStorage());
  }

  // Shows internal free memory and adds the SD-card part only when the card reports more than zero
  // bytes free; otherwise the second placeholder gets an empty string.
  private void updateMemoryView() {
    final FileSystem theFileSystem = getFileSystem();
    final TextView theMemoryView = (TextView) footer.findViewById(R.id.settings_txt_memory);

    final String theInternalMemory = formatBytesToString(theFileSystem.getAvailableInternalMemory());
    String theExternalMemory = "";
    if (theFileSystem.getAvailableSDCardMemory() > 0) {
      theExternalMemory = formatBytesToString(theFileSystem.getAvailableSDCardMemory());
      theExternalMemory = PelvetoApplication.getWildcardString(R.string.string_settings_MemoryFreeOnSD,
          theExternalMemory);
    }
    theMemoryView.setText(PelvetoApplication.getWildcardString(R.string.string_settings_MemoryFree,
        theInternalMemory, theExternalMemory));
  }

  // Every manager access in this activity goes through this method, which returns the shared
  // singleton.
  protected OfflineDictionaryManager getOfflineDictionaryManager() {
    return OfflineDictionaryManager.getInstance();
  }

  private ListView listView;
  private MenuItem buttonEditModeStart = null;
  private MenuItem buttonEditModeFinish = null;
  // Number of version-text clicks that toggle debug mode; compared against clicked.
  private int clickLimit = 11;
  // Static, so the suppression flag is shared by every instance of this activity.
  private static boolean sdCardCheckBoxHandlerDisabled = false;
  private View hiddenOptionsView;
  private CheckBox sdCardCheckBox;
  private int clicked = 0;
  private Toast currentToast = null;
  // Built with this activity at construction time, before onCreate runs.
  private FileSystem fileSystem = new FileSystem(this);


  @Override
  protected void onCreate(Bundle inSavedInstanceState) {
    super.onCreate(inSavedInstanceState);
    setContentView(R.layout.offline_dictionary_layout);

    final ActionBar theActionBar = getSupportActionBar();
    if (theActionBar != null) {
      theActionBar.setDisplayHomeAsUpEnabled(true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        theActionBar.setElevation(2);
      }
      theActionBar.setDisplayShowCustomEnabled(true);
      theActionBar.setTitle("Offline dictionaries & settings");
    }

    listView = (ListView) findViewById(R.id.settingsList);
    listView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

    rootView = findViewById(R.id.settings_view_root);
    rootView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

    adapter = new OfflineDictionaryAdapter(this);
    final View header = getLayoutInflater().inflate(R.layout.offline_dictionary_header, null);
    footer = getLayoutInflater().inflate(R.layout.offline_dictionary_footer, null);

    hiddenOptionsView = footer.findViewById(R.id.settings_hidden_options);

    String theRevision = PelvetoApplication.getAppRevision();
    String theServerRevision = PelvetoJni.getServerRevision();
    final TextView version = (TextView) footer.findViewById(R.id.settings_txt_version);
    // When the app revision and the server revision differ, both are shown as "app/server" and the
    // text is coloured with the error colour.
    if (!theRevision.equals(theServerRevision)) {
      theRevision = theRevision + "/" + theServerRevision;
      version.setTextColor(ContextCompat.getColor(this, R.color.pelveto_error));
    }

    version.setText(PelvetoApplication.getWildcardString(R.string.string_Version,
        " " + PelvetoApplication.getAppVersion() + " (" + theRevision + ")"));
    version.setClickable(true);
    // Counter for the hidden debug toggle. With clickLimit 11, clicks 8, 9 and 10 show a toast
    // counting down 3, 2, 1 remaining, and click 11 flips debug mode and resets the counter.
    clicked = 0;
    version.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Cancels the previous toast so fast clicks do not queue a stack of messages.
        if (currentToast != null) {
          currentToast.cancel();
        }
        clicked++;
        if (clickLimit - clicked <= 3 & clickLimit - clicked > 0) {
          currentToast = Toast.makeText(OfflineDictionaryActivity.this,
              PelvetoApplication.getWildcardString(R.string.string_developer_clickteaser,
                  clickLimit - clicked), Toast.LENGTH_SHORT);
          currentToast.show();
        }
        if (clickLimit - clicked == 0) {
          clicked = 0;
          AppSettings.setDebugModeEnabled(!AppSettings.getDebugModeEnabled());
          // Redraws right away so the debug panel appears or disappears without waiting for the
          // next refresh tick.
          updateViews();
          if (AppSettings.getDebugModeEnabled()) {
            currentToast = Toast.makeText(OfflineDictionaryActivity.this,
                getString(R.string.string_developer_enabled), Toast.LENGTH_SHORT);
            currentToast.show();
          } else {
            currentToast = Toast.makeText(OfflineDictionaryActivity.this,
                getString(R.string.string_developer_disabled), Toast.LENGTH_SHORT);
            currentToast.show();
          }
        }
      }
    });

    // Header and footer are added before setAdapter, which older platform versions require for
    // header and footer views.
    listView.addHeaderView(header);
    listView.addFooterView(footer);
    listView.setAdapter(adapter);

    sdCardCheckBox = (CheckBox) footer.findViewById(R.id.settings_check_use_sdcard);
    sdCardCheckBox.setChecked(AppSettings.getUseSDCardStorage());
    sdCardCheckBox.setEnabled(true);
    sdCardCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton inCheckBox, boolean inIsChecked) {
        // Disabled until the storage flow finishes; every path through moveDictionaries and
        // handleMoveDictionaries enables it again, including cancelling the dialog.
        sdCardCheckBox.setEnabled(false);
        moveDictionaries(inIsChecked);
      }
    });

    final EditText txtDebugHost = (EditText) footer.findViewById(R.id.settings_edit_debug_host);
    txtDebugHost.setText(AppSettings.getOverrideServerUrl());
    txtDebugHost.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Each keystroke is written straight to the settings; there is no separate save step.
        AppSettings.setOverrideServerUrl(s.toString());
      }
    });

    final EditText txtHostPrefix = (EditText) footer.findViewById(R.id.settings_edit_host_prefix);
    txtHostPrefix.setText(AppSettings.getHostPrefix());
    txtHostPrefix.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        AppSettings.setHostPrefix(s.toString());
      }
    });

    // Persists the forced-offline flag as soon as it is toggled.
    CheckBox checkOfflineMode = (CheckBox) footer.findViewById(R.id.settings_check_force_offline_mode);
    checkOfflineMode.setChecked(AppSettings.isOffline());
    checkOfflineMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppSettings.setIsOffline(isChecked);
      }
    });

    final EditText textTestingURL = (EditText) footer.findViewById(R.id.settings_edit_test_url);
    textTestingURL.setText(AppSettings.getTestUrl());
    textTestingURL.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        AppSettings.setTestUrl(s.toString());
      }
    });
    final Button testingButton = (Button) footer.findViewById(R.id.settings_button_execute_test);
    testingButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Runs the test against whatever URL is in the field at click time, which may differ from
        // what was saved on the last edit.
        AppTesting.getInstance().executeTest(textTestingURL.getText().toString());
      }
    });
    final Button testingShowButton = (Button) footer.findViewById(R.id.settings_button_show_test);
    testingShowButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppTesting.getInstance().showWebView();
      }
    });

    final EditText notificationTime = (EditText) footer.findViewById(R.id.settings_edit_send_notification);
    final Button sendNotification = (Button) footer.findViewById(R.id.settings_button_send_notification);
    sendNotification.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          final int time = Integer.parseInt(notificationTime.getText().toString());
          UserNotifications.createDelayedNotification(time);
        } catch (NumberFormatException anException) {
          // An empty or non-numeric delay schedules nothing.
        }
      }
    });

    // Looked up from the activity layout rather than the footer.
    TextView textPrivacy = (TextView) findViewById(R.id.settings_txt_dataprotection);
    textPrivacy.setClickable(true);
    textPrivacy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(OfflineDictionaryActivity.this, PrivacyActivity.class);
        startActivity(intent);
      }
    });

    updateViews();
  }

  // Called from the checkbox listener with the new checked state.
  @SuppressWarnings("BusyWait")
  private void moveDictionaries(boolean inUseSDCard) {
    // A programmatic setChecked is in progress, so only undo the listener's disabling.
    if (sdCardCheckBoxHandlerDisabled) {
      sdCardCheckBox.setEnabled(true);
    } else {
      DictionaryDownloadManager theDictionaryDownloadManager = DictionaryDownloadManager.getInstance();
      // Storage cannot change while downloads are queued: the checkbox goes back to the stored
      // setting and a message is shown.
      if (theDictionaryDownloadManager.getDownloadQueueLength() > 0) {
        setCheckboxSdCardWithoutEvents(AppSettings.getUseSDCardStorage());

        MessageBroadcastReceiver.showMessage(PelvetoApplication.getAppContext(),
            getString(R.string.string_settings_storagechange_do_not_during_download));
        sdCardCheckBox.setEnabled(true);
      } else {
        final OfflineDictionaryManager theManager = getOfflineDictionaryManager();

        final FileSystem theFileSystem = new FileSystem(this);
        // With nothing installed, only the setting changes; when dictionaries exist the user picks
        // in a dialog whether to clear or move them.
        if (theManager.getOfflineDictionariesCount() > 0) {
          AlertDialog.Builder theDialog = new AlertDialog.Builder(this);
          theDialog.setTitle(R.string.string_settings_storagechange_title);
          int theIndex = 1;
          final String[] theItems;
          // The move option (index 1) is listed and preselected only when the installed total is
          // smaller than free space on the target. Otherwise only the clearing option at index 0
          // is listed and preselected, so the positive button cannot start a move that does not
          // fit.
          if (inUseSDCard) {
            if (theManager.getTotalSizeOfInstalledDictionaries() <
                theFileSystem.getAvailableSDCardMemory()) {
              theItems = new String[]{
                  getString(R.string.string_settings_storagechange_drop_on_internal),
                  getString(R.string.string_settings_storagechange_move_to_sd)};
            } else {
              theItems = new String[]{
                  getString(R.string.string_settings_storagechange_drop_on_internal)};
              theIndex = 0;
            }
          } else {
            // Moving back to internal also requires the SD card to be present, since the data has
            // to be read from it.
            if (theManager.getTotalSizeOfInstalledDictionaries() <
                theFileSystem.getAvailableMemory(theManager.getDefaultDictionaryPath(null, false))
                && theFileSystem.isSDCardAvailable()) {
              theItems = new String[]{
                  getString(R.string.string_settings_storagechange_drop_on_sd),
                  getString(R.string.string_settings_storagechange_move_to_internal)};
            } else {
              theItems = new String[]{getString(R.string
                  .string_settings_storagechange_drop_on_sd)};
              theIndex = 0;
            }
          }
          theDialog.setSingleChoiceItems(theItems, theIndex, null);

          theDialog.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface inDialog, int inButtonIndex) {
              AlertDialog theAlert = (AlertDialog) inDialog;
              ListView theListView = theAlert.getListView();
              // Index of the checked item is passed on; anything other than 0 or 1 falls into
              // handleMoveDictionaries' default branch.
              final int theItemIndex = theListView.getCheckedItemPosition();
              handleMoveDictionaries(theItemIndex, theManager, inUseSDCard);
            }
          });

          theDialog.setNegativeButton(R.string.string_cancel,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface inDialog, int inButton) {
                  // Cancelling restores the box to the stored setting without events, since the
                  // new state was never applied.
                  setCheckboxSdCardWithoutEvents(AppSettings.getUseSDCardStorage());
                  sdCardCheckBox.setEnabled(true);
                }
              });
          theDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface inDialog) {
              // Fires on back press or an outside tap, which do not call the negative button
              // listener; the checked state is left as the user set it.
              sdCardCheckBox.setEnabled(true);
            }
          });
          theDialog.show();
        } else {
          // Marks the storage choice as explicitly made by the user.
          AppSettings.setUseSDCardStorage(inUseSDCard);
          AppSettings.setIsPreferredStorageUnknown(false);
          sdCardCheckBox.setEnabled(true);
        }
      }
    }
  }

  // Index 1 moves the data root in the background, index 0 clears the data root and switches
  // storage, and any other index rolls the checkbox back and refreshes the configuration.
  private void handleMoveDictionaries(int inItemIndex,
      OfflineDictionaryManager inManager, boolean inUseSDCard) {
    switch (inItemIndex) {
    case 1: {
      final ProgressDialog theDialog = new ProgressDialog(this);
      // Not cancellable, so the user cannot leave the dialog while files are moved.
      theDialog.setCancelable(false);
      AsyncTask<Void, Integer, Void> theTask = new AsyncTask<Void, Integer, Void>() {
        @Override
        protected Void doInBackground(Void... ignoredParameters) {
          PelvetoApplication.DebugLog(TAG, "in async task");
          // The move runs on the AsyncTask background thread; settings are updated only after
          // moveDataRoot returns, then the manager reloads its configuration.
          inManager.moveDataRoot(inUseSDCard);
          AppSettings.setUseSDCardStorage(inUseSDCard);
          AppSettings.setIsPreferredStorageUnknown(false);
          inManager.updateConfiguration("OfflineDictionaryActivity.movingDictionaries");
          theDialog.dismiss();
          // Views must be touched on the main thread, so re-enabling the checkbox is posted to the
          // main looper instead of done here.
          new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              sdCardCheckBox.setEnabled(true);
            }
          });

          PelvetoApplication.DebugLog(TAG, "out async task");
          return null;
        }
      };
      theDialog.setTitle(R.string.string_settings_moving_dictionaries);
      theDialog.setMessage(getString(R.string.string_settings_moving_dictionaries_wait));
      theDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      theDialog.show();
      // The dialog is shown before the task starts, so doInBackground always has a showing dialog
      // to dismiss.
      theTask.execute();
      break;
    }
    case 0:
      // Runs on the calling thread, with no progress dialog.
      inManager.clearDataRoot();
      AppSettings.setUseSDCardStorage(inUseSDCard);
      AppSettings.setIsPreferredStorageUnknown(false);
      sdCardCheckBox.setEnabled(true);
      break;
    default:
      // Undoes the user's checkbox change, since nothing was moved or cleared.
      setCheckboxSdCardWithoutEvents(AppSettings.getUseSDCardStorage());
      inManager.updateConfiguration("OfflineDictionaryActivity.movingDictionaries2");
      sdCardCheckBox.setEnabled(true);
      break;
    }
  }

  // Created during construction on the main thread, so posted runnables run there.
  private final Handler handler = new Handler();

  // Refresh tick: reloads download status, updates the visible rows and footer, then reschedules
  // itself 1500 ms later, looping until stopRefreshing removes it.
  private final Runnable runnable = new Runnable() {
    @Override
    public void run() {
      PelvetoApplication.DebugLog(TAG, "Refresh reload dl status");
      DictionaryDownloadManager.getInstance().reloadDownloadStatus();
      PelvetoApplication.DebugLog(TAG, "END Refresh reload DL status");
      updateListView(getListView());
      updateViews();
      handler.postDelayed(this, 1500);
    }
  };

  @Override
  protected void onResume() {
    super.onResume();
    // Reloads the manager's configuration each time the screen returns, so changes made elsewhere
    // show up.
    getOfflineDictionaryManager().updateConfiguration("Resume Settings");
    PelvetoApplication.trackActivityView(TAG);
    // Status messages go to this root view while the activity is in front; onPause clears it to
    // null.
    MessageBroadcastReceiver.setView(rootView);
    PelvetoApplication.DebugLog(TAG, "onResume");
    registerReceiver(MessageBroadcastReceiver.getInstance(), MessageBroadcastReceiver.getFilter());
    startRefreshing();
    AppSettings.setShowOfflineDictTeaser(false);
    // Registered here and removed in onPause, so update only arrives while the screen is in front.
    getOfflineDictionaryManager().getObservableForConfigurationUpdates().addObserver(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu inMenu) {
    getMenuInflater().inflate(R.menu.menu_offline_dictionary, inMenu);
    buttonEditModeStart = inMenu.findItem(R.id.action_settings_edit);
    // Both items are kept in fields so updateViews can switch which one is visible.
    buttonEditModeFinish = inMenu.findItem(R.id.action_settings_editdone);
    buttonEditModeFinish.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem inItem) {
        adapter.setEditMode(false);
        adapter.notifyDataSetChanged();
        updateViews();
        return true;
      }
    });
    buttonEditModeStart.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem inItem) {
          adapter.setEditMode(true);
          adapter.notifyDataSetChanged();
          updateViews();
          return true;
        }
      }
    );
    // The menu items now exist, so this is the first point where updateViews can set their
    // visibility.
    updateViews();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem inItem) {
    // The action_settings item is consumed without doing anything; other items, such as the home
    // button, go to the default handling.
    return inItem.getItemId() == R.id.action_settings || super.onOptionsItemSelected(inItem);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The mode is built from the settings before anything else here and then applied to the
    // translation service, so settings changed on this screen take effect when it is left.
    TranslationMode theMode = AppSettings.newTranslationMode();
    PelvetoApplication.DebugLog(TAG, "onPause");
    getOfflineDictionaryManager().getObservableForConfigurationUpdates().deleteObserver(this);

    MessageBroadcastReceiver.setView(null);
    try {
      // Throws IllegalArgumentException when the receiver is not registered, which the catch below
      // ignores.
      unregisterReceiver(MessageBroadcastReceiver.getInstance());
    } catch (IllegalArgumentException inE) {
      // Ok, it was not there
    }
    TranslationService.setTranslationMode(theMode);
    stopRefreshing();
  }

  @Override
  public void update(Observable inObservable, Object inData) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        adapter.notifyDataSetChanged();
      }
    });
  }
}
