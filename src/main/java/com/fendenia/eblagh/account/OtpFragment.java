/*
 * Shows the one-time password page. It collects the code the user received, sends it with the user
 * name, legal id, password and session id, and hands the result to the host activity. newInstance
 * packs the credentials into the arguments, onCreateView unpacks them and builds the view, and
 * both buttons share one click listener. A successful OtpLoginTask ends in
 * AuthCallback.onAuthenticateOtp; failures, and the task that requests a new code, only show
 * toasts.
 */
package com.fendenia.eblagh.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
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

import org.apache.commons.lang3.StringUtils;

public class OtpFragment extends Fragment {

    public static final String TAG = "OtpFragment";

    /**
     * The host activity, cast in onAttach; the success path of submit calls it.
     */
    private AuthCallback authListener;

    private AccountManager accountManager;

    private EditText passwordInput;
    private View rootView;
    private String userName;
    private String legalId;
    private String password;
    private String sessionId;
    private Account account;

    public OtpFragment() {
    }

    /**
     * The legal id is put only when non-null, so onCreateView's getString with a null default
     * reads it back as null. No account is put into these arguments.
     */
    public static OtpFragment newInstance(String userName, String legalId, String password, String sessionId) {
        OtpFragment fragment = new OtpFragment();
        Bundle arguments = new Bundle();
        arguments.putString("user_name", userName);
        if (legalId != null)
            arguments.putString("legalId", legalId);
        arguments.putString("password", password);
        arguments.putString("session_id", sessionId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountManager = AccountManager.get(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        try {
            // Instances from newInstance carry no account argument, so account is null and
            // AccountManager.getUserData throws IllegalArgumentException for a null account. The
            // catch then takes the user name and legal id from the arguments.
            account = arguments.getParcelable("account");

            userName = accountManager.getUserData(account, "user_name");
            legalId = accountManager.getUserData(account, "password");
        } catch (Exception e) {
            userName = arguments.getString("user_name");
            legalId = arguments.getString("legalId", null);
        }

        // Password and session id always come from the arguments, whichever branch ran above.
        password = arguments.getString("password");
        sessionId = arguments.getString("session_id");

        rootView = inflater.inflate(R.layout.otp_password, container, false);

        passwordInput = rootView.findViewById(R.id.edt_password);
        rootView.findViewById(R.id.btn_submit).setOnClickListener(clickListener);
        rootView.findViewById(R.id.txt_request_otp_password).setOnClickListener(clickListener);

        // With an account, the profile block replaces the waiting hint. Without one, as with
        // instances from newInstance, the hint is shown and the profile is hidden.
        if (account != null) {
            rootView.findViewById(R.id.txt_wait_for_otp_password).setVisibility(View.GONE);
            rootView.findViewById(R.id.profile_layout).setVisibility(View.VISIBLE);

            UserInfo userInfo = Accounts.getInstance().getAccountInfo(account);

            ((ImageView) rootView.findViewById(R.id.img_profile)).setImageBitmap(userInfo.getProfilePicture(getContext()));
            ((TextView) rootView.findViewById(R.id.txt_user_name)).setText(userInfo.getProfileName());
        } else {
            rootView.findViewById(R.id.txt_wait_for_otp_password).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.profile_layout).setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement AuthCallback; any other host fails at attach time with a
            // ClassCastException.
            authListener = (AuthCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnAuthenticateListener");
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_submit:
                    submit();
                    break;
                case R.id.txt_request_otp_password:
                    // Asks for a new code using the same credentials and session id. A non-empty
                    // result, like any non-empty failure message, is shown as a long toast.
                    final Accounts.RequestOtpPasswordTask requestOtpPasswordTask
                            = new Accounts.RequestOtpPasswordTask(userName, legalId, password, sessionId);
                    requestOtpPasswordTask.executeWithProgress(getContext(), R.string.message_waiting, new FutureCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            showMessage((String) result);
                        }

                        public void showMessage(String message) {
                            if (StringUtils.isNotEmpty(message))
                                UIUtils.makeLongToast(OtpFragment.this.getContext(), message).show();
                        }

                        @Override
                        public void onFailure(Throwable throwable, String message) {
                            if (StringUtils.isNotEmpty(message))
                                UIUtils.makeLongToast(OtpFragment.this.getContext(), message).show();
                        }
                    });
                    break;
            }
        }
    };

    public void submit() {
        // The typed code goes through reshapeToEnglish before sending, the same step the sign-in
        // and sign-up pages apply to their inputs.
        final String otpPassword = TextUtils.reshapeToEnglish(passwordInput.getText().toString());

        Accounts.OtpLoginTask task = new Accounts.OtpLoginTask(userName, legalId, password, otpPassword, sessionId);
        task.executeWithProgress(getContext(), R.string.message_wait_sending_data, new FutureCallback() {
            @Override
            public void onSuccess(Object result) {
                finishAuthentication((Pair<UserInfo, String>) result);
            }

            public void finishAuthentication(Pair<UserInfo, String> result) {
                // The task result is a Pair whose second value is the portal and whose first is
                // the user info. They are passed in the order onAuthenticateOtp expects, and the
                // portal ends up inside the stored auth token.
                authListener.onAuthenticateOtp(userName, legalId, password, otpPassword, sessionId, result.second, result.first);
            }

            @Override
            public void onFailure(Throwable throwable, String message) {
                // Failures with an empty message stay silent.
                if (StringUtils.isNotEmpty(message))
                    UIUtils.makeLongToast(OtpFragment.this.getContext(), message).show();
            }
        });
    }

}
