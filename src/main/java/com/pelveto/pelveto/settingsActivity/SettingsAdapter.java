/*
 * Binds one list row per dictionary listed in DictionaryConfiguration and shows its offline state:
 * not installed, downloading, installed and current, installed with a newer version available, or
 * deletable while EditMode is on. getView reads the local registration and the aggregate download
 * status, picks one of these states, resets the row with swapImageAndProgress and then attaches
 * the tags and listeners for that state. A tap on a download or update button goes first through
 * buttonDownloadClickHandler, which settles the storage target once, and then through
 * startDownloadFromView, which checks free space and connectivity before asking
 * OfflineDictionaryManager to download. Each action that changes download state calls
 * notifyDataSetChanged so every row is bound again.
 */
package com.pelveto.pelveto.settingsActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import com.pelveto.pelveto.offlineDictionaries.DictionaryDownloadManager;
import com.pelveto.pelveto.offlineDictionaries.DownloadStatus;
import com.pelveto.pelveto.offlineDictionaries.OfflineDictionaryManager;
import com.pelveto.pelveto.tools.FileSystem;

import java.text.DateFormat;
import java.util.Date;

public class SettingsAdapter extends BaseAdapter {
    public static final String TAG = "SettingsAdapter";
    /**
     * Public lock object; the not-installed download listener holds it while clearing EditMode and
     * starting the click handler, so that work is serialized with any code synchronizing on the
     * same object.
     */
    public final Object refreshSyncLock = new Object();

    /**
     * When true, installed rows show a delete button in place of their status icon. It is read
     * only when a row is bound. Starting a download clears it, and so does deleting the last
     * installed dictionary.
     */
    public boolean EditMode = false;
    private final Context context;
    private final OfflineDictionaryManager odm;
    private final Animation clickAnimation;



    public SettingsAdapter(Context context) {
        this.context = context;
        this.odm = OfflineDictionaryManager.getInstance();
        // Loaded once and shared by every click listener this adapter creates.
        this.clickAnimation = AnimationUtils.loadAnimation(context, R.anim.menu_click);
    }

    /**
     * Every row inflates the same layout, so any recycled convertView can be reused for any
     * position.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Rows map one to one to DictionaryConfiguration indices 0 to count-1; getView resolves each
     * position with getDictionaryInformation.
     */
    @Override
    public int getCount() {
        return DictionaryConfiguration.getCount();

    }

