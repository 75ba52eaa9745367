/*
 * Compound view showing an account's profile name and picture: every constructor chains to the
 * three-argument one, which inflates profile_horizontal_item into this frame and keeps its text
 * and image views, and setAccount fills them from the UserInfo that Accounts returns.
 */
package com.fendenia.eblagh.account.view;

import android.accounts.Account;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.account.Accounts;
import com.fendenia.eblagh.account.UserInfo;

public class AccountView extends FrameLayout {
    private TextView nameView;
    private ImageView pictureView;
    private Account account;

    public AccountView(Context context) {
        this(context, null);
    }

    public AccountView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.profile_horizontal_item, this);

        nameView = findViewById(R.id.txt_user_name);
        pictureView = findViewById(R.id.img_profile);
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
        UserInfo userInfo = Accounts.getInstance().getAccountInfo(account);

        nameView.setText(userInfo.getProfileName());
        // The picture is loaded synchronously, so setAccount blocks its caller until the image is
        // decoded.
        pictureView.setImageBitmap(userInfo.getProfilePicture(getContext()));
    }
}
