/*
 * Settings screen that lists offline dictionaries through SettingsAdapter, with a header and a
 * footer holding storage, clipboard, debug and privacy options. While the activity is resumed, a
 * handler runnable reloads download status every 1.5 seconds, installs finished downloads and
 * refreshes the list under the adapter's lock. It then calls updateUI, which recomputes free
 * memory, option visibility and the edit-mode menu items. Changing the SD-card checkbox while
 * dictionaries exist opens a dialog to drop or move the data, and the cancel paths put the box
 * back through setCheckboxSdCardWithoutEvents so its listener does not run again. Tapping the
 * version text eleven times toggles debug mode, which shows the hidden developer options.
 */
package com.pelveto.pelveto.settingsActivity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import com.pelveto.pelveto.offlineDictionaries.DictionaryDownloadManager;
import com.pelveto.pelveto.offlineDictionaries.PelvetoJni;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;
import com.pelveto.pelveto.tools.FileSystem;
import com.pelveto.pelveto.tools.MessageBroadcastReceiver;

public class SettingsActivity extends AppCompatActivity
{
	public static final String TAG = "SettingsActivity";
	/**
	 * Shared by the refresh runnable and both menu listeners; its EditMode flag decides which edit
	 * menu item updateUI shows.
	 */
	private SettingsAdapter adapter;
    private ListView list;
    private View rootView;
    private View footer;
	private View hiddenOptionsView;
	/**
	 * Null until onCreateOptionsMenu runs; while either item is null, updateUI forces edit mode
	 * off instead of touching them.
	 */
	private MenuItem buttonEditModeStart = null;
	private MenuItem buttonEditModeFinish = null;
	private CheckBox checkBox_use_SDcard;
	
	String downloadFileUrl;
	DownloadManager downloadManager;
	private long myDownloadReference;
	private BroadcastReceiver receiverDownloadComplete;
	private BroadcastReceiver receiverNotificationClicked;
	
    /**
     * Taps on the version text needed to toggle debug mode. With 11, taps 8, 9 and 10 show a
     * countdown of 3, 2 and 1, and tap 11 toggles.
     */
    int clickLimit = 11;
    /**
     * Reset to 0 in onCreate and after each toggle, so every toggle needs a full series of taps.
     */
    int clicked = 0;
    /**
     * Kept so the previous toast can be cancelled on the next tap and countdown messages replace
     * each other rather than queue.
     */
    Toast currentToast = null;
    

    private Handler handler = new Handler();
    /**
     * The Handler is created with the activity on the main thread, so this runs on the UI thread
     * and can touch views directly.
     */
    private Runnable runnable = new Runnable()
	{
        public void run() 
        {
            PelvetoApplication.DebugLog("Settingsadapter", "Refresh");
            DictionaryDownloadManager.getInstance().reloadDownloadStatus();
            DictionaryDownloadManager.getInstance().installFinishedDownloads();
            // Notifies while holding the adapter's refreshSyncLock, so the change notification
            // cannot interleave with other code that takes the same lock.
            synchronized (adapter.refreshSyncLock)
            {
                adapter.notifyDataSetChanged();
            }
            updateUI();
            // Reposting itself keeps the cycle going until stopRefreshing removes it; without this
            // line the list would refresh only once.
            handler.postDelayed(this, 1500);     // execute every 1.5 second
        }
    };

    /**
     * Called from onResume; the first refresh comes 1.5 seconds later, not immediately.
     */
    private void startRefreshing()
	{
        /* starts the refresh timer */
        handler.postDelayed(runnable, 1500);
    }

    /**
     * Called from onPause; since the runnable runs on the same thread, removing the pending post
     * ends the cycle.
     */
    private void stopRefreshing()
	{
        /* stop refresh timer */
        handler.removeCallbacks(runnable);
    }
	
