/*
 * Runs the app's update flow through a single shared instance. checkForUpdate asks the server on a
 * background task and, when a newer version applies, sends a broadcast limited to this package
 * that carries the UpdateInfo as JSON. The receiver feeds that into update(), which may first ask
 * the user, and then showUpdateDialog opens a progress dialog. When that dialog is shown it binds
 * UpdateService and starts the download, and the download callbacks move the progress bar, launch
 * the installer or offer a retry. Shared flags keep the steps apart: isCheckingForUpdate stops
 * overlapping checks, a visible progressDialog stops a second update, and checkedForUpdateDone
 * marks that the user is through with the flow in this process.
 */
package com.fendenia.eblagh.app.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.app.Configuration;
import com.fendenia.eblagh.app.DialogUtils;
import com.fendenia.eblagh.app.ProjApp;
import com.fendenia.eblagh.concurrent.CommonAsyncTask;
import com.fendenia.eblagh.concurrent.ErrorType;
import com.fendenia.eblagh.concurrent.FutureCallback;
import com.fendenia.eblagh.concurrent.TaskResult;
import com.fendenia.eblagh.net.OnDownloadListener;
import com.fendenia.eblagh.service.Service;
import com.fendenia.eblagh.util.NetworkUtils;
import com.fendenia.eblagh.util.UIUtils;
import com.fendenia.util.StringUtils;

import java.io.File;

public class ApplicationUpdate {

    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls still get one
     * object.
     */
    private static ApplicationUpdate instance;

    private UpdateService updateService;

    private MaterialDialog progressDialog;
    private Dialog connectingDialog;
    private MaterialDialog retryDialog;
    /**
     * Set by the last successful check that found an update; onUpdateServiceBound and the retry
     * dialog read this field, not the UpdateInfo passed to update().
     */
    private UpdateInfo updateInfo;
    /**
     * Guards against overlapping checks; every exit path of checkForUpdate clears it, including
     * failures and the no-network branch.
     */
    private boolean isCheckingForUpdate;
    /**
     * Stays false for a mandatory update, which is what lets a failed download offer a retry
     * instead of silently giving up.
     */
    private boolean checkedForUpdateDone;
    /**
     * The Activity from the last update() call, kept so the retry dialog and its UI-thread
     * callback have a window to use.
     */
    private Activity activity;

    public static synchronized ApplicationUpdate getInstance() {
        if (instance == null) {
            instance = new ApplicationUpdate();
        }
        return instance;
    }

    private ApplicationUpdate() {
    }

