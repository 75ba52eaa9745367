/*
 * Static helpers that screens call to open activities, check form fields, post per-account
 * notifications and copy downloaded files into the public download folder. A notice is opened in
 * one of two ways. One hands the notice and its attachments to the document viewer as Gson JSON.
 * The other first runs a background chain of download, visit report and notice refetch, then
 * starts the viewer with the downloaded file's path. The input checks show a toast and move focus
 * to the failing field, returning false so a caller can stop at the first bad field. Notifications
 * use the account's hash as their id, so a later count or a removal reaches the same entry.
 */
package com.fendenia.eblagh.app;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.NotificationCompat;
import android.text.Editable;
import android.widget.EditText;

import com.artifex.mupdfdemo.ReaderView;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.account.Accounts;
import com.fendenia.eblagh.account.UserInfo;
import com.fendenia.eblagh.concurrent.CommonAsyncTask;
import com.fendenia.eblagh.concurrent.FutureCallback;
import com.fendenia.eblagh.concurrent.TaskResult;
import com.fendenia.eblagh.service.Attachment;
import com.fendenia.eblagh.service.ENotice;
import com.fendenia.eblagh.service.NewENotice;
import com.fendenia.eblagh.service.Service;
import com.fendenia.eblagh.util.TextValidator;
import com.fendenia.eblagh.util.UIUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Declared abstract and holding only static methods, so it is used without creating an instance.
 */
public abstract class UICommons {

    public static void showFeedback(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        context.startActivity(intent);
    }

    /**
     * The viewer is given a title string from resources and the name of a bundled HTML asset to
     * display.
     */
    public static void showReleaseNote(Context context) {
        Intent intent = new Intent(context, HtmlViewActivity.class)
                .putExtra("title", context.getResources().getString(R.string.new_changes))
                .putExtra("asset_html", "release_note.html");
        context.startActivity(intent);
    }

    public static void showUnderConstruction() {
        // Uses the application context from ProjApp, so callers need no context of their own.
        UIUtils.makeLongToast(ProjApp.getContext(), R.string.message_under_construction).show();
    }

    /**
     * No download happens here: the notice and its attachment list go to
     * NoticeDocumentViewActivity as JSON strings, with no "file" extra.
     */
    public static void downloadDocument(final Context context, final ENotice notice) {
        Intent intent = new Intent(context, NoticeDocumentViewActivity.class)
                .putExtra("notice", Service.getGson().toJson(notice))
                .putExtra("attachments", Service.getGson().toJson(notice.getAttachmentList()));
        context.startActivity(intent);
    }

    public static void downloadNewDocument(final Context context, final NewENotice notice) {
        // Created outside the task so that doInBackground can fill it and onSuccess can attach it
        // to the intent. If the refetch fails, the bundle stays empty and the viewer gets no
        // "attachments" extra.
        final Bundle bundle = new Bundle();
        new CommonAsyncTask<File>() {
            @Override
            protected TaskResult<File> doInBackground(Void... params) {
                // Steps run in order: download, report the visit, then refetch the notice for its
                // attachment list. A failed download is returned unchanged. A failed visit report
                // turns the whole task into a failure even though the file arrived. A failed
                // refetch or JSON error is ignored and the download result still counts as
                // success.
                final TaskResult<File> result = Service.getInstance().downloadDocument(notice, notice.getDocId());
                if(result.isSuccessful()){
                    final TaskResult<String> visitResult = Service.getInstance().notifyENoticeVisited(notice);
                    if(visitResult.isSuccessful()){
                        final TaskResult<ENotice> noticeResult = Service.getInstance().getENotice(notice.getDocNo());
                        if(noticeResult.isSuccessful()){
                            try{
                                bundle.putString("attachments", Service.getGson().toJson(noticeResult.getResult().getAttachmentList()));
                            }catch(final Exception ex){
                            }
                        }
                    }else{
                        // Only the message is kept, so onFailure receives it for the toast.
                        return TaskResult.fromErrorMessage(visitResult.getMessage());
                    }
                }
                return result;
            }
        }.executeWithProgress(context, R.string.message_wait_receiving_data, new FutureCallback<File>() {
            @Override
            public void onSuccess(File file) {
                // Notices that are also ENotice instances are kept; any other notice is removed
                // from the service's new-notice store once its file is in hand.
                if (!(notice instanceof ENotice)) {
                    Service.getInstance().removeNewENotice(notice);
                }
                // Open Notice in Reader View
                ReaderView.RTL = true;
                Intent intent = new Intent(context, NoticeDocumentViewActivity.class)
                        .putExtra("notice", Service.getGson().toJson(notice))
                        .putExtras(bundle)
                        .putExtra("file", file.getPath());
                context.startActivity(intent);
            }
            @Override
            public void onFailure(Throwable t, String message) {
                // A failure with an empty message shows nothing, so the user gets no feedback in
                // that case.
                if (StringUtils.isNotEmpty(message)) {
                    UIUtils.makeShortToast(context, message).show();
                }
            }
        });
    }

