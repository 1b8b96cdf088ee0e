/*
 * Holds the state of one language pair's download: its queue id, progress, reason and status
 * values. isModified records whether any field has been set since resetModified.
 */
package com.pelveto.pelveto.offlineDictionaries;

public class DownloadStatus {
    private final long queueId;
    
    private final String code;
    
    private boolean isDownloading;
    
    private String status;
    
    private int progress;
    
    private int reason;
    
    private int statusValue;
    
    private boolean isModified;
    
    /**
     * Builds an idle status with queue id -1. The setters mark it modified, so isModified is
     * cleared again at the end.
     */
    public DownloadStatus(final String inLanguagePair) {
        queueId = -1;
        code = inLanguagePair;
        setDownloading(false);
        setStatus(null);
        setStatusValue(DictionaryDownloadManager.status_not_downloading);
        isModified = false;
    }
    
    public DownloadStatus(final long inQueueId, final String inLanguagePair, final boolean inIsDownloading, final String inStatus,
            final int inProgress, final int inReason, final int inStatusValue) {
        queueId = inQueueId;
        code = inLanguagePair;
        setDownloading(inIsDownloading);
        setStatus(inStatus);
        setProgress(inProgress);
        setReason(inReason);
        setStatusValue(inStatusValue);
        // Overrides the flag the setters raised: this status counts as modified only when it
        // carries a queue id of 0 or more.
        isModified = (inQueueId >= 0);
    }
    
    public long getQueueId() {
        return queueId;
    }
    
    public String getCode() {
        return code;
    }
    
    public boolean isDownloading() {
        return isDownloading;
    }
    
    public void setDownloading(final boolean inDownloading) {
        isDownloading = inDownloading;
        
        modified();
    }
    
    public String getStatus() {
        return status;
    }
    
    public void setStatus(final String inStatus) {
        status = inStatus;
        
        modified();
    }
    
    public int getProgress() {
        return progress;
    }
    
    public void setProgress(final int inProgress) {
        progress = inProgress;
        
        modified();
    }
    
    public int getReason() {
        return reason;
    }
    
    public void setReason(final int inReason) {
        reason = inReason;
        
        modified();
    }
    
    public int getStatusValue() {
        return statusValue;
    }
    
    public void setStatusValue(final int inStatusValue) {
        statusValue = inStatusValue;
        
        modified();
    }
    
    public boolean isModified() {
        return isModified;
    }
    
    /**
     * Every setter calls this, even when the new value equals the old one.
     */
    protected void modified() {
        isModified = true;
    }
    
    public void resetModified() {
        isModified = false;
    }
}