	/**
	 * Static, so it is shared by all instances; true only during programmatic setChecked calls,
	 * which the SD-card listener then ignores.
	 */
	private static Boolean check_sdcard_handler_disabled = false;
	/**
	 * CompoundButton.setChecked calls the change listener synchronously, so the flag must be set
	 * before it and cleared after it.
	 */
	private void setCheckboxSdCardWithoutEvents(Boolean value)
	{
		check_sdcard_handler_disabled = true;
		this.checkBox_use_SDcard.setChecked(value);
		check_sdcard_handler_disabled = false;
	}
	
	private void updateUI()
	{
		TextView txtCurrentPath;
		
        // Debug mode, toggled by tapping the version text, shows the developer options in the
        // footer.
        if(AppSettings.getDebugModeEnabled())
        {
            hiddenOptionsView.setVisibility(View.VISIBLE);
        }
		else
		{
			hiddenOptionsView.setVisibility(View.GONE);
		}
        
        // calculate and show free memory
        txtCurrentPath = (TextView) this.footer.findViewById(R.id.settings_txt_memory);
        // Free internal memory is always shown; the SD part is added only when the SD card reports
        // more than 0 bytes free, otherwise an empty string fills its slot.
        FileSystem fs = new FileSystem(this);
        String freeMemoryInternalString = fs.formatBytesToString(fs.getAvailableInternalMemory());
        String freeMemoryExternalString = "";
        if(fs.getAvailableSDCardMemory() > 0)
        {
            freeMemoryExternalString = fs.formatBytesToString(fs.getAvailableSDCardMemory());
            freeMemoryExternalString = PelvetoApplication.getWildcardString(R.string.string_settings_MemoryFreeOnSD, freeMemoryExternalString);
        }
        txtCurrentPath.setText(
        		PelvetoApplication.getWildcardString(R.string.string_settings_MemoryFree, freeMemoryInternalString, freeMemoryExternalString));
        
        // show SDcard option if SDcard is present or value is set
        if(!fs.isSDCardAvailable() && !AppSettings.getUseSDCardStorage())
        {
        	// Hidden only when there is no SD card and the setting is off, so a user who stored
        	// data on a removed card can still switch back. INVISIBLE keeps the row's layout
        	// space.
        	this.footer.findViewById(R.id.settings_option_sdcard).setVisibility(View.INVISIBLE);
        }
        else
        {
        	View option_sd = this.footer.findViewById(R.id.settings_option_sdcard);
        	option_sd.setVisibility(View.VISIBLE);
        }
        
        txtCurrentPath = (TextView) this.footer.findViewById(R.id.settings_txt_debug_path);
        OfflineDictionaryManager odm = OfflineDictionaryManager.getInstance();
        // The debug footer shows the absolute dictionary path currently in use.
        txtCurrentPath.setText(odm.getDictionaryPath(null, false).getAbsolutePath());
        
        // update menu ui
        if(!odm.hasAnyOfflineDictionaryInstalled()
			|| this.buttonEditModeStart == null || this.buttonEditModeFinish == null
			|| odm.hasRunningInstallations() )
        {
        	// Reached when no dictionary is installed, either menu item is still missing, or an
        	// installation is running; edit mode is forced off.
        	this.adapter.EditMode = false;
        	// Needed because the outer condition also holds when the menu items are null.
        	if(this.buttonEditModeFinish != null && this.buttonEditModeStart != null)
        	{
        		buttonEditModeFinish.setVisible(false);
        		buttonEditModeStart.setVisible(false);
        	}
        }
        else
        {
	        // Otherwise exactly one of the two items is visible: finish while editing, start while
	        // not.
	        if(this.adapter.EditMode)
	        {
	        	buttonEditModeFinish.setVisible(true);
	        	buttonEditModeStart.setVisible(false);
	        }
	        else
	        {
	        	buttonEditModeFinish.setVisible(false);
	        	buttonEditModeStart.setVisible(true);
	        }
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// onCreate builds the list with its header and footer, fills each option from AppSettings,
		// attaches the listeners and finishes with updateUI.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity_layout);
		
		// Setup action bar
		ActionBar actionBar = getSupportActionBar();
		// The action bar may be null, so every call on it is guarded.
		if(actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			// Elevation is set only on Lollipop and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				actionBar.setElevation(2f);
			}
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setTitle("Offline dictionaries & settings");
		}
		
		this.list = (ListView) findViewById(R.id.settingsList);
		// disable overscroll to get rid of such a shadow on lollipop
		this.list.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		this.rootView = findViewById(R.id.settings_view_root);

		// disable overscroll to get rid of such a shadow on lollipop
		this.rootView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		
		// The adapter is created before the header and footer views are inflated; both are
		// attached to the list before setAdapter is called.
		this.adapter = new SettingsAdapter(this);
		View header = getLayoutInflater().inflate(R.layout.settings_header, null);
		this.footer = getLayoutInflater().inflate(R.layout.settings_footer, null);
		this.hiddenOptionsView = this.footer.findViewById(R.id.settings_hidden_options);
		
		// show current app version + server revision
		String theRevision = PelvetoApplication.getAppRevision();
		// The revision comes from native code. When it differs from the app revision, both are
		// shown joined by a slash (app "a1", server "b2" gives "a1/b2") and the text turns the
		// error color.
		String theServerRevision = PelvetoJni.getServerRevision();
		TextView version = (TextView) this.footer.findViewById(R.id.settings_txt_version);
		
		if(!theRevision.equals(theServerRevision))
		{
			theRevision += "/" + theServerRevision;
			version.setTextColor(ContextCompat.getColor(this, R.color.pelveto_error));
		}
		
		// Shown as " <version> (<revision>)" inside the version string resource.
		version.setText(
				PelvetoApplication.getWildcardString(R.string.string_Version,
				" " + PelvetoApplication.getAppVersion() +
				" (" + theRevision + ")"));
		
        // show hidden options by tapping the version number on the settings page
        version.setClickable(true);
        this.clicked = 0;
        version.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Cancelling first means a fast series of taps shows only the newest message.
                if(currentToast != null)
                    currentToast.cancel();

                ++clicked;
                // Shows a countdown only while 1 to 3 taps remain; both comparisons are always
                // evaluated.
                if(clickLimit - clicked <= 3 & clickLimit - clicked > 0)
                {
                    currentToast = Toast.makeText(SettingsActivity.this,
                            PelvetoApplication.getWildcardString(R.string.string_developer_clickteaser, clickLimit-clicked),
                            Toast.LENGTH_SHORT);
                    currentToast.show();
                }

                // On the last tap the counter resets and debug mode flips. updateUI runs right
                // away, so the hidden options appear or vanish at once.
                if(clickLimit - clicked == 0)
                {
                    clicked = 0;
                    AppSettings.setDebugModeEnabled(AppSettings.getDebugModeEnabled() ? false : true);
                    updateUI();
                    
                    if(AppSettings.getDebugModeEnabled())
                    {
                        currentToast = Toast.makeText(SettingsActivity.this, getString(R.string.string_developer_enabled), Toast.LENGTH_SHORT);
                        currentToast.show();
                    }
                    else
                    {
                        currentToast = Toast.makeText(SettingsActivity.this, getString(R.string.string_developer_disabled), Toast.LENGTH_SHORT);
                        currentToast.show();
                    }
                }
            }
        });
		
		// Header and footer are added before setAdapter, which older Android versions require.
		list.addHeaderView(header);
		list.addFooterView(this.footer);
		list.setAdapter(adapter);
				
        // sdcard settings
        this.checkBox_use_SDcard = (CheckBox) this.footer.findViewById(R.id.settings_check_use_sdcard);
        // Each checkbox is set from AppSettings before its listener is attached, so these initial
        // setChecked calls write nothing back.
        CheckBox checkBox_use_clipboard = (CheckBox) this.footer.findViewById(R.id.settings_check_use_clipboard);

        this.checkBox_use_SDcard.setChecked(AppSettings.getUseSDCardStorage());
        checkBox_use_clipboard.setChecked(AppSettings.getUseClipboard());

        this.checkBox_use_SDcard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
            {
                // Ignores changes made through setCheckboxSdCardWithoutEvents, which would
                // otherwise open the dialog again.
                if(check_sdcard_handler_disabled)
                    return;

                // Storage cannot change while downloads are queued; the box is set back to the
                // stored value and a message is shown.
                if(DictionaryDownloadManager.getInstance().getDownloadQueueLength() > 0)
                {
                    setCheckboxSdCardWithoutEvents(AppSettings.getUseSDCardStorage());
                    MessageBroadcastReceiver.showMessage(PelvetoApplication.getAppContext(), getString(R.string.string_settings_storagechange_do_not_during_download));
                }
                else
                {
	                final OfflineDictionaryManager odm = OfflineDictionaryManager.getInstance();
	                FileSystem fs = new FileSystem(SettingsActivity.this);
	                
	                // With no dictionaries installed there is nothing to move, and the else branch
	                // stores the new value directly.
	                if(odm.getOfflineDictionariesCount() > 0)
	                {
	                    AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsActivity.this);
	                    dialog.setTitle(getString(R.string.string_settings_storagechange_title));
	
	                    
	                    // we can drop the dictionaries data or move it to the other storage
	                    
	                    int defaultIndex = 1;
	                    String[] items;
	                    // Moving is offered only when the total installed size is smaller than the
	                    // free space on the target, and when unchecking, only if the SD card is
	                    // present. For example, 500 MB installed and 300 MB free on the SD card
	                    // leaves only the drop option.
	                    if(isChecked)
	                    {
	                        // default change to sdcard, drop PC storage by default
	                    	
	                    	if(odm.getTotalSizeOfInstalledDictionaries() < fs.getAvailableSDCardMemory())
	                    	{
	                    		// do not allow move if there is not enough space on sdcard
	                    		items = new String[] {
	                                getString(R.string.string_settings_storagechange_drop_on_internal),
	                                getString(R.string.string_settings_storagechange_move_to_sd) };
	                    	}
	                    	else
	                    	{
	                    		// With only the drop option listed, it becomes the preselected
	                    		// row.
	                    		defaultIndex = 0;
	                    		items = new String[] {
	                                getString(R.string.string_settings_storagechange_drop_on_internal) };
	                    	}
	                    }
	                    else
	                    {
	                        // default change to pc storage, drop sdcard storage by default
	                    	
	                        if(odm.getTotalSizeOfInstalledDictionaries() < fs.getAvailableMemory(odm.getDefaultDictionaryPath(null, false))
	                                && fs.isSDCardAvailable())
	                        {
	                            // do not allow move if there is not enough space on internal storage, or SDcard is not available
	                            items = new String[] {
	                                getString(R.string.string_settings_storagechange_drop_on_sd),
	                                getString(R.string.string_settings_storagechange_move_to_internal) };
	                        }
	                        else
	                        {
		                        // Same as above for a move back to internal storage.
		                        defaultIndex = 0;
	                            items = new String[] {
	                                getString(R.string.string_settings_storagechange_drop_on_sd) };
	                        }
	                    }
	                    // The null listener means a tap only marks a row; the positive button
	                    // reads the marked row from the dialog's ListView.
	                    dialog.setSingleChoiceItems(items, defaultIndex, null);
	                    
	                    dialog.setPositiveButton(getString(R.string.string_ok), new DialogInterface.OnClickListener()
	                    {
	                        @Override
	                        public void onClick(DialogInterface _dialog, int which)
	                        {
	                            // Row 0 is the drop option in every case and row 1, when present,
	                            // is the move option.
	                            ListView listView = ((AlertDialog)_dialog).getListView();
	                            
	                            if(listView.getCheckedItemPosition() == 0)
	                            {
	                                // change & drop changed dictionaries
	                                odm.clearDataRoot();
	                                // Dropping clears the data root first and then stores the new
	                                // choice, also marking the preferred storage as known.
	                                AppSettings.setUseSDCardStorage(isChecked);
	                                AppSettings.setIsPreferredStorageUnknown(false);
	                            }
	                            else if(listView.getCheckedItemPosition() == 1)
	                            {
	                            	// Initialize a new instance of progress dialog
	                            	final ProgressDialog barProgressDialog = new ProgressDialog(SettingsActivity.this);
	 
	                            	// Set progress dialog title

	                            	barProgressDialog.setTitle(getString(R.string.string_settings_moving_dictionaries));
	                            	barProgressDialog.setMessage(getString(R.string.string_settings_moving_dictionaries_wait));
	                            	barProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	                            	// The spinner stays up until the background task dismisses it
	                            	// at the end of the move.
	                            	barProgressDialog.show();
	
	                            	// The move runs off the UI thread; the new SD-card value
	                            	// arrives as the first task argument.
	                            	AsyncTask<Boolean, Integer, Void> moveTask = new AsyncTask<Boolean, Integer, Void>()
	                                {
	                                	@Override
	                                	protected Void doInBackground(Boolean... newSdCardValue)
	                                	{
	                                		PelvetoApplication.DebugLog("SettingsActivity", "in async task");
	                                		// The data is moved before the setting and the
	                                		// configuration are updated, so the setting switches
	                                		// only after the move call returns.
	                                		odm.moveDataRoot(newSdCardValue[0]);
	                                        AppSettings.setUseSDCardStorage(newSdCardValue[0]);
	                                        AppSettings.setIsPreferredStorageUnknown(false);
	                                        odm.updateConfiguration("SettingsActivity.movingDictionaries");
	                                        
	                                        barProgressDialog.dismiss();
	                                        PelvetoApplication.DebugLog("SettingsActivity", "out async task");
	                                		return null;
	                                	}
	                                };
	                                
	                                // Passes the checkbox's new state, which doInBackground reads
	                                // as newSdCardValue[0].
	                                moveTask.execute(isChecked);
	                            }
	                            else
	                            {
	                                // change value back & cancel
	                                setCheckboxSdCardWithoutEvents(AppSettings.getUseSDCardStorage());
	                                // Reached when no row is checked: the box goes back and the
	                                // configuration is updated with the storage unchanged.
	                                odm.updateConfiguration("SettingsActivity.storageUnchanged");
	                            }
	                        }
	                    });
	                    
	                    // Cancel leaves storage untouched and only resets the box.
	                    dialog.setNegativeButton(getString(R.string.string_cancel), new DialogInterface.OnClickListener()
	                    {
							@Override
						public void onClick(DialogInterface _dialog, int which)
						{
                            // change value back
                            setCheckboxSdCardWithoutEvents(AppSettings.getUseSDCardStorage());
						}
					});
	                    
	                    // The back key or a tap outside changes nothing either: the box goes back.
	                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	                    {
						@Override
						public void onCancel(DialogInterface _dialog)
						{
                            setCheckboxSdCardWithoutEvents(AppSettings.getUseSDCardStorage());
						}
					});
	                    
	                    dialog.show();
	                }
	                else
	                {
                        // No dialog is needed here: the choice is stored and the preferred storage
                        // marked as known.
                        AppSettings.setUseSDCardStorage(isChecked);
                        AppSettings.setIsPreferredStorageUnknown(false);
	                }
                }
            }
        });

        checkBox_use_clipboard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppSettings.setUseClipboard(isChecked);
            }
        });
        
        EditText txtDebugHost = (EditText)this.footer.findViewById(R.id.settings_edit_debug_host);
        // The text is filled before the watcher is added, so loading it does not save it again;
        // after that, every edit is saved immediately.
        txtDebugHost.setText(AppSettings.getOverrideServerUrl());
        txtDebugHost.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { AppSettings.setOverrideServerUrl(s.toString()); }
		});
        
        EditText txtHostPrefix = (EditText)this.footer.findViewById(R.id.settings_edit_host_prefix);
        // Same pattern as the debug host: filled first, then saved on every edit.
        txtHostPrefix.setText(AppSettings.getHostPrefix());
        txtHostPrefix.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { AppSettings.setHostPrefix(s.toString()); }
		});
        
        CheckBox checkOfflineMode = (CheckBox)this.footer.findViewById(R.id.settings_check_force_offline_mode);
        // Forces offline mode as long as the box stays checked.
        checkOfflineMode.setChecked(AppSettings.isOffline());
        checkOfflineMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
                AppSettings.setIsOffline(isChecked);
			}
        });
        
		final EditText notificationTime = (EditText)this.footer.findViewById(R.id.settings_edit_send_notification);
		Button sendNotification = (Button)this.footer.findViewById(R.id.settings_button_send_notification);
        
        sendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				String notificationTimeString = notificationTime.getText().toString();
				// Empty or non-numeric input sends nothing. The number is the notification delay
				// in milliseconds.
				int milliseconds;
				try {
					// Parsing failures, including an empty field, end the click without creating a
					// notification.
					milliseconds = Integer.parseInt(notificationTimeString);
				} catch (NumberFormatException e) {
					return;
				}
            	UserNotifications.createDelayedNotification(milliseconds);
            }
        });

        // Looked up in the activity layout rather than the footer; a tap opens PrivacyActivity.
        TextView textPrivacy = (TextView) findViewById(R.id.settings_txt_dataprotection);
        textPrivacy.setClickable(true);
        textPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, PrivacyActivity.class);
				startActivity(intent);
            }
        });
		
        // The menu usually does not exist yet here, so the edit buttons stay hidden until
        // onCreateOptionsMenu calls updateUI again.
        updateUI();
	}
	
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Messages sent through MessageBroadcastReceiver are shown on this screen's root view
		// while it is in the foreground; onPause clears the view and unregisters.
		MessageBroadcastReceiver.setView(this.rootView);
		PelvetoApplication.DebugLog(TAG, "onResume");
		// The registration is paired with the unregister in onPause.
		registerReceiver(MessageBroadcastReceiver.getInstance(), MessageBroadcastReceiver.getFilter());
		startRefreshing();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		
		// Edit and done alternate: each listener sets EditMode, redraws the rows and lets updateUI
		// swap which item is visible.
		buttonEditModeStart = menu.findItem(R.id.action_settings_edit);
		buttonEditModeFinish = menu.findItem(R.id.action_settings_editdone);
		buttonEditModeFinish.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				adapter.EditMode = false;
				adapter.notifyDataSetChanged();
				updateUI();
				return true;
			}
		});
		
		buttonEditModeStart.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				adapter.EditMode = true;
				adapter.notifyDataSetChanged();
				updateUI();
				return true;
			}
		});
		
		// update ui and hide or disable optional buttons by default
		updateUI();
		
		// Returning true displays the menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// This item is consumed without doing anything.
		if (id == R.id.action_settings)
		{
			return true;
		}

		// Other items, including the home-up button, go to the default handling.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		PelvetoApplication.DebugLog(TAG, "onPause");
		MessageBroadcastReceiver.setView(null);
		try
		{
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, which is caught and ignored here.
			unregisterReceiver(MessageBroadcastReceiver.getInstance());
		}
		catch (IllegalArgumentException e)
		{ 	// catch IllegalArgumentException -> receiver not registered ...								
		}
		// Stops the 1.5-second refresh so nothing runs while the screen is paused.
		stopRefreshing();
	}
}
