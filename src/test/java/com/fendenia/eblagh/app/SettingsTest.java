/*
 * Walks the settings screen: the version line, the text-size choice and clearing all data. It
 * first syncs an account and writes a file into the public download folder so there is data to
 * clear. It also builds a legal-cases screen to measure text size before and after the change. The
 * LARGE choice is checked in the stored preference, on the open screen, in spans from
 * UIUtils.setText and on screens built afterwards. Clearing must then remove the accounts, the
 * saved file and the stored notices.
 */
package com.fendenia.eblagh.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.ServerTest;
import com.fendenia.eblagh.TestSupport;
import com.fendenia.eblagh.account.Accounts;
import com.fendenia.eblagh.app.setting.SettingActivity;
import com.fendenia.eblagh.service.Service;
import com.fendenia.eblagh.util.UIUtils;
import com.fendenia.util.TextUtils;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ServerTest {
    @Test
    public void versionTextSizeOnEveryScreenAndClearAllData() throws Exception {
        Account account = TestSupport.signIn(server, "0012345678", "Pass1234");
        TestSupport.runRequestedSync(account);
        assertEquals(3, Service.getInstance().getNewENoticesCount());
        File saved = new File(Folders.getPublicDownloadFolder(RuntimeEnvironment.getApplication()), "notice.pdf");
        // A small file with a PDF header; the exists check at the end shows that clearing deletes
        // files in the download folder.
        FileUtils.writeStringToFile(saved, "%PDF-1.4", "UTF-8");

        LegalCasesActivity openScreen = Robolectric.buildActivity(LegalCasesActivity.class).setup().get();
        TextView openText = (TextView) ((ViewGroup) openScreen.findViewById(R.id.menu_layout)).getChildAt(0);
        // The base size, measured before the change, from which the scaled sizes below are
        // computed.
        float openSize = openText.getTextSize();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        String versionName = setting.getPackageManager().getPackageInfo(setting.getPackageName(), 0).versionName;
        assertTrue(((TextView) setting.findViewById(R.id.txt_app_version)).getText().toString()
                .endsWith(TextUtils.reshapeToPersianDigit(versionName)));

        // text size: choose "large" in the dialog
        TextView sizeView = (TextView) setting.findViewById(R.id.txt_text_size);
        sizeView.performClick();
        MaterialDialog sizes = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView choices = (ListView) sizes.getCustomView();
        int large = UIUtils.TextSize.LARGE.ordinal();
        // The LARGE ordinal serves as both position and id, so the dialog's list must follow the
        // enum order.
        choices.performItemClick(choices.getAdapter().getView(large, null, choices), large, large);
        sizes.getActionButton(DialogAction.POSITIVE).performClick();
        TestSupport.idle();

        // The choice is stored as the enum name under the text_size key.
        assertEquals("LARGE", PreferenceManager.getDefaultSharedPreferences(setting).getString("text_size", null));
        assertTrue(sizeView.getText().toString().endsWith(UIUtils.TextSize.LARGE.getTitle()));
        // The factor is 1.13 with 0.5 px tolerance; for example, a 14 px base should become about
        // 15.82 px.
        assertEquals(openSize * 1.13f, openText.getTextSize(), 0.5f);
        UIUtils.setText(openText, "x");
        // setText wraps new text in a RelativeSizeSpan of 1.13, so text set after the change is
        // scaled too.
        assertEquals(1.13f, ((Spanned) openText.getText()).getSpans(0, 1, RelativeSizeSpan.class)[0].getSizeChange(), 0.01f);
        TextView laterText = (TextView) Robolectric.buildActivity(FeedbackActivity.class).setup().get()
                .findViewById(R.id.edt_subect);
        // The view's R.id.text_size tag holds its size before scaling, so the expected size is
        // that tag times 1.13.
        assertEquals((float) laterText.getTag(R.id.text_size) * 1.13f, laterText.getTextSize(), 0.5f);
        // also the views a later screen adds after setContentView: list items, fragments
        TextView laterCase = (TextView) ((ViewGroup) Robolectric.buildActivity(LegalCasesActivity.class).setup().get()
                .findViewById(R.id.menu_layout)).getChildAt(0);
        assertEquals(openSize * 1.13f, laterCase.getTextSize(), 0.5f);
        // A new settings screen must show its size label at the same scaled size as the open one.
        assertEquals(sizeView.getTextSize(), ((TextView) Robolectric.buildActivity(SettingActivity.class).setup().get()
                .findViewById(R.id.txt_text_size)).getTextSize(), 0.5f);

        // clear all data, confirmed
        setting.findViewById(R.id.btn_clear_data).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Lets the clearing work started by the confirmation run before the checks.
        TestSupport.idle();

        assertTrue(Accounts.getInstance().getAccounts().isEmpty());
        assertEquals(View.GONE, setting.findViewById(R.id.setting_account).getVisibility());
        assertFalse(saved.exists());
        // Signing in again without a sync must find nothing stored, which shows the notices were
        // removed and not kept for the account.
        TestSupport.signIn(server, "0012345678", "Pass1234");
        assertEquals(0, Service.getInstance().getNewENoticesCount());
        assertTrue(Service.getInstance().getENotices().isEmpty());
    }
}
