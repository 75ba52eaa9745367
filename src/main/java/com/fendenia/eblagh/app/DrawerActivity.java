/*
 * Builds the navigation drawer and account header shared by the activities that extend this one,
 * mapping drawer item identifiers to screens and header profiles to the accounts held by Accounts.
 * setupDrawer runs once in onCreate, after super.onCreate. It fills accountProfiles with one
 * profile per account and then adds the add-account entry last. The EventBus listener keeps that
 * map, the header and the two badges in step with account, notice and favorites events until
 * onDestroy. Subclasses override getDrawerItemId so that onResume highlights their own entry, and
 * both badge methods read their counts from Service.
 */
package com.fendenia.eblagh.app;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.account.Accounts;
import com.fendenia.eblagh.account.AuthenticateActivity;
import com.fendenia.eblagh.account.UserInfo;
import com.fendenia.eblagh.app.setting.SettingActivity;
import com.fendenia.eblagh.drawerItems.ProfileDrawerItem;
import com.fendenia.eblagh.service.ENoticeCache;
import com.fendenia.eblagh.service.Service;
import com.fendenia.util.TextUtils;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileSettingDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activities that extend this one get the drawer only after super.onCreate returns, since
 * getDrawer throws until setupDrawer has run.
 */
public class DrawerActivity extends BaseToolbarActivity {

    /**
     * Intent extra; when true, onCreate opens the drawer as soon as it is built.
     */
    public static final String ARG_OPEN_DRAWER = "open_drawer";

