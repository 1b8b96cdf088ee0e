/*
 * Turns the dictionary list from DictionaryConfiguration into list cells, each showing one
 * language pair in a state chosen from its valid local registration and its aggregate download
 * status: download, progress with stop, delete in edit mode, update, unavailable, or installed.
 * createView inflates a cell and attaches a ViewHolder under view_holder_id. getView or
 * updateViewIfNeeded then look up the FileInformation under item_id and hand the cell to
 * updateViewWithDownloadStatus, which rebuilds it. A tap on a download or update button passes
 * through handleStartDownload (storage choice), startDownloadFromView (free space) and
 * handleDownload (network type) before OfflineDictionaryManager queues the download. editMode is
 * shared state that callers set, and the click handlers clear it.
 */
package com.pelveto.pelveto.offlineDictionaries;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelveto.pelveto.PelvetoApplication;
import com.pelveto.pelveto.R;
import com.pelveto.pelveto.configurations.AppSettings;
import com.pelveto.pelveto.configurations.DictionaryConfiguration;
import com.pelveto.pelveto.configurations.FileInformation;
import com.pelveto.pelveto.configurations.PelvetoConfiguration;
import com.pelveto.pelveto.customViews.CircleProgressBar;
import com.pelveto.pelveto.tools.FileSystem;

public class OfflineDictionaryAdapter extends BaseAdapter {
	public final static String TAG = "OfflineDictionaryAdapter";
	
	/**
	 * Only the fresh-download click handler synchronizes on this here; because it is public, other
	 * code can take the same lock to serialize with that handler.
	 */
	public final Object refreshSyncLock = new Object();
	private final Context context;
	/**
	 * When true, rows for installed dictionaries show a delete button instead of the update,
	 * warning or check-mark states.
	 */
	private boolean editMode = false;
	private final OfflineDictionaryManager offlineDictionaryManager;
	/**
	 * Loaded once and replayed on whichever button or progress bar is tapped.
	 */
	private final Animation clickAnimation;
	
	public OfflineDictionaryAdapter(Context inContext) {
		context = inContext;
		offlineDictionaryManager = OfflineDictionaryManager.getInstance();
		clickAnimation = AnimationUtils.loadAnimation(inContext, R.anim.menu_click);
	}
	
	public boolean isEditMode() {
		return editMode;
	}
	
	public void setEditMode(boolean inEditMode) {
		this.editMode = inEditMode;
	}
	
	/**
	 * One cell layout serves every row, so any recycled view can be rebound; getItemViewType must
	 * stay within 0..getViewTypeCount()-1, which leaves only 0.
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int inPosition) {
		return 0;
	}

	@Override
	public int getCount() {
		return DictionaryConfiguration.getCount();
	}


	/**
	 * Positions double as IDs, so an ID names a row slot, not a particular dictionary, once the
	 * list changes.
	 */
	@Override
	public long getItemId(int inPosition) {
		return inPosition;
	}

	@Override
	public FileInformation getItem(int inPosition) {
		return DictionaryConfiguration.getDictionaryInformation(inPosition);
	}

	@Override
	public View getView(int inPosition, View inView, ViewGroup inParent) {
		View theView = inView;
		if (theView == null) {
			theView = createView();
		}
		
		// The item must be tagged under item_id before updateViewWithDownloadStatus, which reads
		// it back from the view rather than taking it as a parameter.
		final FileInformation theItem = getItem(inPosition);
		final DictionaryDownloadManager theManager = getDictionaryDownloadManager();
		DownloadStatus theStatus = theManager.getAggregateDownloadStatus(theItem.getName());
		theView.setTag(R.id.item_id, theItem);
		updateViewWithDownloadStatus(theView, theStatus);
		return theView;
	}
	
	/**
	 * Lets visible rows refresh without notifyDataSetChanged. Views that were never bound carry no
	 * item tag and are skipped. A row is rebuilt only when its status was modified, or when its
	 * progress bar shows a different queue entry: a bar tagged with queue id 3 against a new
	 * aggregate status with id 5 triggers a rebind.
	 */
	public void updateViewIfNeeded(final View inView) {
		final FileInformation theItem = (FileInformation)inView.getTag(R.id.item_id);
		if (theItem != null) {
			final DictionaryDownloadManager theManager = getDictionaryDownloadManager();
			final DownloadStatus theStatus = theManager.getAggregateDownloadStatus(theItem.getName());
			final ViewHolder theHolder = (ViewHolder) inView.getTag(R.id.view_holder_id);
			if (theStatus.isModified() || theHolder.needsUpdateForDownloadStatus(theStatus)) {
				theStatus.resetModified();
				updateViewWithDownloadStatus(inView, theStatus);
			}
		}
	}
	