    /**
     * Synchronized together with the flag so two rapid calls cannot both start a server request.
     */
    public synchronized void checkForUpdate(final Context context, final boolean userOriginated) {
        if (isCheckingForUpdate)
            return;

        isCheckingForUpdate = true;

        if (NetworkUtils.isNetworkAvailable(context)) {
            // A dialog needs an Activity window, so the connecting spinner is shown only for a
            // user request made from an Activity.
            if (userOriginated && context instanceof Activity) {
                connectingDialog = DialogUtils.createProgressDialog(context, R.string.message_connecting, true);
                connectingDialog.show();
            }

            new CommonAsyncTask<UpdateInfo>() {
                @Override
                protected TaskResult<UpdateInfo> doInBackground(Void... params) {
                    return Service.getInstance().checkUpdate();
                }
            }.execute(new FutureCallback<UpdateInfo>() {
                @Override
                public void onSuccess(UpdateInfo updateInfo) {
                    dismissConnectingDialog();
                    // A version of 0 or less means the server offered nothing, and that is treated
                    // like being up to date.
                    if (updateInfo != null && updateInfo.isUpdateAvailable()) {
                        ApplicationUpdate.this.updateInfo = updateInfo;
                        try {
                            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                            // Shows the update if it is mandatory, if the user asked, or if it
                            // differs from the last ignored version, and only when it is newer
                            // than the installed versionCode. Example: with 12 ignored and 11
                            // installed, a background check returning non-mandatory 12 ends in
                            // onUpToDate, while 13 is broadcast.
                            if ((updateInfo.isMandatory() || userOriginated || !updateInfo.equals(Configuration.getInstance().getLastIgnoredUpdate())) &&
                                    updateInfo.getNewVersion() > packageInfo.versionCode) {
                                // Setting the package keeps the broadcast inside this app; the
                                // JSON extra is parsed back by UpdateBroadcastReceiver.
                                Intent intent = new Intent().setAction("com.fendenia.eblagh.updateBroadcast")
                                        .setPackage(context.getPackageName())
                                        .putExtra("user_originated", userOriginated)
                                        .putExtra("update_info", Service.getGson().toJson(ApplicationUpdate.this.updateInfo));
                                context.sendBroadcast(intent);

                                // Only a non-mandatory update is marked done here, so a mandatory
                                // one keeps the retry path open after a failed download.
                                if (!ApplicationUpdate.this.updateInfo.isMandatory())
                                    checkForUpdateDone();
                            } else
                                onUpToDate();
                        } catch (Exception e) {
                            // Errors are only reported when the user asked; a background check
                            // fails silently.
                            if (userOriginated) {
                                String message = ErrorType.fromException(e).getMessage();
                                if (StringUtils.isNotBlank(message))
                                    UIUtils.makeShortToast(context, message).show();
                            }
                        }
                    } else
                        onUpToDate();
                    // Reached after either branch and after the catch, so a thrown exception still
                    // allows the next check.
                    isCheckingForUpdate = false;
                }

                @Override
                public void onFailure(Throwable t, String message) {
                    dismissConnectingDialog();
                    if (userOriginated)
                        UIUtils.makeLongToast(context, message);
                    isCheckingForUpdate = false;
                }

                // Marks the flow done and confirms to the user, but only if they asked, that no
                // update is needed.
                private void onUpToDate() {
                    checkForUpdateDone();
                    if (userOriginated)
                        UIUtils.makeLongToast(context, R.string.message_your_version_is_up_to_date);
                }
            });
        } else {
            // With no network nothing is requested; the flag is cleared at once so a later check
            // can run.
            if (userOriginated) {
                UIUtils.makeLongToast(context, R.string.message_network_error);
            }
            isCheckingForUpdate = false;
        }
    }

    private boolean isProgressDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * Returns at once while a download dialog is up, so repeated broadcasts do not stack dialogs.
     */
    public synchronized void update(final Activity context, final UpdateInfo updateInfo, boolean showAvailableMessage) {
        if (isProgressDialogShowing())
            return;

        activity = context;
        dismissConnectingDialog();

        // A mandatory update or a retry skips the question and goes straight to the download
        // dialog.
        if (!updateInfo.isMandatory() && showAvailableMessage) {
            DialogUtils.createConfirmCancelDialog(context,
                    String.format(context.getString(R.string.message_new_version_available), updateInfo.getNewVersion()),
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            switch (which) {
                                case POSITIVE:
                                    dialog.dismiss();
                                    showUpdateDialog(context, updateInfo);
                                    break;
                                case NEGATIVE:
                                    // Recording the ignored version makes later background checks
                                    // skip it until a newer one appears.
                                    Configuration.getInstance().setLastIgnoredUpdate(updateInfo);
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    }).setCancelable(false);
        } else {
            showUpdateDialog(context, updateInfo);
        }
    }