    private AccountHeader accountHeader;
    /**
     * Declared as HashMap but holds a LinkedHashMap, so iteration follows the order accounts were
     * added. It maps each Account to the header profile built for it and must agree with
     * accountHeader's profile list, since the event handlers add and remove from both together.
     */
    private HashMap<Account, IProfile> accountProfiles = new LinkedHashMap<>();
    private Drawer drawer;
    /**
     * Returning true tells the drawer library the click was consumed. Feedback, about and unknown
     * identifiers reach the final return false instead.
     */
    private Drawer.OnDrawerItemClickListener drawerItemClickListener = new Drawer.OnDrawerItemClickListener() {
        @Override
        public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
            // The identifiers are the R.id values given to the PrimaryDrawerItems in setupDrawer;
            // the library's identifier is narrowed to int to switch on them.
            switch ((int) drawerItem.getIdentifier()) {
                case R.id.action_new_enotices: {
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target forward
                    // and finishes the activities above it, so moving between list screens does
                    // not keep stacking them.
                    startActivity(new Intent(DrawerActivity.this, NewENoticeActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    return true;
                }
                case R.id.action_visited_enotices: {
                    startActivity(new Intent(DrawerActivity.this, ENoticeActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    return true;
                }
                case R.id.action_favorite_verdicts: {
                    // The cache_type extra picks which cache CachedENoticeActivity shows;
                    // FAVORITES matches the count shown by updateFavoriteBadge.
                    startActivity(new Intent(DrawerActivity.this, CachedENoticeActivity.class)
                            .putExtra("cache_type", ENoticeCache.CacheType.FAVORITES)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    return true;
                }
                case R.id.action_legal_cases: {
                    startActivity(new Intent(DrawerActivity.this, LegalCasesActivity.class));
                    return true;
                }
                case R.id.action_browse_verdicts: {
                    startActivity(new Intent(DrawerActivity.this, BrowseENoticeActivity.class));
                    return true;
                }
                case R.id.action_feedback: {
                    UICommons.showFeedback(DrawerActivity.this);
                    break;
                }
                case R.id.action_about: {
                    startActivity(new Intent(DrawerActivity.this, HtmlViewActivity.class)
                            .putExtra("title", getString(R.string.about_app))
                            .putExtra("asset_html", "about.html"));
                    break;
                }
                case R.id.action_application_messages: {
                    UICommons.showUnderConstruction();
                    return true;
                }
                case R.id.action_setting: {
                    startActivity(new Intent(DrawerActivity.this, SettingActivity.class));
                    return true;
                }

            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set on the intent before super.onCreate runs, so the flag is already present during the
        // base class's own setup.
        getIntent().putExtra("account_required", true);

        super.onCreate(savedInstanceState);

        // setupDrawer needs getToolbar from the base class, so it has to come after
        // super.onCreate. Passing the saved state lets drawer and header restore their selections.
        setupDrawer(savedInstanceState);
        if (getIntent().getBooleanExtra(ARG_OPEN_DRAWER, false)) {
            drawer.openDrawer();
        }
        // Registered only once the drawer exists, because every handler touches accountHeader or
        // the drawer; it is unregistered in onDestroy.
        EventBus.getDefault().register(eventListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(eventListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The default of 0 selects nothing. Passing false does not fire drawerItemClickListener,
        // which would otherwise start the screen again.
        int id = getDrawerItemId();
        if (id > 0) {
            getDrawer().setSelection(id, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Drawer and header are saved together because setupDrawer restores both from the same
        // bundle; nothing is saved if the drawer was never built.
        if (drawer != null) {
            outState = drawer.saveInstanceState(outState);
            outState = accountHeader.saveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Fails fast instead of returning null; the badge updaters catch the exception when they run
     * before the drawer exists.
     */
    public Drawer getDrawer() {
        if (drawer != null) {
            return drawer;
        } else {
            throw new IllegalStateException("drawer not initialized!");
        }
    }

    /**
     * Order matters: profiles are added before build, the add-account entry goes last so
     * syncProfile can insert new accounts just before it, and the header is built before the
     * drawer that embeds it.
     */
    private void setupDrawer(Bundle savedInstanceState) {
        // Create the AccountHeader
        AccountHeaderBuilder accountHeaderBuilder = new AccountHeaderBuilder()
                .withActivity(this)
                .withCompactStyle(false)
                .withHeaderBackground(R.drawable.drawer_header)
                .withAccountHeader(R.layout.material_drawer_header)
                .withSavedInstance(savedInstanceState)
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean current) {
                        // Only list entries are handled. The add entry opens AuthenticateActivity
                        // but still returns false, leaving the header library to treat the click
                        // as unconsumed.
                        if (profile instanceof IDrawerItem) {
                            if (profile.getIdentifier() == R.id.action_profile_add) {
                                startActivity(new Intent(DrawerActivity.this, AuthenticateActivity.class)
                                        .putExtra("request_new_account", true)
                                        .putExtra("app_oriented", true));
                            } else if (profile.getIdentifier() == R.id.action_profile_manage) {
                                UICommons.showUnderConstruction();
                                return true;
                            } else if (!current) {
                                switchToProfile(profile);
                                return true;
                            }
                        }
                        return false;
                    }
                })
                .withOnAccountHeaderProfileImageListener(new AccountHeader.OnAccountHeaderProfileImageListener() {
                    @Override
                    public boolean onProfileImageClick(View view, IProfile profile, boolean current) {
                        // Same rule as for list clicks: tapping the picture of another profile
                        // switches accounts, and tapping the current one is left to the library.
                        if (!current) {
                            switchToProfile(profile);
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public boolean onProfileImageLongClick(View view, IProfile profile, boolean current) {
                        return false;
                    }
                });

        // Add profiles
        accountProfiles.clear();
        // The map was emptied just before this loop, so afterwards it holds exactly the profiles
        // given to this builder.
        for (Account account : Accounts.getInstance().getAccounts()) {
            final UserInfo accountInfo = Accounts.getInstance().getAccountInfo(account);

            // Uses the app's ProfileDrawerItem because it stores the account name, which
            // switchToProfile and the event handlers read back to find the Account. The family
            // value fills the email slot.
            com.mikepenz.materialdrawer.model.ProfileDrawerItem profile = new ProfileDrawerItem()
                    .withOnSettingClickListener(profileSettingClickListener)
                    .withAccountName(account.name)
                    .withName(accountInfo.getProfileName())
                    .withEmail(accountInfo.getFamily())
                    .withNameShown(true)
                    .withIcon(accountInfo.getProfilePicture(this));
            accountProfiles.put(account, profile);

            accountHeaderBuilder.addProfiles(profile);
        }

        // Add add account button to profiles
        accountHeaderBuilder.addProfiles(
                new ProfileSettingDrawerItem()
                        .withName(getString(R.string.add_new_account))
                        .withIcon(GoogleMaterial.Icon.gmd_add)
                        .withIdentifier(R.id.action_profile_add)
        );

        accountHeader = accountHeaderBuilder.build();
        // Covers the case where there is no current account or it has no profile in the map; any
        // exception is swallowed and the header stays as built.
        try {
            accountHeader.setActiveProfile(accountProfiles.get(Accounts.getInstance().getCurrentAccount()));
        } catch (Exception e) {
        }

        // Create the drawer
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withAccountHeader(accountHeader)
                .withToolbar(getToolbar())
                .withFullscreen(true)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.new_enotices).withIdentifier(R.id.action_new_enotices).withIcon(GoogleMaterial.Icon.gmd_home),
                        new PrimaryDrawerItem().withName(R.string.visited_enotices).withIdentifier(R.id.action_visited_enotices).withIcon(GoogleMaterial.Icon.gmd_home),
                        new PrimaryDrawerItem().withName(R.string.browse_verdicts).withIdentifier(R.id.action_browse_verdicts).withIcon(GoogleMaterial.Icon.gmd_search),
                        new PrimaryDrawerItem().withName(R.string.favorite_verdicts).withIdentifier(R.id.action_favorite_verdicts).withIcon(GoogleMaterial.Icon.gmd_favorite),
                        new PrimaryDrawerItem().withName(R.string.legal_cases).withIdentifier(R.id.action_legal_cases).withIcon(GoogleMaterial.Icon.gmd_list),
                        new PrimaryDrawerItem().withName(R.string.setting).withIdentifier(R.id.action_setting).withIcon(GoogleMaterial.Icon.gmd_settings),
                        new PrimaryDrawerItem().withName(R.string.about).withIdentifier(R.id.action_about).withIcon(GoogleMaterial.Icon.gmd_info)
                )
                .withOnDrawerItemClickListener(drawerItemClickListener)
                .withSavedInstance(savedInstanceState)
                .build();

        // Badges are filled in only when an account is active; otherwise they wait for the first
        // event that triggers an update.
        if (Accounts.getInstance().getCurrentAccount() != null) {
            updateNewENoticeBadge();
            updateFavoriteBadge();
        }
    }

    /**
     * Subclasses return the R.id of their own drawer entry; values of 0 or less leave onResume's
     * selection untouched.
     */
    protected int getDrawerItemId() {
        return 0;
    }

    /**
     * Resolves the Account by the name stored on the profile rather than through accountProfiles,
     * then asks Accounts to switch to it. The profile must be the app's ProfileDrawerItem for the
     * cast to hold.
     */
    private void switchToProfile(IProfile profile) {
        Account account = Accounts.getInstance().getAccountByName(((ProfileDrawerItem) profile).getAccountName());
        Accounts.getInstance().trySwitchAccount(this, account, null);
    }

    /**
     * EventBus finds the onEventMainThread methods by name and delivers to them on the main
     * thread, so they can touch the header and drawer directly.
     */
    private Object eventListener = new Object() {

        @SuppressWarnings("unused")
        public void onEventMainThread(Accounts.AccountsEvent event) {
            // Removing through the iterator lets entries be dropped while looping without a
            // ConcurrentModificationException. Each profile whose account name no longer exists
            // leaves both the header and the map.
            Iterator<Map.Entry<Account, IProfile>> iterator = accountProfiles.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Account, IProfile> entry = iterator.next();
                final ProfileDrawerItem profile = (ProfileDrawerItem) entry.getValue();
                if (!Accounts.getInstance().exists(profile.getAccountName())) {
                    accountHeader.removeProfile(profile);
                    iterator.remove();
                }
            }

            // Each remaining account is then synced: known profiles refresh their name and
            // picture, and new accounts get a profile.
            for (Account account : Accounts.getInstance().getAccounts()) {
                syncProfile(account);
            }
        }

        @SuppressWarnings("unused")
        public void onEventMainThread(Accounts.ActiveAccountChangeEvent event) {
            // Syncing first ensures a newly added current account has a profile before it is made
            // active. Only the new-notice badge is refreshed here.
            Account currentAccount = Accounts.getInstance().getCurrentAccount();
            syncProfile(currentAccount);
            accountHeader.setActiveProfile(accountProfiles.get(currentAccount));
            updateNewENoticeBadge();
        }

        @SuppressWarnings("unused")
        public void onEventMainThread(Service.ENoticeChangeEvent event) {
            updateNewENoticeBadge();
        }

        @SuppressWarnings("unused")
        public void onEventMainThread(Service.ENoticeCacheEvent event) {
            // Only changes to the favorites cache affect a badge; other cache types are ignored.
            if (event.getListType() == ENoticeCache.CacheType.FAVORITES) {
                updateFavoriteBadge();
            }
        }

        @SuppressWarnings("unused")
        public void onEventMainThread(Service.ENoticeCacheListUpdate event) {
            if (event.getCacheType() == ENoticeCache.CacheType.FAVORITES) {
                updateFavoriteBadge();
            }
        }

        // A null account is ignored, which covers the ActiveAccountChangeEvent case with no
        // current account.
        private void syncProfile(Account account) {
            if (account != null) {
                IProfile profile = accountProfiles.get(account);
                final UserInfo userInfo = Accounts.getInstance().getAccountInfo(account);

                if (profile == null) {
                    profile = new ProfileDrawerItem()
                            .withOnSettingClickListener(profileSettingClickListener)
                            .withAccountName(account.name)
                            .withName(userInfo.getProfileName())
                            .withEmail(userInfo.getFamily())
                            .withNameShown(true)
                            .withIcon(userInfo.getProfilePicture(DrawerActivity.this));
                    // Inserts just before the last profile to keep the add-account entry at the
                    // end. Example: with [A, B, add] the size is 3, so the new profile goes in at
                    // index 2, giving [A, B, new, add].
                    if (accountHeader.getProfiles() != null) {
                        accountHeader.addProfile(profile, accountHeader.getProfiles().size() - 1);
                    } else {
                        accountHeader.addProfiles(profile);
                    }
                    accountProfiles.put(account, profile);
                } else {
                    // Only name and picture are refreshed; the family value set when the profile
                    // was created stays as it was.
                    profile.withName(userInfo.getProfileName());
                    profile.withIcon(userInfo.getProfilePicture(DrawerActivity.this));

                    accountHeader.updateProfile(profile);
                }
            }
        }
    };

    /**
     * Attached to every account profile's setting button. The view's tag is read as the
     * ProfileDrawerItem, and any failure, such as a missing or different tag, is swallowed so
     * nothing opens.
     */
    private View.OnClickListener profileSettingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                ProfileDrawerItem profileDrawerItem = (ProfileDrawerItem) v.getTag();
                Account account = Accounts.getInstance().getAccountByName(profileDrawerItem.getAccountName());
                startActivity(new Intent(DrawerActivity.this, SettingActivity.class)
                        .putExtra("account", account));
            } catch (Exception e) {
            }
        }
    };

    /**
     * Example: a count of 3 gives the text "3", passed through TextUtils.reshapeToPersianDigit, on
     * the accent colour. A count of 0 still shows a badge, on grey with secondary text colour.
     */
    protected void updateNewENoticeBadge() {
        int count = Service.getInstance().getNewENoticesCount();
        BadgeStyle badgeStyle = count > 0 ?
                new BadgeStyle()
                        .withTextColorRes(R.color.primary_text_color_dark)
                        .withColorRes(R.color.accent) :
                new BadgeStyle()
                        .withTextColorRes(R.color.secondary_text_color_dark)
                        .withColorRes(R.color.grey_200);
        // The catch covers getDrawer throwing before the drawer is built and a failed item lookup,
        // so a badge refresh cannot escape an event handler with an exception.
        try {
            PrimaryDrawerItem item = (PrimaryDrawerItem) getDrawer().getDrawerItem(R.id.action_new_enotices);
            item = item.withBadge(TextUtils.reshapeToPersianDigit(String.valueOf(count)));
            item.withBadgeStyle(badgeStyle);
            getDrawer().updateItem(item);
        } catch (Exception e) {
        }
    }

    /**
     * Mirrors updateNewENoticeBadge, but counts the FAVORITES cache and updates the favorites
     * entry.
     */
    protected void updateFavoriteBadge() {
        int count = Service.getInstance().getCachedENoticeCount(ENoticeCache.CacheType.FAVORITES);
        BadgeStyle badgeStyle = count > 0 ?
                new BadgeStyle()
                        .withTextColorRes(R.color.primary_text_color_dark)
                        .withColorRes(R.color.accent) :
                new BadgeStyle()
                        .withTextColorRes(R.color.secondary_text_color_dark)
                        .withColorRes(R.color.grey_200);
        try {
            PrimaryDrawerItem item = (PrimaryDrawerItem) getDrawer().getDrawerItem(R.id.action_favorite_verdicts);
            item = item.withBadge(TextUtils.reshapeToPersianDigit(String.valueOf(count)));
            item.withBadgeStyle(badgeStyle);
            getDrawer().updateItem(item);
        } catch (Exception e) {
        }
    }
}
