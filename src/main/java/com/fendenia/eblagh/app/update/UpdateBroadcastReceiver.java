/*
 * Takes the update broadcast from checkForUpdate, turns the update_info JSON back into UpdateInfo
 * and, only when the receiving context is an Activity, passes it to ApplicationUpdate.update with
 * the availability question enabled.
 */
package com.fendenia.eblagh.app.update;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fendenia.eblagh.service.Service;

/**
 * App update check broadcast receiver.
 */
public class UpdateBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            UpdateInfo updateInfo = Service.getGson().fromJson(intent.getStringExtra("update_info"), UpdateInfo.class);
            if (context instanceof Activity)
                ApplicationUpdate.getInstance().update((Activity) context, updateInfo, true);
        } catch (Exception e) {
        }
    }
}
