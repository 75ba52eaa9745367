/*
 * Checks that PDF documents open in the MuPDF viewer, with the stub server from ServerTest
 * running. One test taps the first tagged entry of the legal-cases menu, catches the intent that
 * tap starts and launches MuPDFActivity with it. The other two tests write bytes to the app's
 * cache dir and show them in PDFFragment with ReaderView.RTL switched on. The static flag outlives
 * a test, so tearDown switches it off again. twoPagePdf builds a minimal valid PDF with correct
 * byte offsets, swipe sends a synthetic drag, and findReader searches the view tree for the
 * reader.
 */
package com.artifex.mupdfdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.ServerTest;
import com.fendenia.eblagh.TestSupport;
import com.fendenia.eblagh.app.FragmentActivity;
import com.fendenia.eblagh.app.LegalCasesActivity;
import com.fendenia.util.TextUtils;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest extends ServerTest {
    @After
    public void tearDown() {
        // RTL is static and showInPdfFragment sets it to true, so it is cleared here to keep later
        // tests from inheriting right-to-left paging.
        ReaderView.RTL = false;
    }

    @Test
    public void legalCaseOpensInViewerWithItsPageCount() {
        LegalCasesActivity cases = Robolectric.buildActivity(LegalCasesActivity.class).setup().get();
        ViewGroup menu = (ViewGroup) cases.findViewById(R.id.menu_layout);
        View firstCase = null;
        // Children without a tag are skipped and the loop stops at the first tagged one; if none
        // has a tag, firstCase stays null and performClick throws.
        for (int i = 0; i < menu.getChildCount() && firstCase == null; i++)
            if (menu.getChildAt(i).getTag() != null)
                firstCase = menu.getChildAt(i);
        firstCase.performClick();

        // The started activity is not run by Robolectric, only recorded, so the viewer is built
        // from this intent by hand.
        Intent intent = shadowOf(cases).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), intent.getComponent().getClassName());
        MuPDFActivity viewer = Robolectric.buildActivity(MuPDFActivity.class, intent).setup().get();
        TestSupport.idle();

        assertFalse(viewer.isFinishing());
        // A failed open shows a toast, as fileThatIsNotPdfShowsError checks, so no toast here
        // means the document opened.
        assertNull(ShadowToast.getTextOfLatestToast());
        ReaderView reader = findReader(viewer.getWindow().getDecorView());
        assertNotNull("no document view", reader);
        // The adapter is expected to hold one entry for the first legal case's document.
        assertEquals(1, reader.getAdapter().getCount());
        assertNotNull("no page shown", reader.getSelectedView());
    }

    @Test
    public void twoPageDocumentPagesToSecondPageAndCounterFollows() throws Exception {
        FragmentActivity host = showInPdfFragment(writeFile("notice.pdf", twoPagePdf()));
        TextView counter = (TextView) host.findViewById(R.id.txt_page_no);
        // The counter shows current page over total in Persian digits, so the expected text goes
        // through the same reshaping.
        assertEquals(TextUtils.reshapeToPersianDigit("1 / 2"), counter.getText().toString());

        // The pages run right to left, so a swipe to the right turns to the next page.
        ReaderView reader = findReader(host.findViewById(R.id.pdf_content_layout));
        // The drag runs from an eighth to seven eighths of the width at half height; on an
        // 800-pixel-wide reader that is x 100 to 700.
        swipe(reader, reader.getWidth() / 8f, reader.getWidth() * 7 / 8f, reader.getHeight() / 2f);
        TestSupport.idle();

        // The displayed index counts from zero, so 1 is the second page.
        assertEquals(1, reader.getDisplayedViewIndex());
        assertEquals(TextUtils.reshapeToPersianDigit("2 / 2"), counter.getText().toString());
    }

    @Test
    public void fileThatIsNotPdfShowsError() throws Exception {
        // HTML bytes are saved under a .pdf name, so only the content can tell the viewer it is
        // not a PDF.
        FragmentActivity host = showInPdfFragment(writeFile("notice.pdf",
                "<html><body>Not found</body></html>".getBytes(StandardCharsets.US_ASCII)));

        assertEquals(host.getString(R.string.message_cannot_open_document), ShadowToast.getTextOfLatestToast());
        // The page counter is never added when the document fails to open.
        assertNull(host.findViewById(R.id.txt_page_no));
    }

    /**
     * Shows the file in PDFFragment as the attachment screen does: right to left, the file's URI as
     * the argument, in the app's fragment host.
     */
    private static FragmentActivity showInPdfFragment(File file) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The flag is set before the fragment is committed so that it is already in force when the
        // fragment builds its reader.
        ReaderView.RTL = true;
        // commit is asynchronous, which is why idle follows before the host is returned.
        host.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_content, PDFFragment.newInstance(Uri.fromFile(file).toString()), "fragment")
                .commit();
        TestSupport.idle();
        return host;
    }

    private static File writeFile(String name, byte[] bytes) throws Exception {
        // A file of the same name in the cache dir is overwritten, so each test starts from its
        // own bytes.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileUtils.writeByteArrayToFile(file, bytes);
        return file;
    }

    /**
     * A small PDF of two A5 pages, with its cross-reference table.
     */
    private static byte[] twoPagePdf() {
        // Object numbers are the index plus one: catalog 1, page tree 2, pages 3 and 4, matching
        // the references inside them.
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 595] >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 595] >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // The subsection 0 5 covers objects 0 to 4, and entry 0 is the free-list head with
        // generation 65535; each entry is 20 bytes.
        StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // The offset is taken before the object is appended, so it points at its "N 0 obj"
            // line; the 9-character header puts object 1 at 0000000009.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // startxref must hold the byte offset of the xref keyword, which is the length so far.
        int xrefOffset = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 5 /Root 1 0 R >>\nstartxref\n").append(xrefOffset).append("\n%%EOF\n");
        // All the text is ASCII, so character counts used as offsets equal byte offsets.
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static void swipe(View view, float fromX, float toX, float y) {
        // Every event shares the same down time; moves come 20 ms apart and the up 200 ms after
        // the down.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Five moves step evenly, so 100 to 700 gives x of 220, 340, 460, 580 and 700, and the
        // last move already reaches toX.
        for (int step = 1; step <= 5; step++)
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 5, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /**
     * The search is depth-first in child order and returns the first ReaderView found, or null
     * when there is none.
     */
    private static ReaderView findReader(View view) {
        if (view instanceof ReaderView)
            return (ReaderView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ReaderView reader = findReader(group.getChildAt(i));
                if (reader != null)
                    return reader;
            }
        }
        return null;
    }
}
