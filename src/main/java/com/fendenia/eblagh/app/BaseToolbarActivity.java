/*
 * Wraps each subclass's layout under a shared toolbar, sets titles in a bundled font and reacts to
 * app-wide events. onCreate installs the base layout and registers an EventBus handler, which is
 * unregistered in onDestroy. The handler restarts the notice list on account change, asks for a
 * token again after an authentication failure, reapplies the text size factor and finishes the
 * activity on an exit request. onResume may register the update receiver, checks the auth token
 * when the intent requires an account, and checks for updates; onPause unregisters the receiver.
 * RESULT_EXIT_APP is passed on through onActivityResult, so a chain of activities started for a
 * result finishes together.
 */
package com.fendenia.eblagh.app;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.account.Accounts;
import com.fendenia.eblagh.app.setting.TextSizeChangeEvent;
import com.fendenia.eblagh.app.update.ApplicationUpdate;
import com.fendenia.eblagh.app.update.UpdateBroadcastReceiver;
import com.fendenia.eblagh.service.Service;
import com.fendenia.eblagh.util.UIUtils;
import com.fendenia.text.style.TTFFont;
import com.fendenia.text.style.TypefaceSpanEx;

import de.greenrobot.event.EventBus;

import org.apache.commons.lang3.StringUtils;

public class BaseToolbarActivity extends AppCompatActivity {
    /**
     * Result code for quitting. Any BaseToolbarActivity that receives it in onActivityResult sets
     * it again and finishes.
     */
    public static final int RESULT_EXIT_APP = 10;

    /**
     * Boolean intent extra. When it is true, onResume checks the auth token on every resume.
     */
    public static final String ARG_ACCOUNT_REQUIRED = "account_required";

    private Toolbar mToolbar;
    private LinearLayout mMainLayout;
    private boolean isAccountRequired = false;
    /**
     * Set by the first back press at the task root and cleared 2000 ms later. A second press
     * inside that window exits.
     */
    private boolean mDoubleBackToExitPressedOnce;
    private Toast mExitToast;
    private final Handler mBaseHandler = new Handler();
    private BroadcastReceiver mUpdateReceiver = new UpdateBroadcastReceiver();
    /**
     * onResume registers mUpdateReceiver only while this is true. It is changed through
     * enableReceivingUpdateBroadCast.
     */
    private boolean mReceivingUpdateBroadCast;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the default label through the overridden setTitle, so the initial title also gets
        // the font span.
        setTitle(getTitle());

        // Calls the super version because this class's own setContentView overrides add content to
        // mMainLayout, which is not found until after this line.
        super.setContentView(R.layout.activity_base);
        mMainLayout = (LinearLayout) findViewById(R.id.main_layout);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        isAccountRequired = getIntent().getBooleanExtra(ARG_ACCOUNT_REQUIRED, false);

        // The handler stays registered until onDestroy, so events also arrive while the activity
        // is paused or stopped.
        EventBus.getDefault().register(mEventHandler);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Again once the content is complete: views added after setContentView (items, fragments
        // added in onCreate) get the current factor too. The stored size keeps this idempotent.
        UIUtils.applyTextSizeFactorRecursively(getWindow().getDecorView());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(mEventHandler);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered on each resume and unregistered on each pause, so it listens
        // only while the activity is in the foreground.
        if (mReceivingUpdateBroadCast)
            registerReceiver(mUpdateReceiver, new IntentFilter("com.fendenia.eblagh.updateBroadcast"));
        if (isAccountRequired)
            checkAuthToken();
        ApplicationUpdate.getInstance().checkForUpdate(this, false);
    }