    /**
     * Treats the field as mandatory.
     */
    public static boolean checkInput(EditText editText, TextValidator validator) {
        return checkInput(editText, validator, true);
    }

    /**
     * An empty optional field passes without running the validator. Otherwise the blank check runs
     * first, then the validator with its own message. A whitespace-only optional field is not
     * empty, so it enters the checks and the blank check rejects it. Example: with NUMBER as
     * validator, optional "" passes, while optional "abc" fails with the validator's toast.
     */
    public static boolean checkInput(EditText editText, TextValidator validator, boolean mandatory) {
        final Editable text = editText.getText();
        boolean res = false;
        if (!StringUtils.isEmpty(text) || mandatory) {
            if (checkInput(editText)) {
                res = true;
                if (!validator.validate(text)) {
                    UIUtils.makeShortToast(editText.getContext(), validator.getMessage()).show();
                    editText.requestFocus();
                    res = false;
                }
            }
        } else {
            res = true;
        }
        return res;
    }

    /**
     * Like the three-argument form but without the blank check, and the toast shows resId. A
     * mandatory empty field goes straight to the validator, so it passes only if the validator
     * accepts empty text.
     */
    public static boolean checkInput(EditText editText, TextValidator validator, boolean mandatory,
                                              int resId) {
        final Editable text = editText.getText();
        boolean res = false;
        if (!StringUtils.isEmpty(text) || mandatory) {
            res = true;
            if (!validator.validate(text)) {
                UIUtils.makeShortToast(editText.getContext(), resId).show();
                editText.requestFocus();
                res = false;
            }
        } else {
            res = true;
        }
        return res;
    }

    public static boolean checkInput(EditText editText, int message) {
        // isWhitespace is true for empty text as well as all-space text, so both fail.
        if (StringUtils.isWhitespace(editText.getText())) {
            UIUtils.makeShortToast(editText.getContext(), message).show();
            editText.requestFocus();
            return false;
        }
        return true;
    }

    public static boolean checkInput(EditText editText) {
        if (StringUtils.isWhitespace(editText.getText())) {
            CharSequence label = editText.getHint();
            // When a TextInputLayout sits two parents up, its hint is used as the label instead of
            // the field's own hint.
            if(editText instanceof TextInputEditText && editText.getParent().getParent() instanceof TextInputLayout){
                label = ((TextInputLayout)editText.getParent().getParent()).getHint();
            }
            // The label is inserted into the resource's format string, e.g. a field labelled
            // "Name" yields the complete-input message naming "Name".
            final String message = String.format(editText.getContext().getResources()
                    .getString(R.string.message_complete_input_unformatted), label);
            UIUtils.makeShortToast(editText.getContext(), message).show();
            editText.requestFocus();
            return false;
        }
        return true;
    }