	/**
	 * Requires a view from createView that getView has tagged with its item. Branch order matters:
	 * no valid local package gives progress or download; otherwise edit mode gives delete;
	 * otherwise a listed file newer than the registration gives progress or update; otherwise an
	 * unavailable registration gives a warning; otherwise a check mark.
	 */
	public void updateViewWithDownloadStatus(final View inView, final DownloadStatus inStatus) {
		final FileInformation theItem = (FileInformation) inView.getTag(R.id.item_id);
		final String theName = theItem.getName();
		final ViewHolder theHolder = (ViewHolder) inView.getTag(R.id.view_holder_id);
		final OfflineDictionaryManager theManager = offlineDictionaryManager;
		final OfflineDictionaryManager.OfflineDictionaryRegistration theRegistration = theManager.getValidLocalPackage(theName);
		// Clearing the flag here means the next updateViewIfNeeded pass skips this row unless the
		// status changes again.
		inStatus.resetModified();

		inView.setFocusable(true);
		// Recycled views keep the previous row's colours and visibility, so the defaults are
		// restored before any branch adjusts them.
		theHolder.reset();
		theHolder.title.setText(PelvetoConfiguration.getLocalizedReadableNameSpan(theName));
		theHolder.subTitle.setTextColor(ContextCompat.getColor(this.context, R.color.pelveto_cell_text));
		theHolder.subTitleUpdate.setVisibility(View.GONE);
		theHolder.subTitleUpdate.setTextColor(ContextCompat.getColor(this.context, R.color.pelveto_error));
		
		// Converted to megabytes for the subtitle text; a size of exactly 3 × FileInformation.MB
		// gives 3.0.
		double theSize = theManager.getDownloadSizeForLanguagePair(theName) / FileInformation.MB;
		if (theRegistration == null) {

			if (inStatus.isDownloading()) {
				// setShowProgress clears both tags and listeners, so the tag and listener below
				// must be set after it, never before.
				theHolder.setShowProgress(true);
				theHolder.subTitle.setText(inStatus.getStatus());
				theHolder.circleProgressBar.setProgress(inStatus.getProgress());
				// Both the stop handler and needsUpdateForDownloadStatus read the status shown
				// from this tag.
				theHolder.circleProgressBar.setTag(inStatus);
				theHolder.circleProgressBar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View inProgressView) {
						// Read from the tag at click time, so if the row was rebound to a newer
						// status, that status is the one stopped.
						final DownloadStatus theStatus = (DownloadStatus) theHolder.circleProgressBar.getTag();
						inProgressView.startAnimation(clickAnimation);
						if(theStatus != null) {
							getDictionaryDownloadManager().stopDownload(theStatus);
						}
						notifyDataSetChanged();
					}
				});
			} else {
				theHolder.setShowProgress(false);
				theHolder.downloadButton.setImageResource(R.drawable.ic_file_download_blue_600_24dp);
				theHolder.subTitle.setText(PelvetoApplication.getWildcardString(R.string.string_settings_DictDownloadDetails, theItem.getCount(), theSize));
				// startDownloadFromView reads this plain tag back as the FileInformation to
				// download.
				theHolder.downloadButton.setTag(theItem);
				theHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View inView) {
						synchronized (refreshSyncLock) {
							setEditMode(false);
							inView.startAnimation(clickAnimation);
							handleStartDownload(inView);
						}
					}
				});
			}
		} else {
			// States the installed entry count; the progress and unavailable branches below
			// overwrite this text.
			theHolder.subTitle.setText(PelvetoApplication.getWildcardString(R.string.string_settings_DictDownloadedDetails, theItem.getCount()));
			theHolder.downloadButton.setTag(theRegistration);
			
			// Edit mode takes precedence, so a dictionary with an update pending still shows
			// delete here.
			if (isEditMode()) {
				theHolder.setShowProgress(false);
				theHolder.downloadButton.setImageResource(R.drawable.ic_delete_deep_orange_700_24dp);
				theHolder.downloadButton.setClickable(true);
				theHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View inButton) {
						deleteOfflineDictionary(inButton, theRegistration);
					}
				});
			} else if (theItem.getTime().after(theRegistration.getDate())) {
				// Reaching here means the listed file's time is later than the installed
				// registration's date, so a newer version exists.
				if (inStatus.isDownloading()) {
					theHolder.setShowProgress(true);
					theHolder.subTitle.setText(inStatus.getStatus());
					theHolder.circleProgressBar.setProgress(inStatus.getProgress());
					theHolder.circleProgressBar.setTag(inStatus);
					theHolder.circleProgressBar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View inProgressBar) {
							inProgressBar.startAnimation(clickAnimation);
							getDictionaryDownloadManager().stopDownload(inStatus);
							notifyDataSetChanged();
						}
					});
				} else {
					// The main subtitle keeps the installed count while the second line, in the
					// error colour, shows the new download's details.
					theHolder.subTitleUpdate.setVisibility(View.VISIBLE);
					theHolder.setShowProgress(false);
					theHolder.downloadButton.setImageResource(R.drawable.ic_refresh_blue_600_24dp);
					theHolder.subTitleUpdate.setText(PelvetoApplication.getWildcardString(R.string.string_settings_DictDownloadDetails, theItem.getCount(), theSize));
					theHolder.downloadButton.setTag(theItem);
					theHolder.downloadButton.setClickable(true);
					theHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View inView) {
							setEditMode(false);
							inView.startAnimation(clickAnimation);
							handleStartDownload(inView);
						}
					});
				}
				
			} else if(theRegistration.getIsUnavailable()){
				// The installed package is flagged unavailable: both lines switch to the warning
				// colour and the button offers a fresh download.
				theHolder.subTitleUpdate.setVisibility(View.VISIBLE);
				theHolder.setShowProgress(false);
				theHolder.downloadButton.setImageResource(R.drawable.ic_refresh_blue_600_24dp);
				theHolder.subTitle.setTextColor(ContextCompat.getColor(this.context, R.color.pelveto_warning));
				theHolder.subTitleUpdate.setTextColor(ContextCompat.getColor(this.context, R.color.pelveto_warning));

				theHolder.subTitle.setVisibility(View.VISIBLE);
				theHolder.subTitle.setText(context.getText(R.string.settings_dict_notfound_subtitle));
				theHolder.subTitleUpdate.setText(context.getText(R.string.settings_dict_notfound_subtitle2));
				theHolder.downloadButton.setTag(theItem);
				theHolder.downloadButton.setClickable(true);
				theHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View inView) {
						// Unregistering first means that, once the list refreshes, the row takes
						// the not-installed branch.
						theManager.unregisterOfflineLanguages(theRegistration);
						setEditMode(false);
						inView.startAnimation(clickAnimation);
						handleStartDownload(inView);
					}
				});
			}else {
				theHolder.setShowProgress(false);
				theHolder.downloadButton.setImageResource(R.drawable.ic_check_blue_600_24dp);
				// setShowProgress(false) makes the button clickable, so disabling it must follow
				// that call.
				theHolder.downloadButton.setClickable(false);
			}
		}
	}
	

	/**
	 * Asks for confirmation before removing. On yes the registration is dropped, and edit mode
	 * ends once no offline dictionary is left, so delete buttons do not linger on an empty set. No
	 * just closes the dialog.
	 */
	public void deleteOfflineDictionary(View inView, 
			final OfflineDictionaryManager.OfflineDictionaryRegistration inRegistration) {
		final AlertDialog.Builder theBuilder = new AlertDialog.Builder(context);
		inView.startAnimation(clickAnimation);
		theBuilder.setMessage(R.string.string_settings_delete_dictionary);
		theBuilder.setPositiveButton(R.string.string_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface inDialog, int inIndex) {
				offlineDictionaryManager.unregisterOfflineLanguages(inRegistration);
				
				if (offlineDictionaryManager.hasAnyOfflineDictionaryInstalled() == false) {
					OfflineDictionaryAdapter.this.setEditMode(false);
				}
				notifyDataSetChanged();
			}
		});
		theBuilder.setNegativeButton(R.string.string_no, null);
		theBuilder.show();
	}
	
	public DictionaryDownloadManager getDictionaryDownloadManager() {
		return DictionaryDownloadManager.getInstance();
	}

	/**
	 * Inflated with no parent and given its ViewHolder here only, so every view passed to the
	 * update methods must originate from this method.
	 */
	@NonNull
	public View createView() {
		final View theView = LayoutInflater.from(context)
				.inflate(R.layout.language_download_cell, null);
		ViewHolder theCellHolder = new ViewHolder(theView);
		theView.setTag(R.id.view_holder_id, theCellHolder);
		return theView;
	}
	

	/**
	 * Settles the storage target before downloading. While the preference is unknown and no SD
	 * card is present, internal storage is chosen silently. With a card present, the user is
	 * asked. If the SD card is preferred but missing, the user may clear the data root and switch
	 * to internal storage; no abandons the download. Every accepted path marks the preference as
	 * known, so the question is asked once.
	 */
	private void handleStartDownload(final View inView) {
		final FileSystem theFileSystem = new FileSystem(this.context);
		if (AppSettings.getIsPreferredStorageUnknown()) {
			if (!theFileSystem.isSDCardAvailable()) {
				AppSettings.setUseSDCardStorage(false);
				AppSettings.setIsPreferredStorageUnknown(false);
				startDownloadFromView(inView);
			} else {
				final AlertDialog.Builder theBuilder = new AlertDialog.Builder(this.context);
				theBuilder.setMessage(R.string.string_settings_question_target);
				theBuilder.setPositiveButton(R.string.string_settings_storage_sdcard,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface inDialog, int inIndex) {
								AppSettings.setUseSDCardStorage(true);
								AppSettings.setIsPreferredStorageUnknown(false);
								startDownloadFromView(inView);
							}
						});
				theBuilder.setNegativeButton(R.string.string_settings_storage_internal,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface inDialog, int inIndex) {
								AppSettings.setUseSDCardStorage(false);
								AppSettings.setIsPreferredStorageUnknown(false);
								startDownloadFromView(inView);
							}
						});
				theBuilder.show();
			}
			return;
		} else if (!theFileSystem.isSDCardAvailable() && (AppSettings.getUseSDCardStorage())) {
			final AlertDialog.Builder theBuilder = new AlertDialog.Builder(this.context);
			theBuilder.setMessage(R.string.setting_target_not_available);
			theBuilder.setPositiveButton(R.string.string_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface inDialog, int inIndex) {
					offlineDictionaryManager.clearDataRoot();
					AppSettings.setUseSDCardStorage(false);
					AppSettings.setIsPreferredStorageUnknown(false);
					startDownloadFromView(inView);
				}
			});
			theBuilder.setNegativeButton(R.string.string_no, null);
			theBuilder.show();
			return;
		} else {
			startDownloadFromView(inView);
		}
		
	}

	/**
	 * Only a FileInformation tag leads to a download; a null tag does nothing. If there is not
	 * enough space, an alert is shown and no download is queued.
	 */
	private void startDownloadFromView(final View inView) {
		FileInformation theFileInformation = (FileInformation) inView.getTag();
		if (theFileInformation != null) {
			final OfflineDictionaryManager theManager = OfflineDictionaryManager.getInstance();
			if (theManager.isEnoughSpaceForLanguagePair(theFileInformation.getName())) {
				handleDownload(theFileInformation);
			} else {
				final AlertDialog.Builder theBuilder = new AlertDialog.Builder(this.context);
				theBuilder.setMessage(R.string.string_settings_not_enough_memory);
				theBuilder.setPositiveButton(R.string.string_ok, null);
				theBuilder.show();
			}
		}
	}
	
	private void handleDownload(final FileInformation inFileInformation) {
		final ConnectivityManager theConnectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo theNetworkInfo = theConnectivityManager.getActiveNetworkInfo();
		final OfflineDictionaryManager theManager = OfflineDictionaryManager.getInstance();
		// getActiveNetworkInfo returns null with no default network; even then the download is
		// still queued with false, after telling the user there is no connection.
		if (theNetworkInfo == null || !theNetworkInfo.isConnected()) {
			final AlertDialog.Builder theBuilder = new AlertDialog.Builder(this.context);
			theBuilder.setMessage(R.string.string_download_not_internet);
			theBuilder.setPositiveButton(R.string.string_ok, null);
			theBuilder.show();
			theManager.startDownloadOfDictionary(inFileInformation.getName(), false);
			// Refreshing makes the row rebind, so it can show the progress state once the queued
			// download reports as downloading.
			OfflineDictionaryAdapter.this.notifyDataSetChanged();
		} else {
			// On Wi-Fi the download is queued at once; on any other network the user chooses, and
			// true is passed only for "download now".
			if (theNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				theManager.startDownloadOfDictionary(inFileInformation.getName(), false);
				OfflineDictionaryAdapter.this.notifyDataSetChanged();
			} else {
				final AlertDialog.Builder theBuilder = new AlertDialog.Builder(this.context);
				theBuilder.setMessage(this.context.getString(R.string.string_download_without_wifi));
				theBuilder.setPositiveButton(this.context.getString(R.string.string_download_now),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface inDialog, int inValue) {
								theManager
										.startDownloadOfDictionary(inFileInformation.getName(), true);
								OfflineDictionaryAdapter.this.notifyDataSetChanged();
							}
						});
				theBuilder.setNegativeButton(this.context.getString(R.string.string_download_later),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface inDialog, int inValue) {
								theManager.startDownloadOfDictionary(inFileInformation.getName(),
										false);
								OfflineDictionaryAdapter.this.notifyDataSetChanged();
							}
						});
				theBuilder.show();
			}
		}
	}

	/**
	 * Caches one cell's child views so rebinding avoids repeated findViewById calls.
	 */
	public class ViewHolder {
		private TextView title;
		private TextView subTitle;
		private TextView subTitleUpdate;
		private ImageView downloadButton;
		private CircleProgressBar circleProgressBar;
		private RelativeLayout container;

		public ViewHolder(View v) {
			title = (TextView)v.findViewById(R.id.textLanguagePair);
			subTitle = (TextView) v.findViewById(R.id.textPairDetails);
			subTitleUpdate = (TextView)v.findViewById(R.id.textPairDetailsUpdate);
			container = (RelativeLayout)v.findViewById(R.id.settings_language_download_cell_container);
			downloadButton = (ImageView)v.findViewById(R.id.buttonDownload);
            circleProgressBar = (CircleProgressBar)v.findViewById(R.id.custom_progressBar);
            // Consume all touches on the cell so only the buttons react
            container.setOnTouchListener(new View.OnTouchListener() {				
				@Override
				public boolean onTouch(View inView, MotionEvent inEvent) {
					return true;
				}
			});
		}
		
		/**
		 * Keeps the buttons from taking focus so that focus stays on the row, which
		 * updateViewWithDownloadStatus marks as focusable.
		 */
		public void reset() {
			downloadButton.setFocusable(false);
			downloadButton.setFocusableInTouchMode(false);
			
			circleProgressBar.setFocusable(false);
			circleProgressBar.setFocusableInTouchMode(false);
		}

		/**
		 * Shows exactly one of the button and the progress bar and makes only that one clickable.
		 * Both listeners and tags are always wiped, so callers attach handlers afterwards.
		 */
		public void setShowProgress(boolean inShowProgress) {
			if (inShowProgress) {
				downloadButton.setVisibility(View.GONE);
				circleProgressBar.setVisibility(View.VISIBLE);
				downloadButton.setClickable(false);
				circleProgressBar.setClickable(true);
            } else {
            	downloadButton.setVisibility(View.VISIBLE);
				circleProgressBar.setVisibility(View.GONE);
				downloadButton.setClickable(true);
				circleProgressBar.setClickable(false);
            }
			downloadButton.setOnClickListener(null);
			circleProgressBar.setOnClickListener(null);
			downloadButton.setTag(null);
			circleProgressBar.setTag(null);
		}
		
		/**
		 * True only when the bar holds a status with a different queue id. A bar with no status
		 * (download button showing) returns false, so a row with no bound status changes only
		 * through the status's modified flag.
		 */
		public boolean needsUpdateForDownloadStatus(DownloadStatus inStatus) {
			final DownloadStatus theStatus = (DownloadStatus) circleProgressBar.getTag();
			return theStatus != null && theStatus.getQueueId() != inStatus.getQueueId();
		}
	}
}
