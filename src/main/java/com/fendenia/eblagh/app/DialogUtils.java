/*
 * Static factories that build and immediately show MaterialDialog instances with the app typeface
 * and a content gravity chosen from the locale's direction. Overloads that take string resource
 * ids resolve them through the context and delegate to the CharSequence versions; the
 * confirm-cancel overloads all end in the five-argument variant. Progress, retry and some notify
 * dialogs block back and outside dismissal, and buttons route to caller callbacks or to a shared
 * dismiss callback. An RTL locale check and a process-kill helper sit alongside.
 */
package com.fendenia.eblagh.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.util.UIUtils;

public class DialogUtils {

    /**
     * A shared, stateless callback that only dismisses; the notify and warning dialogs reuse it.
     */
    private static MaterialDialog.SingleButtonCallback dismissCallback = new MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
            dialog.dismiss();
        }
    };


    public static boolean isRTLLocale(Context context)
    {
        // Checks the first character of the locale's display name; an Arabic letter yields
        // DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC and so true. charAt(0) assumes the name is not
        // empty.
        byte directionality = Character.getDirectionality(context.getResources().getConfiguration().locale.getDisplayName().charAt(0));
        return  directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    public static MaterialDialog createProgressDialog(Context context, int resourceId, boolean showProgress){
        return createProgressDialog(context, context.getString(resourceId), showProgress);
    }
    public static MaterialDialog createProgressDialog(Context context, CharSequence message, boolean showProgress){
        // The boolean is the builder's indeterminate flag: true gives a spinner, false a
        // determinate bar with max 100 that the caller advances. cancelable(false) leaves the
        // caller to dismiss it.
        return new MaterialDialog.Builder(context)
                .content(message)
                .contentGravity(isRTLLocale(context) ? GravityEnum.START: GravityEnum.END)
                .typeface(UIUtils.getDefaultTypeface(), UIUtils.getDefaultTypeface())
                .progress(showProgress, 100)
                .cancelable(false)
                .show();
    }

    public static MaterialDialog createCancelableProgressDialog(Context context, int resourceId, boolean showProgress, MaterialDialog.SingleButtonCallback cancelCallback){
        return createCancelableProgressDialog(context, context.getString(resourceId), showProgress, cancelCallback);
    }
    public static MaterialDialog createCancelableProgressDialog(Context context, CharSequence message, boolean showProgress, MaterialDialog.SingleButtonCallback cancelCallback){

        // Back and outside touches are blocked, so the negative button and its callback are the
        // user's only way out.
        return new MaterialDialog.Builder(context)
                .content(message)
                .contentGravity(isRTLLocale(context) ? GravityEnum.START: GravityEnum.END)
                .typeface(UIUtils.getDefaultTypeface(), UIUtils.getDefaultTypeface())
                .progress(showProgress, 0)
                .cancelable(false)
                .negativeText(R.string.cancel)
                .onNegative(cancelCallback)
                .show();
    }

    public static MaterialDialog createCancelableProgressDialog(Context context, @StringRes int title, @StringRes int content, boolean showProgress, MaterialDialog.SingleButtonCallback cancelCallback){

        // Takes resource ids for both title and content, and gives each the same locale-based
        // gravity.
        return new MaterialDialog.Builder(context)
                .title(title)
                .titleGravity(isRTLLocale(context) ? GravityEnum.START: GravityEnum.END)
                .content(content)
                .contentGravity(isRTLLocale(context) ? GravityEnum.START: GravityEnum.END)
                .typeface(UIUtils.getDefaultTypeface(), UIUtils.getDefaultTypeface())
                .progress(showProgress, 0)
                .cancelable(false)

                .negativeText(R.string.cancel)
                .onNegative(cancelCallback)
                .show();
    }

    public static MaterialDialog createNotifyDialog(Context context, CharSequence message) {

        // The single button uses the cancel string and the shared dismiss callback; this dialog
        // stays cancelable by back press.
        return new MaterialDialog.Builder(context)
                .content(message)
                .contentGravity(isRTLLocale(context) ? GravityEnum.START: GravityEnum.END)
                .typeface(UIUtils.getDefaultTypeface(), UIUtils.getDefaultTypeface())
                .positiveText(R.string.cancel)
                .onPositive(dismissCallback)
                .show();
    }


    public static MaterialDialog createNotifyDialog(Context context,@StringRes int message, MaterialDialog.SingleButtonCallback onClickListener) {

        return createNotifyDialog(context, context.getResources().getString(message), onClickListener);
    }

    public static MaterialDialog createNotifyDialog(Context context, CharSequence message, MaterialDialog.SingleButtonCallback onClickListener) {

        // Not cancelable, so only the OK button ends it, and the caller's callback decides what
        // happens then.
        return new MaterialDialog.Builder(context)
                .content(message)
                .contentGravity(isRTLLocale(context) ? GravityEnum.START: GravityEnum.END)
                .typeface(UIUtils.getDefaultTypeface(), UIUtils.getDefaultTypeface())
                .positiveText(R.string.ok)
                .onPositive(onClickListener)
                .cancelable(false)
                .show();
    }

    public static MaterialDialog createWarningDialog(Context context, int resourceId) {
        return createWarningDialog(context, context.getString(resourceId));
    }

    public static MaterialDialog createWarningDialog(Context context, CharSequence message) {

        // The title comes from a fixed resource, and OK only dismisses through the shared
        // callback.
        return new MaterialDialog.Builder(context)
                .title(R.string.warning)
                .content(message)
                .contentGravity(isRTLLocale(context) ? GravityEnum.START: GravityEnum.END)
                .typeface(UIUtils.getDefaultTypeface(), UIUtils.getDefaultBoldTypeface())
                .positiveText(R.string.ok)
                .onPositive(dismissCallback)
                .show();
    }

    public static MaterialDialog createConfirmCancelDialog(Context context, @StringRes int message, MaterialDialog.SingleButtonCallback onClickListener) {

        return createConfirmCancelDialog(context, context.getString(message), onClickListener);
    }

    public static MaterialDialog createConfirmCancelDialog(Context context, @StringRes int message, @StringRes int positiveText, @StringRes int negativeText, MaterialDialog.SingleButtonCallback onClickListener) {

        return createConfirmCancelDialog(context, context.getString(message), context.getString(positiveText), context.getString(negativeText), onClickListener);
    }

    public static MaterialDialog createConfirmCancelDialog(Context context, CharSequence message, @StringRes int positiveText, @StringRes int negativeText, MaterialDialog.SingleButtonCallback onClickListener) {

        return createConfirmCancelDialog(context, message, context.getString(positiveText), context.getString(negativeText), onClickListener);
    }

    public static MaterialDialog createConfirmCancelDialog(Context context, CharSequence message, MaterialDialog.SingleButtonCallback onClickListener) {

        return createConfirmCancelDialog(context, message, context.getString(R.string.ok), context.getString(R.string.cancel), onClickListener);
    }

    public static MaterialDialog createConfirmCancelDialog(Context context, CharSequence message, CharSequence positiveText, CharSequence negativeText, MaterialDialog.SingleButtonCallback onClickListener) {

        // The same callback receives both buttons, so callers tell them apart by the DialogAction
        // argument, as CachedENoticeActivity does with POSITIVE.
        return new MaterialDialog.Builder(context)
                .content(message)
                .contentGravity(isRTLLocale(context) ? GravityEnum.START: GravityEnum.END)
                .typeface(UIUtils.getDefaultTypeface(), UIUtils.getDefaultBoldTypeface())
                .positiveText(positiveText)
                .onPositive(onClickListener)
                .negativeText(negativeText)
                .onNegative(onClickListener)
                .show();
    }

    public static MaterialDialog createRetryCancelDialog(Context context, @StringRes int message, MaterialDialog.SingleButtonCallback onClickListener) {

        return createRetryCancelDialog(context, context.getString(message), onClickListener);
    }

    public static MaterialDialog createRetryCancelDialog(Context context, CharSequence message, MaterialDialog.SingleButtonCallback onClickListener) {

        // Like the confirm dialog, one callback serves both buttons, but this one blocks back and
        // outside dismissal.
        return new MaterialDialog.Builder(context)
                .content(message)
                .contentGravity(isRTLLocale(context) ? GravityEnum.START: GravityEnum.END)
                .typeface(UIUtils.getDefaultTypeface(), UIUtils.getDefaultBoldTypeface())
                .positiveText(R.string.retry)
                .onPositive(onClickListener)
                .negativeText(R.string.cancel)
                .onNegative(onClickListener)
                .cancelable(false)
                .show();
    }

    public static void closeApplication(){
        // Kills the current process at once; activity callbacks such as onDestroy do not run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
