/*
 * Lazily created singleton over the default SharedPreferences that holds app settings and
 * first-run state. Setters go through putPreference, which picks the typed put from the value's
 * runtime class and commits synchronously. Text size is kept in a field, read at construction and
 * refreshed on each set, while the other getters read preferences on every call.
 * updateLastInstalledVersion compares the package version code with the stored one and, on a
 * change, marks a first run and drops the ignored-update record.
 */
package com.fendenia.eblagh.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.fendenia.app.FendeniaApplication;
import com.fendenia.eblagh.app.update.UpdateInfo;
import com.fendenia.eblagh.service.Service;
import com.fendenia.eblagh.util.UIUtils;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class Configuration {

public static final String DIRECTORY_DOWNLOADS = "downloads";

private static Configuration instance;

/**
 * Field initializers run before this body whatever their textual order, so preferences is ready
 * here; a stored name that matches no TextSize constant makes valueOf throw
 * IllegalArgumentException.
 */
private Configuration(){
    this.textSize = UIUtils.TextSize.valueOf(preferences.getString("text_size", UIUtils.TextSize.MEDIUM.name()));

}

private Context context = FendeniaApplication.getContext();

private SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

/**
 * Synchronized so that concurrent first calls create a single instance.
 */
public static synchronized Configuration getInstance(){
    if(instance == null){
        instance = new Configuration();
    }

    return instance;
}

private void putPreference(String name, Object value){

    SharedPreferences.Editor editor =  preferences.edit();

    if( value instanceof String){
        editor.putString(name, (String)value);
    } else if( value instanceof Integer){
        editor.putInt(name, (Integer)value);
    } else if( value instanceof Boolean){
        editor.putBoolean(name, (Boolean)value);
    }else if ( value instanceof Long){
        editor.putLong(name, (Long)value);
    } else {
         // A null value reaches this branch and fails with a NullPointerException from getClass
         // instead.
         throw new IllegalArgumentException("Unsupported type: " + value.getClass().getSimpleName());
    }

    // commit writes to disk synchronously and blocks the calling thread until it finishes.
    editor.commit();
}


public String getDeviceId() {

    // An id is generated only when none is stored, then persisted, so later calls return the same
    // value.
    String deviceId = preferences.getString("device_id", "");

    if (StringUtils.isEmpty(deviceId)) {
        deviceId = UUID.randomUUID().toString();
        putPreference("device_id", deviceId);
    }

    return deviceId;
}

public int getLastInstalledVersion(){
    return preferences.getInt("last_installed_version", 0);
}

public void updateLastInstalledVersion() {

    try {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

        // For example, a stored 0 and a versionCode of 12 store 12, set first run to true and
        // remove the ignored update, so an update ignored under the old version no longer counts.
        if (versionCode != getLastInstalledVersion()) {

            putPreference("last_installed_version", versionCode);

            putPreference("version_first_run", true);

            preferences.edit().remove("last_ignored_update").commit();
        }
    } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
    }
}

public boolean isVersionFirstRun(){
    // Defaults to true, so a run counts as first until setVersionFirstRunToFalse is called.
    return preferences.getBoolean("version_first_run", true);
}

public void setVersionFirstRunToFalse(){
    putPreference("version_first_run", false);
}

public boolean hasFlashLightFeature(){
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
}

public UpdateInfo getLastIgnoredUpdate(){
    UpdateInfo updateInfo = null;

    try {
        // Any parse failure is printed and null is returned.
        updateInfo = Service.getGson().fromJson(preferences.getString("last_ignored_update", ""), UpdateInfo.class);
    } catch (Exception e){
        e.printStackTrace();
    }

    return updateInfo;
}

public void setLastIgnoredUpdate(UpdateInfo updateInfo){
    putPreference("last_ignored_update", Service.getGson().toJson(updateInfo));
}

public boolean isIntroVisited() {
    return preferences.getBoolean("intro_visited", false);
}

public void setIntroVisited(boolean introVisited){
    putPreference("intro_visited", introVisited);
}

public boolean isAgreementAccepted(){
    return preferences.getBoolean("agreement_accepted", false);
}

public void setAgreementAccepted(){
    putPreference("agreement_accepted", true);
}

private UIUtils.TextSize textSize;

public void setTextSize(UIUtils.TextSize size){
    putPreference("text_size", size.name());
    // Reread from preferences so the field holds exactly what was stored.
    textSize = UIUtils.TextSize.valueOf(preferences.getString("text_size", UIUtils.TextSize.MEDIUM.name()));
}

public UIUtils.TextSize getTextSize(){
    return textSize;
}


}
