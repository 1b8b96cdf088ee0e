/*
 * Holds one dictionary row's download state: button type, packages with finished flags, install
 * flag, status and progress.
 */
package com.pelveto.pelveto.settingsActivity;

import com.pelveto.pelveto.offlineDictionaries.DownloadStatus;

public class DictionaryDownloadListItem
{
    DownloadButtonType downloadButtonType = DownloadButtonType.Undefined;
    String[] containedPackages;
    Boolean[] finishedPackages;
    Boolean installedCompletely;
    DownloadStatus downloadStatus;
    int progress;
}
