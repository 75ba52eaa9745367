/*
 * Builds the main settings page with the app version, the text-size choice, a clear-data button
 * and one row per account. onCreateView fills the labelled values through setLabeledValue and
 * builds the account rows with updateAccounts, which SettingActivity calls again when accounts are
 * removed. A click on an account row goes to the host's onRequestAccountSetting. The text size is
 * picked in a dialog, saved in Configuration and announced as a TextSizeChangeEvent on EventBus.
 * Clear data, after confirmation, removes every account and deletes the public download folder.
 */
package com.fendenia.eblagh.app.setting;

import android.accounts.Account;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.account.Accounts;
import com.fendenia.eblagh.app.Configuration;
import com.fendenia.eblagh.app.DialogUtils;
import com.fendenia.eblagh.app.Folders;
import com.fendenia.eblagh.app.UICommons;
import com.fendenia.eblagh.app.view.SettingAccountItemView;
import com.fendenia.eblagh.util.UIUtils;
import com.fendenia.util.TextUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.apache.commons.io.FileUtils;

public class SettingFragment extends Fragment {
    public static final String TAG = "SettingFragment";

    private View rootView;
    private TextView textSizeView;
    private ViewGroup accountsContainer;
    private AccountSettingListener listener;

    /**
     * The fragment takes no parameters, so an empty bundle is set as its arguments.
     */
    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (AccountSettingListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnSettingListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        TextView versionView = rootView.findViewById(R.id.txt_app_version);
        String appVersion = getString(R.string.version);
        try {
            // The label becomes the version string plus a space and versionName; if the package
            // lookup fails, only the bare label remains.
            appVersion += " " + getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        setLabeledValue(versionView, getString(R.string.app_version), appVersion);
        rootView.findViewById(R.id.btn_clear_data).setOnClickListener(clickListener);
        rootView.findViewById(R.id.btn_receive_messages).setOnClickListener(clickListener);
        rootView.findViewById(R.id.btn_check_update).setOnClickListener(clickListener);
        textSizeView = rootView.findViewById(R.id.txt_text_size);
        setLabeledValue(textSizeView, getString(R.string.text_size), Configuration.getInstance().getTextSize().toString());
        textSizeView.setOnClickListener(clickListener);
        accountsContainer = rootView.findViewById(R.id.setting_account);
        updateAccounts();
        return rootView;
    }

    /**
     * accountsContainer is assigned in onCreateView, so this must not be called before the view
     * exists. Removing every child after index 0 keeps the first child and drops rows built by an
     * earlier call, so repeated refreshes do not duplicate accounts.
     */
    public synchronized void updateAccounts() {
        accountsContainer.removeViews(1, accountsContainer.getChildCount() - 1);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        List<Account> accounts = Accounts.getInstance().getAccounts();
        // With no accounts the whole section is hidden. Otherwise each account adds a separator
        // and then a row, so two accounts leave 1 + 4 children.
        if (accounts.size() > 0) {
            accountsContainer.setVisibility(View.VISIBLE);
            for (Account account : accounts) {
                inflater.inflate(R.layout.setting_horizontal_separator, accountsContainer, true);
                SettingAccountItemView accountView = new SettingAccountItemView(getActivity());
                accountView.setAccount(account);
                // The shared click listener reads the Account back from the row's tag, so the row
                // view must carry the account there.
                accountView.setOnClickListener(accountClickListener);
                accountsContainer.addView(accountView);
            }
        } else
            accountsContainer.setVisibility(View.GONE);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_clear_data:
                    // All data is cleared only when the positive button is chosen.
                    DialogUtils.createConfirmCancelDialog(getActivity(), R.string.message_confirm_clear_data,
                            new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            switch (which) {
                                case POSITIVE:
                                    clearAllData();
                                    break;
                            }
                        }
                    });
                    break;
                case R.id.txt_text_size:
                    createTextSizeDialog(getActivity());
                    break;
                case R.id.btn_check_update:
                    UICommons.showUnderConstruction();
                    break;
            }
        }
    };

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The account is passed on without any check, so an untagged row gives the host a null
            // account.
            Account account = (Account)v.getTag();
            listener.onRequestAccountSetting(account);
        }
    };

    private void setLabeledValue(TextView view, String label, String value) {
        // labelEndIndex is taken after the label is reshaped, so the spans start at the newline
        // even if reshaping changes the length. For example, a 9-character label puts both spans
        // on indices 9 to the end, covering the newline and the value.
        SpannableStringBuilder builder = new SpannableStringBuilder(TextUtils.reshapeToPersianDigit( label));
        int labelEndIndex = builder.length();
        builder.append("\n" + TextUtils.reshapeToPersianDigit(value));
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.secondary_text_color_light)),
                labelEndIndex, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The value part is drawn in the secondary text colour at 0.8 of the label's size, while
        // the label keeps the view's own style.
        builder.setSpan(new RelativeSizeSpan(0.8f), labelEndIndex, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(builder);
    }

    private void clearAllData() {
        // deleteQuietly does not throw on a missing folder or a failed delete, so clearing
        // continues whatever state the downloads are in.
        Accounts.getInstance().removeAllAccounts();
        FileUtils.deleteQuietly(Folders.getPublicDownloadFolder(getContext()));
    }

    /**
     * The rows follow the order of TextSize.values(), so a list position equals the enum ordinal,
     * which the dialog relies on in both directions.
     */
    private static class TextSizeAdapter extends ArrayAdapter<UIUtils.TextSize> {
        public TextSizeAdapter(Context context) {
            super(context, R.layout.text_size_choice_item_layout, R.id.txt_choice, UIUtils.TextSize.values());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Each row is scaled by its own size factor, so the list previews what each choice
            // looks like.
            UIUtils.applyTextSizeFactorRecursively(view, getItem(position).getFactor());
            return view;
        }
    }

    public void createTextSizeDialog(Context context) {
        final ListView listView = new ListView(context);
        listView.setAdapter(new TextSizeAdapter(context));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The current size is pre-checked through its ordinal, which matches its row position
        // because the adapter is built from the same values() array.
        listView.setItemChecked(Configuration.getInstance().getTextSize().ordinal(), true);
        new MaterialDialog.Builder(context).customView(listView, false).
                contentGravity(DialogUtils.isRTLLocale(context) ? GravityEnum.START : GravityEnum.END).
                typeface(UIUtils.getDefaultTypeface(), UIUtils.getDefaultBoldTypeface()).
                positiveText(R.string.ok).
                onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        int position = listView.getCheckedItemPosition();
                        // The checked position maps straight back to the enum through
                        // values()[position], the inverse of the ordinal used to pre-check it.
                        Configuration.getInstance().setTextSize(UIUtils.TextSize.values()[position]);
                        setLabeledValue(textSizeView, getString(R.string.text_size),
                                Configuration.getInstance().getTextSize().toString());
                        // The event is posted after the new size is saved, so subscribers that
                        // read Configuration see the new value.
                        EventBus.getDefault().post(new TextSizeChangeEvent());
                    }
                }).negativeText(R.string.cancel).cancelable(true).show();
    }
}
