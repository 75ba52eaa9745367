/*
 * Shows one account's settings page with the account row, a save-password checkbox and a remove
 * button. newInstance stores the account in the arguments, and onCreateView reads it back before
 * building the views. The host context must implement AccountSettingListener, which onAttach
 * enforces. Turning password saving off is written straight to Accounts, while turning it on is
 * handed to the host through onRequestSavePassword. Removal asks for confirmation first and calls
 * Accounts only on the positive button.
 */
package com.fendenia.eblagh.app.setting;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.account.Accounts;
import com.fendenia.eblagh.account.UserInfo;
import com.fendenia.eblagh.app.DialogUtils;
import com.fendenia.eblagh.app.view.SettingAccountItemView;
import com.fendenia.eblagh.widget.CheckedTextViewEx;

public class AccountFragment extends Fragment {
    public static final String TAG = "AccountFragment";

    private View rootView;
    private Account account;
    private CheckedTextViewEx passwordCheckBox;
    private AccountSettingListener listener;

    /**
     * Arguments are used instead of a constructor field so the account is still there when the
     * framework re-creates the fragment; onCreateView reads it under the same "account" key.
     */
    public static AccountFragment newInstance(Account account) {
        AccountFragment fragment = new AccountFragment();
        Bundle args = new Bundle();
        args.putParcelable("account", account);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here, at attach time, rather than
            // later on the first click.
            listener = (AccountSettingListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnSettingListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        account = getArguments().getParcelable("account");
        rootView = inflater.inflate(R.layout.fragment_account_setting, container, false);
        SettingAccountItemView accountView = rootView.findViewById(R.id.account);
        accountView.setAccount(account);
        rootView.findViewById(R.id.btn_remove_account).setOnClickListener(clickListener);
        passwordCheckBox = rootView.findViewById(R.id.btn_save_password);
        // The checkbox starts from the stored save-password setting for this account, and from
        // then on only the click handler below changes its state.
        passwordCheckBox.setChecked(Accounts.getInstance().isSavePasswordEnabled(account));
        passwordCheckBox.enableAutoCheck(false);
        passwordCheckBox.setOnClickListener(clickListener);
        return rootView;
    }

    public Account getAccount() {
        return account;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_save_password:
                    // Checked means saving is on. Turning it off takes effect at once and unchecks
                    // the box. Turning it on leaves the box alone and lets the host run the
                    // confirm-password flow.
                    if (passwordCheckBox.isChecked()) {
                        Accounts.getInstance().enableSavePassword(account, false);
                        passwordCheckBox.setChecked(false);
                    } else
                        listener.onRequestSavePassword(account);
                    break;
                case R.id.btn_remove_account:
                    try {
                        UserInfo userInfo = Accounts.getInstance().getAccountInfo(account);
                        // The account's display name is put into the confirmation text through the
                        // string resource's format placeholder.
                        String message = String.format(getString(R.string.message_confirm_remvoe_account), userInfo.getName());
                        DialogUtils.createConfirmCancelDialog(getActivity(), message, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Only the positive button removes the account; any other action
                                // just closes the dialog.
                                if (which == DialogAction.POSITIVE)
                                    Accounts.getInstance().removeAccount(account);
                            }
                        });
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    };

}
