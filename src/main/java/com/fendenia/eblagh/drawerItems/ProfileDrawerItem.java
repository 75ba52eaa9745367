/*
 * Extends the material-drawer library's profile row with three additions: an account name that
 * also sets the item identifier, a settings button, and hiding of an empty e-mail line. The button
 * gets its tag and click listener each time the row is bound. Callers set the account name and the
 * listener through the chained with* methods before the item is bound.
 */
package com.fendenia.eblagh.drawerItems;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.util.UIUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ProfileDrawerItem extends com.mikepenz.materialdrawer.model.ProfileDrawerItem {

    private ImageView settingButton;

    private String accountName;

    private View.OnClickListener settingClickListener;

    public ProfileDrawerItem withAccountName(String accountName) {
        this.accountName = accountName;
        // The identifier is the absolute value of the name's hash, so equal names give equal
        // identifiers; a null name throws here.
        withIdentifier(Math.abs(accountName.hashCode()));
        return this;
    }

    public String getAccountName() {
        return accountName;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.material_drawer_item_profile;
    }

    public ProfileDrawerItem withOnSettingClickListener(View.OnClickListener settingClickListener) {
        this.settingClickListener = settingClickListener;
        return this;
    }

    @Override
    public void bindView(com.mikepenz.materialdrawer.model.ProfileDrawerItem.ViewHolder
                                viewHolder, List payloads) {
        super.bindView(viewHolder, payloads);

        settingButton = viewHolder.itemView.findViewById(R.id.btn_account_setting);
        // The tag holds this item, so the shared listener can read back which profile's button was
        // clicked from the view it receives.
        settingButton.setTag(this);
        settingButton.setOnClickListener(settingClickListener);
        UIUtils.setColorFilter(settingButton, R.color.blue_grey_700);

        // hide the e-mail line when it is blank
        final TextView emailView = viewHolder.itemView.findViewById(R.id.material_drawer_email);
        // Visibility is recomputed on every bind because the library may reuse the row view for
        // another profile.
        emailView.setVisibility(StringUtils.isNotBlank(emailView.getText())? View.VISIBLE : View.GONE);
    }
}
