/*
 * Checks that the app's resources load and that its screens that need no account or server open.
 * Under Robolectric with native graphics, a themed Host activity inflates every listed layout,
 * including three whose root must be attached to a parent. From the same host it inflates menus,
 * animations, drawables and XML resources and opens fonts and assets. It then checks one formatted
 * string and opens six activities, each of which must contain one expected view.
 */
package com.fendenia.eblagh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fendenia.eblagh.account.AuthenticateActivity;
import com.fendenia.eblagh.app.BrowseENoticeActivity;
import com.fendenia.eblagh.app.FeedbackActivity;
import com.fendenia.eblagh.app.HtmlViewActivity;
import com.fendenia.eblagh.app.LegalCasesActivity;
import com.fendenia.eblagh.app.setting.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Every layout, menu, animation, drawable and asset of the app loads, and the screens that need no
 * account or server open with their texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensInflateTest {

    /**
     * Applies AppTheme before super.onCreate, so views inflated with this context resolve their
     * theme attributes from it.
     */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    /**
     * Each of these is inflated into a throwaway FrameLayout for its layout params but not
     * attached, so the returned view is the layout's own root.
     */
    private static final int[] LAYOUTS = {
            R.layout.accounts, R.layout.activity_attachment, R.layout.activity_base, R.layout.activity_enotices,
            R.layout.activity_feedback, R.layout.activity_html_view, R.layout.activity_legal_cases,
            R.layout.attachment_item_layout, R.layout.browse_enotice, R.layout.card, R.layout.enotice_item_layout,
            R.layout.fragment_account_setting, R.layout.fragment_agreement, R.layout.fragment_confirm_password,
            R.layout.fragment_setting, R.layout.intro_first, R.layout.legal_case_menu_item, R.layout.material_drawer_header,
            R.layout.material_drawer_item_profile, R.layout.new_enotice_item_layout, R.layout.otp_password,
            R.layout.pdf_viewer, R.layout.profile_horizontal_item, R.layout.refresh_action_view,
            R.layout.setting_account_item, R.layout.setting_horizontal_separator, R.layout.sign_in, R.layout.sign_up,
            R.layout.text_size_choice_item_layout, R.layout.thine_horizontal_separator};
    /**
     * These are inflated with attachToRoot true, which a layout with a merge root needs; inflate
     * then returns the parent LinearLayout.
     */
    private static final int[] MERGE_LAYOUTS = {
            R.layout.loading_master, R.layout.browse_by_doc_no, R.layout.browse_by_dossier_no};

    @Test
    public void everyResourceAndScreenLoads() throws Exception {
        final Activity host = Robolectric.buildActivity(Host.class).setup().get();
        final LayoutInflater inflater = LayoutInflater.from(host);
        for (int id : LAYOUTS)
            assertNotNull(inflater.inflate(id, new FrameLayout(host), false));
        for (int id : MERGE_LAYOUTS)
            assertTrue(inflater.inflate(id, new LinearLayout(host), true) instanceof LinearLayout);
        // With a null parent the layout is inflated alone, and its profile item must contain the
        // account-setting button.
        assertNotNull(inflater.inflate(R.layout.material_drawer_item_profile, null).findViewById(R.id.btn_account_setting));

        // Each pair is a menu resource and an item id that must be found after inflating it.
        final int[][] menus = {{R.menu.new_verdicts_menu, R.id.action_reload}, {R.menu.cached_enotice_menu, R.id.action_remove},
                {R.menu.attachment_list_menu, R.id.action_download_all}, {R.menu.attachment_view_menu, R.id.action_share},
                {R.menu.notice_document_view_menu, R.id.action_attachments}};
        for (int[] m : menus) {
            // A fresh PopupMenu per pair keeps one menu's items from answering for another.
            final Menu menu = new PopupMenu(host, new View(host)).getMenu();
            host.getMenuInflater().inflate(m[0], menu);
            assertNotNull(menu.findItem(m[1]));
        }
        for (int id : new int[]{R.anim.clockwise_refresh, R.anim.fade_in, R.anim.fade_out})
            assertNotNull(AnimationUtils.loadAnimation(host, id));
        for (int id : new int[]{R.drawable.drawer_header, R.drawable.ic_action_download, R.drawable.ic_check,
                R.drawable.ic_launcher, R.drawable.ic_profile_avatar, R.drawable.toast_bg})
            assertNotNull(ContextCompat.getDrawable(host, id));
        // getXml returns a parser for the compiled XML resource, so non-null means the resource
        // exists.
        assertNotNull(host.getResources().getXml(R.xml.authenticator));
        assertNotNull(host.getResources().getXml(R.xml.syncadapter));

        // The fonts are read from the fonts folder of assets.
        for (String font : new String[]{"IranSansLight.ttf", "IranSans.ttf", "dastnevis.otf"})
            assertNotNull(Typeface.createFromAsset(host.getAssets(), "fonts/" + font));
        for (String asset : new String[]{"about.html", "release_note.html", "agreement.html", "legal_case_1.pdf",
                "legal_case_2.pdf", "legal_case_3.pdf", "legal_case_4.pdf"}) {
            try (InputStream in = host.getAssets().open(asset)) {
                // read returns -1 on an empty file, so this needs at least one byte, and the first
                // byte must be nonzero.
                assertTrue(in.read() > 0);
            }
        }
        // The second argument fills the string's placeholder and the whole formatted text is
        // compared.
        assertEquals("حساب علی حذف شود؟", host.getString(R.string.message_confirm_remvoe_account, "علی"));

        // Each row holds an activity class, its starting intent and a view id that must be found
        // after setup; HtmlViewActivity gets the asset_html extra naming about.html.
        final Object[][] screens = {
                {FeedbackActivity.class, new Intent(), R.id.edt_subect},
                {HtmlViewActivity.class, new Intent().putExtra("asset_html", "about.html"), R.id.html_view},
                {LegalCasesActivity.class, new Intent(), R.id.menu_layout},
                {BrowseENoticeActivity.class, new Intent(), R.id.switcher},
                {AuthenticateActivity.class, new Intent(), R.id.edt_nationality_code},
                {SettingActivity.class, new Intent(), R.id.txt_app_version}};
        for (Object[] s : screens) {
            // The rows are Object arrays, so the class needs an unchecked cast.
            @SuppressWarnings("unchecked") final Class<Activity> type = (Class<Activity>) s[0];
            // setClass points each row's intent at its activity, and setup runs the activity
            // through create, start and resume.
            final Activity activity = Robolectric.buildActivity(type, ((Intent) s[1]).setClass(host, type)).setup().get();
            // The class's simple name is the failure message, so a missing view names its screen.
            assertNotNull(type.getSimpleName(), activity.findViewById((int) s[2]));
        }
    }
}