    /**
     * Asks Accounts for a token. The callback reads the error message and the "has_network_error"
     * flag from the result Bundle. A network error opens a dialog that either retries or exits
     * with RESULT_EXIT_APP. Otherwise a non-empty error message is shown as a long toast. An
     * exception from getResult is printed and then ignored.
     */
    private void checkAuthToken() {
        AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle result = future.getResult();
                    String errorMessage = result.getString(AccountManager.KEY_ERROR_MESSAGE);
                    boolean networkError = result.getBoolean("has_network_error");

                    // The dialog is made non-cancelable, so the user has to choose between
                    // retrying and exiting.
                    if (networkError) {
                        //show network error
                        DialogUtils.createConfirmCancelDialog(BaseToolbarActivity.this,
                                R.string.authentication_need_network, R.string.ok, R.string.exit_app, new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        switch (which) {
                                            case POSITIVE:
                                                dialog.dismiss();
                                                // Retrying calls checkAuthToken again, so each later
                                                // network error opens a new dialog.
                                                checkAuthToken();
                                                break;
                                            case NEGATIVE:
                                                //cancel
                                                setResult(RESULT_EXIT_APP);
                                                finish();
                                                break;
                                        }
                                    }
                                }).setCancelable(false);
                        // Returning here skips the error-message toast when the problem was the
                        // network.
                        return;
                    }
                    if (StringUtils.isNotEmpty(errorMessage))
                        UIUtils.makeLongToast(ProjApp.getContext(), errorMessage).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Accounts.getInstance().getAuthToken(this, callback);
    }

    /**
     * EventBus calls the method that matches each event's type on the main thread.
     */
    private Object mEventHandler = new Object() {
        public void onEventMainThread(Accounts.ActiveAccountChangeEvent event) {
            // Runs only if an account is active after the change. CLEAR_TOP returns to a running
            // NewENoticeActivity in this task and closes the activities above it. The extras ask
            // it to sync and to open its drawer.
            if (Accounts.getInstance().getCurrentAccount() != null) {
                //restart main activity
                startActivity(new Intent(BaseToolbarActivity.this, NewENoticeActivity.class)
                        .putExtra("request_sync", true)
                        .putExtra("open_drawer", true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }

        public void onEventMainThread(Service.AuthenticationFailEvent event) {
            // Only screens that require an account ask for a token again, and only when an account
            // is active.
            if (isAccountRequired && Accounts.getInstance().getCurrentAccount() != null) {
                Accounts.getInstance().getAuthToken(BaseToolbarActivity.this);
            }
        }

        public void onEventMainThread(final TextSizeChangeEvent event) {
            final View decorView = getWindow().getDecorView();
            UIUtils.applyTextSizeFactorRecursively(decorView);
        }

        public void onEventMainThread(ProjApp.RequestExitApp event) {
            setResult(BaseToolbarActivity.RESULT_EXIT_APP);
            finish();
        }
    };

    /**
     * Empty hook that nothing in this class calls.
     */
    protected void onAccountChange() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws when the receiver is not registered, which happens whenever
        // update broadcasts were not enabled. The exception is swallowed.
        try {
            unregisterReceiver(mUpdateReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Reuses the launching intent, so the restarted activity keeps the same extras, including
     * ARG_ACCOUNT_REQUIRED.
     */
    protected void restart() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null or empty title is passed on without a span. Any other title gets the font span
        // across its whole length.
        if (!StringUtils.isEmpty(title)) {
            final SpannableString s = new SpannableString(title);
            s.setSpan(new TypefaceSpanEx(TTFFont.createFromAsset("fonts/IranSansLight.ttf")),
                    0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            title = s;
        }
        super.setTitle(title);
    }

    public void setSubtitle(int titleId) {
        setSubtitle(getString(titleId));
    }

    /**
     * Does nothing when there is no toolbar. A null or empty subtitle leaves the current subtitle
     * unchanged.
     */
    public void setSubtitle(CharSequence subtitle) {
        if (getToolbar() == null)
            return;
        if (!StringUtils.isEmpty(subtitle)) {
            final SpannableString s = new SpannableString(subtitle);
            s.setSpan(new TypefaceSpanEx(TTFFont.createFromAsset("fonts/IranSansLight.ttf")),
                    0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            getToolbar().setSubtitle(s);
        }
    }

    /**
     * The child at index 1 counts as the content. When there are two or more children it is
     * removed first, so repeated calls replace the content instead of stacking it. After
     * inflating, the text size factor is applied over the whole decor view.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (mMainLayout.getChildCount() >= 2)
            mMainLayout.removeViewAt(1);
        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(layoutResID, mMainLayout, true);
        final View decorView = getWindow().getDecorView();
        UIUtils.applyTextSizeFactorRecursively(decorView);
    }

    @Override
    public void setContentView(View view) {
        if (mMainLayout.getChildCount() >= 2)
            mMainLayout.removeViewAt(1);
        mMainLayout.addView(view);
        final View decorView = getWindow().getDecorView();
        UIUtils.applyTextSizeFactorRecursively(decorView);
    }

    /**
     * Overload that takes LinearLayout params. BrowseENoticeActivity uses it for a match_parent
     * frame.
     */
    public void setContentView(View view, LinearLayout.LayoutParams lp) {
        if (mMainLayout.getChildCount() >= 2)
            mMainLayout.removeViewAt(1);
        mMainLayout.addView(view, lp);
        final View decorView = getWindow().getDecorView();
        UIUtils.applyTextSizeFactorRecursively(decorView);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    protected LinearLayout getMainLayout() {
        return mMainLayout;
    }

    protected Handler getHandler() {
        return mBaseHandler;
    }

    /**
     * Disabling unregisters the receiver at once. Enabling takes effect only at the next onResume.
     */
    public void enableReceivingUpdateBroadCast(boolean enable) {
        this.mReceivingUpdateBroadCast = enable;
        if (!enable)
            unregisterReceiver(mUpdateReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: collapse an expanded action view, then pop the fragment
        // back stack, then the double-press exit check, then the default behavior.
        if (getSupportActionBar() != null && getSupportActionBar().collapseActionView()) {

        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if(!mDoubleBackToExitPressedOnce && isTaskRoot()){
            mDoubleBackToExitPressedOnce = true;
            mExitToast = UIUtils.makeToast(this, getString(R.string.message_application_exist), Toast.LENGTH_SHORT);
            mExitToast.show();

            // After 2000 ms the flag is cleared, so a later press starts the exit check again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDoubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }else{
            if(mExitToast != null) {
                mExitToast.cancel();
            }
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                result = onHomePressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * By default the toolbar's home button finishes the activity. Returning true marks the menu
     * item as handled.
     */
    protected boolean onHomePressed() {
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the exit code back to this activity's own caller, so each activity in the chain
        // finishes in turn.
        if(resultCode == RESULT_EXIT_APP){
            setResult(RESULT_EXIT_APP);
            finish();
        }
    }
}
