/*
 * A row view shows one account's full name and profile picture, looked up through the Accounts
 * singleton, and keeps the account itself as the view's tag.
 */
package com.fendenia.eblagh.app.view;

import android.accounts.Account;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.account.Accounts;
import com.fendenia.eblagh.account.UserInfo;

public class SettingAccountItemView extends FrameLayout {
	private TextView userNameText;
	private ImageView profileImage;

	public SettingAccountItemView(Context context) {
		this(context, null);
	}

	public SettingAccountItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SettingAccountItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflate(context, R.layout.setting_account_item, this);
		userNameText = findViewById(R.id.txt_user_name);
		profileImage = findViewById(R.id.img_profile);
	}

	/**
	 * The tag set last holds the Account, so code that has only this view can read it back with
	 * getTag.
	 */
	public void setAccount(Account account) {
		final UserInfo userInfo = Accounts.getInstance().getAccountInfo(account);
		userNameText.setText(userInfo.getFullName());
		profileImage.setImageBitmap(userInfo.getProfilePicture(getContext()));
		setTag(account);
	}
}
