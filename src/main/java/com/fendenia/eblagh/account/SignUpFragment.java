/*
 * First-time login page. The user picks real or legal person, enters a nationality code, a
 * password and, for a legal person, a legal id, and a LoginTask checks them. On success the
 * session id goes to the host through AuthCallback.onSignUp, which opens the OTP page; the device
 * account itself is created only after the OTP step. The person-type toggle, submit and the two
 * web links share one click listener.
 */
package com.fendenia.eblagh.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.app.UICommons;
import com.fendenia.eblagh.concurrent.FutureCallback;
import com.fendenia.eblagh.util.TextValidator;
import com.fendenia.eblagh.util.UIUtils;
import com.fendenia.util.TextUtils;

public class SignUpFragment extends Fragment {

    public static final String TAG = "SignUpFragment";

    private View rootView;
    private EditText nationalityCodeInput;
    private EditText passwordInput;
    private EditText legalIdInput;
    private CheckedTextView realPersonButton;
    private CheckedTextView legalPersonButton;
    private ViewGroup legalIdLayout;

    private AuthCallback authListener;

    private Accounts.LoginTask loginTask;

    public SignUpFragment() {
    }

    /**
     * The arguments bundle is empty; the page needs no input.
     */
    public static SignUpFragment newInstance() {
        SignUpFragment fragment = new SignUpFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sign_up, container, false);
        realPersonButton = rootView.findViewById(R.id.btn_real_person);
        realPersonButton.setOnClickListener(clickListener);
        legalPersonButton = rootView.findViewById(R.id.btn_legal_person);
        legalPersonButton.setOnClickListener(clickListener);
        nationalityCodeInput = rootView.findViewById(R.id.edt_nationality_code);
        passwordInput = rootView.findViewById(R.id.edt_password);
        legalIdInput = rootView.findViewById(R.id.edt_legal_id);
        // The legal id block is toggled by the person-type buttons; its starting visibility comes
        // from the layout.
        legalIdLayout = rootView.findViewById(R.id.input_layout_leagal_id);
        rootView.findViewById(R.id.btn_submit).setOnClickListener(clickListener);
        rootView.findViewById(R.id.txt_forget_password).setOnClickListener(clickListener);
        rootView.findViewById(R.id.txt_not_registered_yet).setOnClickListener(clickListener);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the latest login task when the view goes away. Each submit replaces loginTask,
        // so only the most recent task is reached here.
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
                // The two buttons act as a radio pair. After either click exactly one is checked,
                // and the legal id field is visible only for a legal person.
                case R.id.btn_real_person:
                    realPersonButton.setChecked(true);
                    legalPersonButton.setChecked(false);
                    legalIdLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_legal_person:
                    realPersonButton.setChecked(false);
                    legalPersonButton.setChecked(true);
                    legalIdLayout.setVisibility(View.VISIBLE);
                    break;
                case R.id.btn_submit:
                    submit();
                    break;
                case R.id.txt_forget_password:
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://eblagh.adliran.ir/Login/Authenticate?layoutName=OfficesLoginLayout#/changePassword")));
                    break;
                case R.id.txt_not_registered_yet:
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://sana.adliran.ir/Signup")));
                    break;
            }
        }
    };

    public void submit() {
        // The nationality code is always validated. The legal id is checked as a number only when
        // legal person is checked. If any check fails, no task starts.
        if (UICommons.checkInput(nationalityCodeInput, TextValidator.NATIONALITY_CODE)) {
            if (!legalPersonButton.isChecked() || UICommons.checkNumeralInput(legalIdInput)) {
                final String nationalityCode = TextUtils.reshapeToEnglish(nationalityCodeInput.getText().toString());
                final String password = TextUtils.reshapeToEnglish(passwordInput.getText().toString());
                // For a real person the legal id is null, so the OTP page and the stored account
                // get no legal id even if the hidden field still holds text.
                final String legalId = legalPersonButton.isChecked() ? TextUtils.reshapeToEnglish(legalIdInput.getText().toString()) : null;
                loginTask = new Accounts.LoginTask(nationalityCode, legalId, password);
                loginTask.executeWithProgress(getContext(), R.string.message_wait_sending_data, new FutureCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        handleResult((String) result);
                    }
                    public void handleResult(String sessionId) {
                        // The nationality code is passed on as the user name, so it becomes the
                        // user_name stored on the new account.
                        authListener.onSignUp(nationalityCode, legalId, password, sessionId);
                    }
                    @Override
                    public void onFailure(Throwable throwable, String message) {
                        // Any exception from showing the toast is swallowed.
                        try {
                            UIUtils.makeLongToast(SignUpFragment.this.getContext(), message).show();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
    }

}