    /**
     * No row object is exposed; row data is looked up by position inside getView.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Ids equal positions, so they are not stable if the dictionary list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated; it is
     * stored as the row root's tag.
     */
    static class ViewHolder {
        TextView subTitle;
        TextView subTitleUpdate;
        TextView title;
        ImageView btnDownload;
        CircleProgressBar circleProgressBar;
        RelativeLayout container;
        ImageView btnDelete;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is offered; a recycled view already
        // carries its ViewHolder tag.
        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.settings_language_download_cell, null);

            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.textLanguagePair);
            holder.subTitle = (TextView) convertView.findViewById(R.id.textPairDetails);
            holder.subTitleUpdate = (TextView) convertView.findViewById(R.id.textPairDetailsUpdate);
            holder.container = (RelativeLayout) convertView.findViewById(R.id.settings_language_download_cell_container);
            holder.btnDownload = (ImageView) convertView.findViewById(R.id.buttonDownload);
            holder.btnDelete = (ImageView) convertView.findViewById(R.id.buttonDelete);
            holder.circleProgressBar = (CircleProgressBar) convertView.findViewById(R.id.custom_progressBar);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Inside a ListView, focusable child controls stop the row from taking focus and item
        // clicks, so the row is made focusable and the download button and progress ring are not.
        convertView.setFocusable(true);
        holder.btnDownload.setFocusable(false);
        holder.btnDownload.setFocusableInTouchMode(false);
        holder.circleProgressBar.setFocusable(false);
        holder.circleProgressBar.setFocusableInTouchMode(false);

        FileInformation dict = DictionaryConfiguration.getDictionaryInformation(position);
        String name = dict.getName();
        holder.title.setText(PelvetoConfiguration.getLocalizedReadableNameSpan(name));
        // The update line is hidden by default and shown again only in the update-available state,
        // because a recycled row may still have it visible.
        holder.subTitleUpdate.setVisibility(View.GONE);

        final OfflineDictionaryManager.OfflineDictionaryRegistration reg;


        // reg is non-null only when a valid local package exists for this name; that null check
        // picks between the not-installed branch and the installed branch below.
        if (odm.hasValidRegistration(name, false))
            reg = odm.getValidLocalPackage(name);
        else
            reg = null;

        // Fetched for every row because both the not-installed branch and the update branch show
        // progress while a download runs.
        final DownloadStatus status = DictionaryDownloadManager.getInstance().getAggregateDownloadStatus(dict.getName());
        if (reg == null) {
            if (!status.isDownloading()) {
                swapImageAndProgress(false, holder);
                holder.btnDownload.setImageResource(R.drawable.ic_file_download_blue_600_24dp);
                // The subtitle shows the dictionary count and the download size scaled by
                // FileInformation.MB.
                holder.subTitle.setText(PelvetoApplication.getWildcardString(R.string.string_settings_DictDownloadDetails, dict.getCount(), odm.getDownloadSizeForLanguagePair(name) / FileInformation.MB));
                // startDownloadFromView reads this FileInformation tag to know which dictionary to
                // fetch.
                holder.btnDownload.setTag(dict);
                holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        synchronized (refreshSyncLock) {
                            EditMode = false;
                            v.startAnimation(clickAnimation);
                            buttonDownloadClickHandler(v);
                        }
                    }
                });
            } else {
                    // A download is running with nothing installed yet, so the progress ring
                    // replaces the button and shows the status text and progress.
                    swapImageAndProgress(true, holder);
                    holder.subTitle.setText(status.getStatus());
                    holder.circleProgressBar.setProgress(status.getProgress());
                    holder.circleProgressBar.setTag(status);
                    holder.circleProgressBar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.startAnimation(clickAnimation);

                            // Stopping the download and then refreshing makes this row bind again,
                            // so it drops the ring for the download button.
                            DictionaryDownloadManager.getInstance().stopDownload(status);
                            notifyDataSetChanged();
                        }
                    });
            }

        } else {
            // Installed branch. The subtitle shows the installed count, and the button state then
            // depends on EditMode and on whether the catalog entry is newer than the installed
            // package.
            Date date = new Date(reg.getFolderLastModified());
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            String formatedDate = dateFormat.format(date);

            holder.subTitle.setText(PelvetoApplication.getWildcardString(R.string.string_settings_DictDownloadedDetails, dict.getCount()));
            holder.btnDownload.setTag(reg);

            // Edit mode turns the button into a delete control whose tap opens a yes/no
            // confirmation.
            if (EditMode) {
                swapImageAndProgress(false, holder);
                holder.btnDownload.setImageResource(R.drawable.ic_delete_deep_orange_700_24dp);
                holder.btnDownload.setClickable(true);
                holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(clickAnimation);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(context.getString(R.string.string_settings_delete_dictionary));
                        builder.setPositiveButton(context.getString(R.string.string_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the Yes button unregisters the package; No and dismissing
                                // the dialog leave it installed. Once no offline dictionary
                                // remains installed, EditMode is switched off.
                                odm.unregisterOfflineLanguages(reg);
                                PelvetoApplication.DebugLog(TAG, "DELETE LANGUAGE DICT");
                                if (!odm.hasAnyOfflineDictionaryInstalled())
                                    EditMode = false;
                            }
                        });
                        builder.setNegativeButton(context.getString(R.string.string_no), null);
                        builder.show();
                    }
                });

            } else {
                // An update is offered when the catalog time is later than the installed package
                // date; a catalog entry newer than the install takes this branch, while an equal
                // or older one falls to the check-mark state.
                if (dict.getTime().after(reg.getDate())) {

                    // An update download is already running for this dictionary, so the row shows
                    // the same cancellable progress ring as a first download.
                    if (status.isDownloading()) {
                        swapImageAndProgress(true, holder);
                        holder.subTitle.setText(status.getStatus());
                        holder.circleProgressBar.setProgress(status.getProgress());
                        holder.circleProgressBar.setTag(status);
                        holder.circleProgressBar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.startAnimation(clickAnimation);

                                DictionaryDownloadManager.getInstance().stopDownload(status);
                                notifyDataSetChanged();
                            }
                        });
                    } else {
                        holder.subTitleUpdate.setVisibility(View.VISIBLE);
                        swapImageAndProgress(false, holder);
                        holder.btnDownload.setImageResource(R.drawable.ic_refresh_blue_600_24dp);
                        holder.subTitleUpdate.setText(PelvetoApplication.getWildcardString(R.string.string_settings_DictDownloadDetails, dict.getCount(), odm.getDownloadSizeForLanguagePair(name) / FileInformation.MB));
                        // Points the tag at the FileInformation, as the download path expects, in
                        // place of the registration set above.
                        holder.btnDownload.setTag(dict);
                        holder.btnDownload.setClickable(true);
                        holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clears EditMode and then runs the same storage-and-network path
                                // as a first download.
                                EditMode = false;
                                v.startAnimation(clickAnimation);

                                buttonDownloadClickHandler(v);
                            }
                        });
                    }
                } else {
                    // Installed and current: a check mark that does not respond to taps.
                    swapImageAndProgress(false, holder);
                    holder.btnDownload.setImageResource(R.drawable.ic_check_blue_600_24dp);
                    holder.btnDownload.setClickable(false);

                }
            }

            // Set after swapImageAndProgress, which clears it. Returning true consumes every touch
            // on the container of an installed row.
            holder.container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        return convertView;
    }

    /**
     * The storage target is asked for only while AppSettings marks it unknown. Without an SD card,
     * internal storage is saved without asking. Otherwise a dialog offers SD card (positive) or
     * internal (negative). Either choice saves the target and clears the unknown flag, so the
     * question comes up only once. Dismissing the dialog without a choice leaves the flag set and
     * starts no download.
     */
    private void buttonDownloadClickHandler(View v) {
        if (AppSettings.getIsPreferredStorageUnknown()) {
            FileSystem fs = new FileSystem(this.context);
            if(!fs.isSDCardAvailable()) {
                AppSettings.setUseSDCardStorage(false);
                AppSettings.setIsPreferredStorageUnknown(false);
                startDownloadFromView(v);
            } else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.string_settings_question_target));
                builder.setPositiveButton(context.getString(R.string.string_settings_storage_sdcard), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.setUseSDCardStorage(true);
                        AppSettings.setIsPreferredStorageUnknown(false);
                        startDownloadFromView(v);
                    }
                });
                builder.setNegativeButton(context.getString(R.string.string_settings_storage_internal), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.setUseSDCardStorage(false);
                        AppSettings.setIsPreferredStorageUnknown(false);
                        startDownloadFromView(v);
                    }
                });
                builder.show();
            }
        }else {
            startDownloadFromView(v);
        }
    }

    /**
     * Checks free space first and then connectivity. The second argument to
     * startDownloadOfDictionary is true only when the user picks download now on a connection that
     * is not WiFi. Offline, WiFi and download later all pass false.
     */
    private void startDownloadFromView(View v) {
        // A row's tag is set only by its own state; a null tag makes a tap do nothing. A non-null
        // tag must be a FileInformation, or the cast below throws.
        if (v.getTag() != null) {
            final FileInformation dict = (FileInformation) v
                    .getTag();

            if (!odm.isEnoughSpaceForLanguagePair(dict.getName())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        context);
                builder.setMessage(context.getString(R.string.string_settings_not_enough_memory));
                builder.setPositiveButton(context.getString(R.string.string_ok), null);
                builder.show();
            } else {
                boolean isOnline = false;
                boolean isWIFI = false;
                final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when no network is active; both flags then
                // stay false and the offline branch runs.
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

                if (netInfo != null) {
                    isOnline = netInfo.isConnected();
                    if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        isWIFI = true;
                    }
                }

                // With no connection, a notice is shown and startDownloadOfDictionary is still
                // called with false, the same call that download later makes. The list is then
                // refreshed.
                if (!isOnline) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.string_download_not_internet));
                    builder.setPositiveButton(context.getString(R.string.string_ok), null);
                    builder.show();
                    odm.startDownloadOfDictionary(dict.getName(), false);
                    notifyDataSetChanged();
                } else
                {
                    // On a connected non-WiFi network, such as mobile data, the user picks between
                    // downloading now and later, and either button refreshes the list afterwards.
                    if (!isWIFI)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(context.getString(R.string.string_download_without_wifi));
                        builder.setPositiveButton(context.getString(R.string.string_download_now), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                odm.startDownloadOfDictionary(dict.getName(), true);
                                notifyDataSetChanged();
                            }
                        });
                        builder.setNegativeButton(context.getString(R.string.string_download_later), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                odm.startDownloadOfDictionary(dict.getName(), false);
                                notifyDataSetChanged();
                            }
                        });
                        builder.show();

                    }else
                    {
                        // On WiFi the download starts at once with false and the list refreshes.
                        odm.startDownloadOfDictionary(dict.getName(), false);
                        notifyDataSetChanged();
                    }
                }
            }

        }
    }

    /**
     * Resets a row to one of its two states: only the visible control is clickable, and the
     * listeners and tags of both controls and the row's touch listener are cleared. Callers must
     * set any tag or listener after this call, or it is wiped. Passing null for showProgress throws
     * on unboxing.
     */
    private void swapImageAndProgress(Boolean showProgress, ViewHolder holder)
    {
        if (showProgress)
        {
            holder.btnDownload.setVisibility(View.GONE);
            holder.circleProgressBar.setVisibility(View.VISIBLE);
            holder.btnDownload.setClickable(false);
            holder.circleProgressBar.setClickable(true);
        }else
        {
            holder.btnDownload.setVisibility(View.VISIBLE);
            holder.circleProgressBar.setVisibility(View.GONE);
            holder.btnDownload.setClickable(true);
            holder.circleProgressBar.setClickable(false);
        }
        /* release previous listeners */
        holder.btnDownload.setOnClickListener(null);
        holder.circleProgressBar.setOnClickListener(null);
        // The container touch listener is set only on installed rows, so clearing it here stops a
        // recycled row from still swallowing touches after it rebinds as a not-installed row.
        holder.container.setOnTouchListener(null);
        holder.btnDownload.setTag(null);
        holder.circleProgressBar.setTag(null);
    }
}