    public static boolean checkNumeralInput(EditText editText) {
        // Fails on blank text or text that TextValidator.NUMBER rejects; this method uses a long
        // toast, unlike the blank check.
        if (StringUtils.isWhitespace(editText.getText()) || !TextValidator.NUMBER.validate(editText.getText())) {
            CharSequence label = editText.getHint();
            if(editText instanceof TextInputEditText && editText.getParent().getParent() instanceof TextInputLayout){
                label = ((TextInputLayout)editText.getParent().getParent()).getHint();
            }
            final String message = String.format(editText.getContext().getResources()
                    .getString(R.string.message_enter_valid_number_unformatted), label);
            UIUtils.makeLongToast(editText.getContext(), message).show();
            editText.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * The notification id is account.hashCode(). A new count therefore replaces that account's
     * earlier notification, and removeAccountNotifications cancels it by the same id. The
     * PendingIntent's request code is the same hash: intent matching ignores extras, so each
     * account needs its own request code to keep its own account extra.
     */
    public static void createNewENoticeNotificationCount(Account account, Context context, int count) {
        final String tickerText = String.format(context.getString(R.string.message_notification_ticker_new_count), count);
        final UserInfo userInfo = Accounts.getInstance().getAccountInfo(account);
        final String contentText = String.format(context.getString(R.string.message_notification_new_count), userInfo.getName(), count);
        // Creates an Intent for the Activity
        // Sets the Activity to start in a new, empty task
        final PendingIntent notificationPendingIntent = PendingIntent.getActivity(
                context,
                account.hashCode(),
                new Intent(context, NewENoticeActivity.class).putExtra("account", account).
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Build the notification
        final Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(tickerText)
                .setContentText(contentText)
                .setContentIntent(notificationPendingIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .build();
        // Get an instance of the Notification Manager
        NotificationManager notifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Issue the notification
        notifyManager.notify(account.hashCode(), notification);
    }

    /**
     * Cancels by the same hash id that createNewENoticeNotificationCount posts with. Any exception
     * is swallowed, so a failed cancel is silent.
     */
    public static void removeAccountNotifications(Account account, Context context) {
        try {
            // Get an instance of the notification manager
            NotificationManager notifyManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Remove the notification
            notifyManager.cancel(account.hashCode());
        } catch (Exception ignore) {

        }
    }

    /**
     * Copies the notice's downloaded file into the public download folder as docNo plus the source
     * extension. Example: source "abc.pdf" and docNo 1234 give "1234.pdf". FileUtils.copyFile
     * overwrites a file of the same name. The passed context is used only for the toast.
     */
    public static boolean saveDocumentAndNotify(Context context, NewENotice notice) {
        boolean copied = true;
        final String sourceFile = notice.getDownloadPath(ProjApp.getContext());
        final String ext = FilenameUtils.getExtension(sourceFile);
        // A source with no extension yields an empty ext, so the name ends in a dot, e.g. "1234.".
        final String destinationName = notice.getDocNo() + "." + ext;
        final String destinationFolderPath = Folders.getPublicDownloadFolder(ProjApp.getContext()).getAbsolutePath();
        // The toast names only the root folder, not the full path.
        final String destinationFolderName = Folders.getPublicDownloadRootFolder(ProjApp.getContext()).getName();
        final String destinationFilePath = destinationFolderPath + File.separator + destinationName;
        try{
            FileUtils.copyFile(new File(sourceFile), new File(destinationFilePath));
            final String message = String.format(ProjApp.getContext().getString(R.string.document_file_saved),
                    notice.getDocNo(), destinationFolderName);
            UIUtils.makeLongToast(context, message).show();
        }catch(IOException e){
            e.printStackTrace();
            copied = false;
        }
        return copied;
    }

    /**
     * Names the copy docNo_index.ext, e.g. docNo 1234, index 2 and a ".pdf" source give
     * "1234_2.pdf". Without a context parameter, the toast uses the application context and shows
     * the full destination path.
     */
    public static boolean saveAttachmentAndNotify(String docNo, Attachment attachment, int index) {
        boolean copied = true;
        final String sourceFile = attachment.getDownloadPath(ProjApp.getContext());
        final String ext = FilenameUtils.getExtension(sourceFile);
        final String destinationName = docNo + "_" + index + "." + ext;
        final String destinationFilePath = Folders.getPublicDownloadFolder(ProjApp.getContext()).getAbsolutePath()
                + File.separator + destinationName;
        try{
            FileUtils.copyFile(new File(sourceFile), new File(destinationFilePath));
            final String message = String.format(ProjApp.getContext().getString(R.string.attachment_file_saved),
                    docNo, destinationFilePath);
            UIUtils.makeLongToast(ProjApp.getContext(), message).show();
        }catch(IOException e){
            e.printStackTrace();
            copied = false;
        }
        return copied;
    }
}
