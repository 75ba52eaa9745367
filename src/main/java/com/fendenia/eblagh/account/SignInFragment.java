/*
 * Password page for an account that already exists on the device. It shows the account's profile,
 * reads the user name and legal id from the account's user data, and runs a LoginTask with the
 * typed password. A returned session id goes to the host through AuthCallback.onSignIn, which
 * moves on to the OTP page. Only one login runs at a time, and it is cancelled when the view is
 * destroyed. Two links let the user pick a different account or open the password-change web page.
 */
package com.fendenia.eblagh.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.concurrent.FutureCallback;
import com.fendenia.eblagh.util.UIUtils;
import com.fendenia.util.TextUtils;

public class SignInFragment extends Fragment {

    public static final String TAG = "SignInFragment";

    private View rootView;
    private EditText passwordInput;
    private Account account;

    private AuthCallback authListener;

    /**
     * Most recent login task; null until the first submit.
     */
    private Accounts.LoginTask loginTask;

    public SignInFragment() {
    }

    /**
     * The account is the only argument and is read back in onCreateView.
     */
    public static SignInFragment newInstance(Account account) {
        SignInFragment fragment = new SignInFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("account", account);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        account = getArguments().getParcelable("account");
        rootView = inflater.inflate(R.layout.sign_in, container, false);
        passwordInput = rootView.findViewById(R.id.edt_password);
        rootView.findViewById(R.id.btn_submit).setOnClickListener(clickListener);
        rootView.findViewById(R.id.txt_sign_in_with_different_account).setOnClickListener(clickListener);
        rootView.findViewById(R.id.txt_forget_password).setOnClickListener(clickListener);
        UserInfo userInfo = Accounts.getInstance().getAccountInfo(account);
        ((ImageView) rootView.findViewById(R.id.img_profile)).setImageBitmap(userInfo.getProfilePicture(getContext()));
        ((TextView) rootView.findViewById(R.id.txt_user_name)).setText(userInfo.getProfileName());
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling here stops a login that is still running once the page's view is gone, for
        // example when the page is popped off the back stack.
        cancelLogin();
    }

    private void cancelLogin() {
        if (loginTask != null) {
            loginTask.cancel(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            authListener = (AuthCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnAuthenticateListener");
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txt_sign_in_with_different_account:
                    // Asks the host to show the account list instead.
                    authListener.onRequest(AccountGeneral.AuthenticationRequest.SELECT_ACCOUNT);
                    break;
                case R.id.btn_submit:
                    submit();
                    break;
                case R.id.txt_forget_password:
                    // Opens the password-change page in whatever app handles a web link.
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://eblagh.adliran.ir/Login/Authenticate?layoutName=OfficesLoginLayout#/changePassword")));
                    break;
            }
        }
    };

    public void submit() {
        // A tap while a login is pending or running does nothing. A new task starts only when none
        // exists yet or the last one has finished.
        if (loginTask == null || loginTask.getStatus() == AsyncTask.Status.FINISHED) {
            AccountManager accountManager = AccountManager.get(getContext());
            final String userName = accountManager.getUserData(account, "user_name");
            // Null when the account was stored without a legal id.
            final String legalId = accountManager.getUserData(account, "legalId");
            final String password = TextUtils.reshapeToEnglish(passwordInput.getText().toString());
            loginTask = new Accounts.LoginTask(userName, legalId, password);
            loginTask.executeWithProgress(getContext(), R.string.message_wait_sending_data, new FutureCallback() {
                @Override
                public void onSuccess(Object result) {
                    handleResult((String) result);
                }
                public void handleResult(String sessionId) {
                    authListener.onSignIn(userName, legalId, password, sessionId);
                }
                @Override
                public void onFailure(Throwable throwable, String message) {
                    // Any exception from building or showing the toast is swallowed, so a failure
                    // that arrives after the page is gone shows nothing.
                    try {
                        UIUtils.makeLongToast(SignInFragment.this.getContext(), message).show();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

}
