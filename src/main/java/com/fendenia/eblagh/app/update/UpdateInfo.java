/*
 * Holds the update description that Gson reads from the server: the new version number, the
 * download URL, the release note and whether the update is mandatory.
 */
package com.fendenia.eblagh.app.update;

import com.google.gson.annotations.SerializedName;

/**
 * application update info
 */
public class UpdateInfo {

    @SerializedName("newVersion")
    private int version;

    @SerializedName("url")
    private String url;

    @SerializedName("releaseNote")
    private String releaseNote;

    @SerializedName("isMandatory")
    private boolean mandatory;

    public UpdateInfo() {
        // required empty constructor
    }

    public String getDownloadUrl() {
        return url;
    }

    public int getNewVersion() {
        return version;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public String getReleaseNote() {
        return releaseNote;
    }

    /**
     * A missing version field leaves the int at 0, which means no update.
     */
    public boolean isUpdateAvailable() {
        return getNewVersion() > 0;
    }

    /**
     * Only version numbers are compared, which is how checkForUpdate matches an update against the
     * last ignored one.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof UpdateInfo && ((UpdateInfo) object).getNewVersion() == this.getNewVersion();
    }
}