    /**
     * dismissDialogs closes any earlier progress or retry dialog so only one download dialog
     * exists.
     */
    private void showUpdateDialog(final Activity context, final UpdateInfo updateInfo) {
        if (isProgressDialogShowing())
            return;
        dismissDialogs();

        MaterialDialog.SingleButtonCallback onCancelClickListener = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // The service may not be bound yet when cancel is tapped.
                if (updateService != null)
                    updateService.cancelApplicationUpdate();

                // Cancel counts as ignoring this version; for a mandatory update the app is closed
                // instead of being left on the old version.
                Configuration.getInstance().setLastIgnoredUpdate(updateInfo);

                if (updateInfo.isMandatory()) {
                    DialogUtils.closeApplication();
                } else {
                    ApplicationUpdate.getInstance().checkForUpdateDone();
                    dialog.dismiss();
                }
            }
        };

        // The service is bound on the first show only; once bound, later dialogs start the
        // download directly.
        final DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (updateService == null)
                    UpdateService.bindService(serviceConnection);
                else
                    onUpdateServiceBound();
            }
        };

        // A determinate 0–100 bar that cannot be dismissed, so Cancel is the only way out while
        // downloading.
        progressDialog =
                new MaterialDialog.Builder(context)
                        .content(updateInfo.isMandatory() ? R.string.message_receive_new_version : R.string.notification_receive_new_version)
                        .contentGravity(DialogUtils.isRTLLocale(context) ? GravityEnum.START : GravityEnum.END)
                        .typeface(UIUtils.getDefaultTypeface(), UIUtils.getDefaultTypeface())
                        .progress(false, 100)
                        .cancelable(false)
                        .negativeText(R.string.cancel)
                        .showListener(showListener)
                        .onNegative(onCancelClickListener)
                        .show();
    }

    /**
     * The binder is a LocalBinder from the same process, so the cast hands back the service object
     * itself. The listener is installed before the download starts so the task gets it when
     * created.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            updateService = ((UpdateService.LocalBinder) service).getService();
            updateService.setOnDownloadListener(new OnDownloadListener() {
                @Override
                public void onDownloadConnect(long fileSize) {
                }

                @Override
                public void onDownloadProgress(long currentCount, long totalCount) {
                    // Multiplied in long before dividing so small counts do not truncate to zero.
                    // Example: 512 of 2048 bytes gives 51200 / 2048 = 25.
                    int percentage = (int) ((currentCount * 100) / totalCount);

                    if (progressDialog.isShowing())
                        progressDialog.setProgress(percentage);
                }

                @Override
                public void onDownloadComplete(File savedFile) {
                    // The application context is used because the Activity may be gone, and
                    // starting an Activity from it requires FLAG_ACTIVITY_NEW_TASK.
                    Context context = ProjApp.getContext();
                    progressDialog.setProgress(100);
                    Intent intent =
                            new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(savedFile), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

                @Override
                public void onDownloadFail(Throwable ex) {
                    // Closes the progress dialog, and the retry prompt appears only while the flow
                    // is not marked done, in practice for a mandatory update.
                    dismissDialogs();
                    if (!ApplicationUpdate.getInstance().isCheckedForUpdateDone())
                        showRetryDialog();
                }

                @Override
                public void onDownloadCancel() {

                }
            });
            onUpdateServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

        }
    };

    private void onUpdateServiceBound() {
        // A cancel tapped before the service was bound has closed the dialog: nothing to download.
        if (isProgressDialogShowing())
            updateService.downloadNewVersion(updateInfo.getDownloadUrl());
    }

    public boolean isCheckedForUpdateDone() {
        return checkedForUpdateDone;
    }

    public void checkForUpdateDone() {
        checkedForUpdateDone = true;
    }

    private void dismissConnectingDialog() {
        if (connectingDialog != null)
            connectingDialog.dismiss();
    }

    /**
     * Skips creation while a retry dialog is already showing, so repeated failures do not stack
     * prompts.
     */
    private void showRetryDialog() {
        if (retryDialog == null || !retryDialog.isShowing()) {
            retryDialog = DialogUtils.createConfirmCancelDialog(activity, R.string.message_receive_new_version_fail,
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            switch (which) {
                                case POSITIVE:
                                    dialog.dismiss();

                                    // ensure the update canceled; the wait runs off the UI thread
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                while (updateService.isUpdateApplicationRunning())
                                                    Thread.sleep(50);

                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Passing false skips the availability question, so
                                                        // a retry goes straight back to the download dialog.
                                                        ApplicationUpdate.getInstance().update(activity, updateInfo, false);
                                                    }
                                                });
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                    break;
                                case NEGATIVE:
                                    // Declining a retry has the same effect as cancelling the
                                    // download.
                                    Configuration.getInstance().setLastIgnoredUpdate(updateInfo);
                                    dialog.dismiss();
                                    if (updateInfo.isMandatory()) {
                                        DialogUtils.closeApplication();
                                    } else
                                        ApplicationUpdate.getInstance().checkForUpdateDone();
                                    break;
                            }
                        }
                    });
        }
    }

    /**
     * The retry dialog is checked for visibility first; the progress dialog is dismissed whenever
     * it exists.
     */
    private void dismissDialogs() {
        if (progressDialog != null)
            progressDialog.dismiss();
        if (retryDialog != null && retryDialog.isShowing())
            retryDialog.dismiss();
    }
}
