/*
 * Shows one AccountView for each known account plus an add-account entry, and passes taps on to
 * the hosting activity, which must implement AuthCallback. onAttach gets the callback from the
 * context before any view exists. onCreateView builds the list once from the Accounts snapshot, so
 * accounts added later appear only when the view is created again. A tap on the add entry requests
 * SIGN_UP, and a tap on an account view selects that view's account.
 */
package com.fendenia.eblagh.account;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.account.view.AccountView;

public class AccountsFragment extends Fragment {
    public final static String TAG = "AccountsFragment";
    private LinearLayout accountsLayout;
    private View rootView;
    private AuthCallback listener;
    /**
     * One listener serves every view: the add entry is matched by its id, and any other tapped
     * view is handled only if it is an AccountView.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txt_add_new_account:
                    listener.onRequest(AccountGeneral.AuthenticationRequest.SIGN_UP);
                    break;

                default:
                    if (v instanceof AccountView) {
                        listener.onSelectAccount(((AccountView) v).getAccount());
                    }
                    break;
            }
        }
    };

    public AccountsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     */
    public static AccountsFragment newInstance() {
        AccountsFragment fragment = new AccountsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getArguments();

        rootView = inflater.inflate(R.layout.accounts, container, false);
        accountsLayout = rootView.findViewById(R.id.accounts_layout);
        // Reads the shared cached list and does not change it, since that list has a fixed size.
        for (Account account : Accounts.getInstance().getAccounts()) {
            AccountView accountView = new AccountView(container.getContext());
            accountView.setAccount(account);
            accountView.setOnClickListener(clickListener);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Centers each account view in the vertical LinearLayout.
            lp.gravity = Gravity.CENTER_HORIZONTAL;

            accountsLayout.addView(accountView, lp);
        }

        rootView.findViewById(R.id.txt_add_new_account).setOnClickListener(clickListener);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement AuthCallback fails at attach time instead of at its first
        // tap.
        try {
            listener = (AuthCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }
}
