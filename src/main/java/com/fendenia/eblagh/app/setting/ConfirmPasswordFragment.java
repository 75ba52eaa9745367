/*
 * Asks the user for an account's password and checks it with a login before reporting it.
 * onCreateView reads the account from the arguments and shows its profile picture and name. submit
 * takes the user name and legalId from the AccountManager user data and runs Accounts.LoginTask
 * with a progress message. Only on success does the typed password go to the host's
 * onPasswordConfirm. On failure, a non-empty error message is shown as a long toast. onAttach
 * requires the host to implement AccountSettingListener.
 */
package com.fendenia.eblagh.app.setting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.account.Accounts;
import com.fendenia.eblagh.account.UserInfo;
import com.fendenia.eblagh.concurrent.FutureCallback;
import com.fendenia.eblagh.util.UIUtils;

import org.apache.commons.lang3.StringUtils;

public class ConfirmPasswordFragment extends Fragment {
    public static final String TAG = "ConfirmPasswordFragment";

    private View rootView;
    private EditText passwordField;
    private Account account;
    private AccountSettingListener listener;

    public static ConfirmPasswordFragment newInstance(Account account) {
        ConfirmPasswordFragment fragment = new ConfirmPasswordFragment();
        Bundle args = new Bundle();
        args.putParcelable("account", account);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The account must have been put in the arguments by newInstance; the profile lookup below
        // depends on it.
        account = getArguments().getParcelable("account");
        rootView = inflater.inflate(R.layout.fragment_confirm_password, container, false);
        passwordField = rootView.findViewById(R.id.edt_password);
        rootView.findViewById(R.id.btn_submit).setOnClickListener(clickListener);

        UserInfo userInfo = Accounts.getInstance().getAccountInfo(account);
        ((ImageView)rootView.findViewById(R.id.img_profile)).setImageBitmap(userInfo.getProfilePicture(getContext()));
        ((TextView)rootView.findViewById(R.id.txt_user_name)).setText(userInfo.getProfileName());
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (AccountSettingListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnAuthenticateListener");
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_submit:
                    submit();
                    break;
            }
        }
    };

    public Account getAccount() {
        return account;
    }

    public void submit() {
        final AccountManager accountManager = AccountManager.get(getContext());
        // These user-data keys must match the ones under which the account's login fields were
        // stored, because the login task is built from them.
        String userName = accountManager.getUserData(account, "user_name");
        String legalId = accountManager.getUserData(account, "legalId");
        // The text is read once into a final local, so the callback reports the exact password
        // that was checked, even if the field is edited while the task runs.
        final String password = passwordField.getText().toString();
        (new Accounts.LoginTask(userName, legalId, password)).executeWithProgress(getContext(), R.string.message_wait_sending_data,
                new FutureCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        onLoginResultReceived(result);
                    }
                    // The login result string is not used; confirming means only that the login
                    // succeeded with the entered password.
                    public void onLoginResultReceived(String result) {
                        listener.onPasswordConfirm ( account, password);
                    }
                    @Override
                    public void onFailure(Throwable t, String errorMessage) {
                        // StringUtils.isNotEmpty is false for both null and empty strings, so a
                        // failure without a message shows nothing.
                        if (StringUtils.isNotEmpty(errorMessage))
                            UIUtils.makeLongToast(getContext(), errorMessage).show();
                    }
                });
    }
}
