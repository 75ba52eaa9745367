/*
 * Holds a user's profile as Gson fills it from the JSON keys named in @SerializedName, and derives
 * display text and a profile picture from it. The picture is read from a file in the app cache
 * folder named after the national code.
 */
package com.fendenia.eblagh.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.app.Folders;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class UserInfo {
    /**
     * Decoded pictures are cached in memory but not on disk and downsampled by powers of two; a
     * load failure such as a missing file yields the default avatar.
     */
    private static final DisplayImageOptions DISPLAY_OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .showImageOnFail(R.drawable.ic_profile_avatar)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .build();

    @SerializedName("Name")
    private String name;
    @SerializedName("FamilyName")
    private String family;
    @SerializedName("FatherName")
    private String fatherName;
    @SerializedName("NationalCode")
    private String nationalityCode;
    @SerializedName("MobilePhone")
    private String mobile;
    @SerializedName("legalId")
    private String legalId = null;

    public String getName() {
        return name;
    }

    public String getFamily() {
        return family;
    }

    /**
     * Returns the first name alone; getFullName adds the family name.
     */
    public String getProfileName() {
        return this.getName();
    }


    public String getFatherName() {
        return fatherName;
    }

    public String getNationalityCode() {
        return nationalityCode;
    }

    public String getMobile() {
        return mobile;
    }

    /**
     * Joins the non-empty parts with one space: name A and family B give "A B", an empty name
     * gives "B", and an empty family returns the name as is, possibly null.
     */
    public String getFullName() {
        String result = getName();
        if (StringUtils.isNotEmpty(getFamily())) {
            if (StringUtils.isNotEmpty(result)) {
                result += " " + getFamily();
            } else {
                result = getFamily();
            }
        }
        return result;
    }

    public String getLegalId(){
        return legalId;
    }

    public Bitmap getProfilePicture(Context context) {

        String path = Folders.getCacheDir(context).getAbsolutePath() + File.separator + this.getNationalityCode();
        // Loads synchronously, so it blocks the calling thread until decoding ends.
        return ImageLoader.getInstance().loadImageSync(Uri.fromFile(new File(path)).toString(), DISPLAY_OPTIONS);
    }
}
