/*
 * Tests the notice document viewer, the attachment list and the attachment viewer against the test
 * server. It covers opening a notice's document from its card to save, share and list attachments,
 * and downloading all attachments then stepping through them. It also covers recovery when the
 * viewer is left mid-download or the next download fails. setUp accepts the agreement and signs
 * in, running the requested sync so notices exist locally; storedAttachments reads DOC_NO's
 * attachments from them. shown waits for the viewer's fragment tagged "fragment" to be resumed
 * with a view, and the menu helpers wait for and tap toolbar items.
 */
package com.fendenia.eblagh.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.artifex.mupdfdemo.PDFFragment;
import com.artifex.mupdfdemo.ReaderView;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.ServerTest;
import com.fendenia.eblagh.TestSupport;
import com.fendenia.eblagh.service.Attachment;
import com.fendenia.eblagh.service.ENotice;
import com.fendenia.eblagh.service.Service;
import com.fendenia.eblagh.widget.LoadingMasterView;
import com.fendenia.util.TextUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AttachmentTest extends ServerTest {
    /**
     * Document number of the notice used throughout; saved file names and the doc_no extra are
     * built from it.
     */
    private static final String DOC_NO = "140209000104";
    @Before
    public void setUp() throws Exception {
        // The agreement is accepted first, so the screens opened by the tests start without asking
        // for it.
        Configuration.getInstance().setAgreementAccepted();
        // The sync fills the local notice data that the card list and storedAttachments read.
        TestSupport.runRequestedSync(TestSupport.signIn(server, "0012345678", "Pass1234"));
    }

    @After
    public void tearDown() {
        // Resets this static flag to false after each test, so its value doesn't carry into later
        // tests.
        ReaderView.RTL = false;
    }

    @Test
    public void documentFromVisitedCardSavedSharedAndOpensAttachments() throws Exception {
        ENoticeActivity visited = Robolectric.buildActivity(ENoticeActivity.class).setup().get();
        // Cards show numbers in Persian digits, so DOC_NO is converted the same way before
        // matching; endsWith allows other text before the number.
        for (View row : TestSupport.rows((RecyclerView) visited.findViewById(R.id.notice_list)))
            if (((TextView) row.findViewById(R.id.txt_doc_no)).getText().toString().endsWith(TextUtils.reshapeToPersianDigit(DOC_NO)))
                row.findViewById(R.id.btn_display).performClick();
        // The click starts the viewer by intent; that intent is then used to build the viewer
        // activity.
        Intent started = shadowOf(visited).getNextStartedActivity();
        assertEquals(NoticeDocumentViewActivity.class.getName(), started.getComponent().getClassName());

        final NoticeDocumentViewActivity viewer = Robolectric.buildActivity(NoticeDocumentViewActivity.class, started).setup().get();
        // Waits until the toolbar offers save before using the menu.
        waitForMenuItem(viewer, R.id.action_save);
        assertFalse(viewer.isFinishing());

        clickMenuItem(viewer, R.id.action_save);
        // The document is saved as DOC_NO plus .pdf in the public download folder, here
        // 140209000104.pdf.
        File saved = new File(Folders.getPublicDownloadFolder(viewer), DOC_NO + ".pdf");
        assertTrue(saved.length() > 0);
        // The saved message names the document and the download root folder, with its digits
        // converted to Persian.
        assertEquals(TextUtils.reshapeToPersianDigit(viewer.getString(R.string.document_file_saved, DOC_NO,
                Folders.getPublicDownloadRootFolder(viewer).getName())), ShadowToast.getTextOfLatestToast());

        clickMenuItem(viewer, R.id.action_share);
        // Sharing goes through a chooser that wraps an ACTION_SEND intent carrying the PDF.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(DOC_NO + ".pdf"));

        clickMenuItem(viewer, R.id.action_attachments);
        Intent list = shadowOf(viewer).getNextStartedActivity();
        assertEquals(AttachmentListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(DOC_NO, list.getStringExtra("doc_no"));
        // The attachments reach the list screen as JSON under "attachments"; decoding them gives
        // this notice's two attachments.
        assertEquals(2, Service.getGson().fromJson(list.getStringExtra("attachments"), Attachment[].class).length);
    }

    /** The attachments of the stored notice DOC_NO. */
    private static Attachment[] storedAttachments() {
        // Returns null if no stored notice has DOC_NO; if several do, the last one in the list
        // wins.
        Attachment[] attachments = null;
        for (ENotice notice : Service.getInstance().getENotices())
            if (DOC_NO.equals(notice.getDocNo()))
                attachments = notice.getAttachmentList();
        return attachments;
    }

    @Test
    public void attachmentsDownloadedTickedViewedInTurnSavedAndShared() throws Exception {
        Attachment[] attachments = storedAttachments();
        AttachmentListActivity listScreen = Robolectric.buildActivity(AttachmentListActivity.class, new Intent()
                .putExtra("doc_no", DOC_NO).putExtra("attachments", Service.getGson().toJson(attachments))).setup().get();
        // The list is the main layout's child at index 1.
        RecyclerView list = (RecyclerView) listScreen.getMainLayout().getChildAt(1);
        assertEquals(2, TestSupport.rows(list).size());
        // Before any download, the first row shows the download icon; tickOf compares the resource
        // id the icon was created from.
        assertEquals(R.drawable.ic_action_download, tickOf(list, 0));

        // Downloads every attachment; the toast marks completion, after which both rows must show
        // the check icon.
        clickMenuItem(listScreen, R.id.action_download_all);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals(listScreen.getString(R.string.message_attachments_download_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_check, tickOf(list, 0));
        assertEquals(R.drawable.ic_check, tickOf(list, 1));

        // Tapping the first row opens the viewer at it: a PDF, with the previous button disabled.
        TestSupport.rows(list).get(0).performClick();
        Intent started = shadowOf(listScreen).getNextStartedActivity();
        final NewAttachmentActivity viewer = Robolectric.buildActivity(NewAttachmentActivity.class, started).setup().get();
        shown(viewer, PDFFragment.class);
        assertEquals(attachments[0].getTitle(), ((TextView) viewer.findViewById(R.id.txt_title)).getText().toString());
        assertFalse(viewer.findViewById(R.id.btn_prev).isEnabled());

        // Next moves to the second and last attachment, an image; next is then disabled.
        viewer.findViewById(R.id.btn_next).performClick();
        assertNotNull(((ImageView) shown(viewer, PhotoFragment.class).getView()).getDrawable());
        assertFalse(viewer.findViewById(R.id.btn_next).isEnabled());

        waitForMenuItem(viewer, R.id.action_save);
        clickMenuItem(viewer, R.id.action_save);
        // The attachment at index 1 is saved as DOC_NO_1.jpg in the public download folder.
        File saved = new File(Folders.getPublicDownloadFolder(viewer), DOC_NO + "_1.jpg");
        assertTrue(saved.length() > 0);
        assertEquals(TextUtils.reshapeToPersianDigit(viewer.getString(R.string.attachment_file_saved, DOC_NO,
                saved.getPath())), ShadowToast.getTextOfLatestToast());

        clickMenuItem(viewer, R.id.action_share);
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // Sharing points at the attachment's downloaded file, not at the saved copy.
        assertEquals(Uri.fromFile(new File(attachments[1].getDownloadPath(viewer))), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Previous goes back to the PDF attachment.
        viewer.findViewById(R.id.btn_prev).performClick();
        shown(viewer, PDFFragment.class);
    }

    @Test
    public void attachmentReadyAfterLeavingIsShownAndAFailedNextDropsTheActions() throws Exception {
        Attachment[] attachments = storedAttachments();
        // Only create and start: the first download begins, but the screen is never resumed before
        // it is stopped.
        ActivityController<NewAttachmentActivity> controller = Robolectric.buildActivity(NewAttachmentActivity.class, new Intent()
                .putExtra("doc_no", DOC_NO).putExtra("attachments", Service.getGson().toJson(attachments))).create().start();
        // The user leaves while the first attachment downloads.
        controller.saveInstanceState(new Bundle()).stop();
        // Twenty idle passes give the download time to finish while the activity is stopped.
        for (int i = 0; i < 20; i++)
            TestSupport.idle();
        // After restarting, the attachment that became ready while away must be shown, with its
        // share action.
        final NewAttachmentActivity viewer = controller.restart().resume().visible().get();
        shown(viewer, PDFFragment.class);
        waitForMenuItem(viewer, R.id.action_share);

        // With the server stopped the next download fails, and the wait ends only once the share
        // action is gone from the menu.
        server.stop();
        viewer.findViewById(R.id.btn_next).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return toolbarMenu(viewer).findItem(R.id.action_share) == null;
            }
        });
    }

    @Test
    public void loadingAfterAFailWithContentHiddenHidesTheContent() {
        // Built outside any activity; the start after a fail, with true as its second argument,
        // must leave the content invisible.
        LoadingMasterView loading = new LoadingMasterView(RuntimeEnvironment.getApplication());
        loading.loadingFail("x");
        loading.loadingStart(null, true);
        assertEquals(View.INVISIBLE, loading.findViewById(R.id.master_content).getVisibility());
    }

    /**
     * Returns the resource id the row's download icon was created from, read through the
     * drawable's shadow, so icons compare as ids.
     */
    private static int tickOf(RecyclerView list, int row) {
        ImageView tick = (ImageView) TestSupport.rows(list).get(row).findViewById(R.id.btn_download);
        return shadowOf(tick.getDrawable()).getCreatedFromResId();
    }

    /**
     * Waits for the screen to show a fragment of the type with its view, and returns it.
     */
    private static Fragment shown(final NewAttachmentActivity viewer, final Class<?> type) throws Exception {
        // All three must hold, the right type, a created view and resumed, so callers can use the
        // view straight away.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment fragment = viewer.getSupportFragmentManager().findFragmentByTag("fragment");
                return type.isInstance(fragment) && fragment.getView() != null && fragment.isResumed();
            }
        });
        return viewer.getSupportFragmentManager().findFragmentByTag("fragment");
    }

    private static Menu toolbarMenu(BaseToolbarActivity activity) {
        return activity.getToolbar().getMenu();
    }

    /**
     * Menu items can appear after the screen does, so callers wait for an item before tapping it.
     */
    private static void waitForMenuItem(final BaseToolbarActivity activity, final int id) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return toolbarMenu(activity).findItem(id) != null;
            }
        });
    }

    /**
     * Taps the item in the screen's toolbar menu.
     */
    private static void clickMenuItem(BaseToolbarActivity activity, int id) {
        // Fails at once if the item is missing, since performIdentifierAction only returns false
        // in that case.
        assertNotNull(toolbarMenu(activity).findItem(id));
        toolbarMenu(activity).performIdentifierAction(id, 0);
        // Runs the work the action queued, so its toast or started activity can be checked right
        // after.
        TestSupport.idle();
    }
}
