/*
 * Carries a story id and a download status string into DatabaseHelper.downloadStatus; the
 * no-argument constructor leaves both null until the setters run.
 */
package com.quavozo.tales.other;

public class Download {
    String storyId;
    String downloadStatus;

    public Download(){

    }
    public Download(String storyId, String downloadStatus){
        this.storyId = storyId;
        this.downloadStatus = downloadStatus;
    }
    public String getStoryId() {
        return storyId;
    }

    public void setStoryId(String storyId) {
        this.storyId = storyId;
    }

    public String getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(String downloadStatus) {
        this.downloadStatus = downloadStatus;
    }
}
