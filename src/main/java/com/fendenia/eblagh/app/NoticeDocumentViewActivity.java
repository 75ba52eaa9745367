/*
 * Shows a notice's document in the MuPDF reader, downloading it first when no local file is given.
 * loadDocument reads the notice and its attachments from JSON extras. A "file" extra is handed
 * straight to the base reader. Otherwise a loading view is shown and a background task downloads
 * the document; when the download succeeds, the task reports the notice as visited. The downloaded
 * file is then opened in the reader. documentPath gates the menu, which offers save, share and,
 * when attachments exist, the attachment list.
 */
package com.fendenia.eblagh.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.artifex.mupdfdemo.ReaderView;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.concurrent.CommonAsyncTask;
import com.fendenia.eblagh.concurrent.FutureCallback;
import com.fendenia.eblagh.concurrent.TaskResult;
import com.fendenia.eblagh.service.Attachment;
import com.fendenia.eblagh.service.NewENotice;
import com.fendenia.eblagh.service.Service;
import com.fendenia.eblagh.util.UIUtils;
import com.fendenia.eblagh.widget.LoadingMasterView;
import com.fendenia.util.TextUtils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class NoticeDocumentViewActivity extends MuPDFActivity {
    private NewENotice notice;
    /**
     * Cancelled in onDestroy if a download was started.
     */
    private CommonAsyncTask<File> loadTask;
    private Attachment[] attachments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null)
            loadTask.cancel(false);
    }

    /**
     * Path of the document being shown. It stays null until a file is known, which keeps the menu
     * empty.
     */
    private String documentPath;
    private LoadingMasterView loadingView;


    @Override
    protected void loadDocument(Intent intent) {
        notice = Service.getGson().fromJson(intent.getStringExtra("notice"), NewENotice.class);
        attachments = Service.getGson().fromJson(intent.getStringExtra("attachments"),
                Attachment[].class);
        // The subtitle is the notice's document number with its digits reshaped to Persian digits.
        setSubtitle(TextUtils.reshapeToPersianDigit(notice.getDocNo()));

        if (intent.hasExtra("file")) {
            documentPath = intent.getStringExtra("file");
            super.loadDocument(intent);
        } else {
            // The loading view is created and set as the content only once, even if loadDocument
            // runs again.
            if (loadingView == null) {
                loadingView = new LoadingMasterView(this);
                setContentView(loadingView,
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT));
            }

            // While a download is in progress, a repeated call starts nothing.
            if (!loadingView.isLoading()) {
                loadingView.loadingStart();
                loadTask = new CommonAsyncTask<File>() {
                    @Override
                    protected TaskResult<File> doInBackground(Void... params) {
                        TaskResult<File> result =
                                Service.getInstance().downloadDocument(notice, notice.getDocId());
                        if (result.isSuccessful()) {
                            // a failed visit notification does not affect the download result
                            Service.getInstance().notifyENoticeVisited(notice);
                        }
                        return result;
                    }
                };
                loadTask.execute(new FutureCallback<File>() {
                    @Override
                    public void onSuccess(File result) {
                        onDocumentReady(result);
                    }

                    public void onDocumentReady(File documentFile) {
                        loadingView.loadingEnd();

                        ReaderView.RTL = true;
                        // A non-null documentPath is what makes onCreateOptionsMenu show the
                        // document actions, as it is for a "file" extra.
                        documentPath = documentFile.getPath();
                        // Calls the Uri overload inherited from the reader, which is a different
                        // method from this Intent override.
                        loadDocument(Uri.fromFile(documentFile));
                        NoticeDocumentViewActivity.this.invalidateOptionsMenu();
                    }

                    @Override
                    public void onFailure(Throwable throwable, String failureMessage) {
                        loadingView.loadingEnd();
                        // A failed download closes the screen. The toast uses the application
                        // context because the activity is finishing.
                        finish();
                        if (StringUtils.isNotEmpty(failureMessage))
                            UIUtils.makeLongToast(ProjApp.getContext(), failureMessage).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (documentPath != null) {
            getMenuInflater().inflate(R.menu.notice_document_view_menu, menu);
            // ArrayUtils.isEmpty is true for both a null and an empty array, and in either case
            // the attachments item is removed.
            if (ArrayUtils.isEmpty(attachments))
                menu.removeItem(R.id.action_attachments);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                UICommons.saveDocumentAndNotify(this, notice);
                return true;

            case R.id.action_share:
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The MIME type is derived from the document path's extension, as in the
                // attachment share action.
                intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        FilenameUtils.getExtension(documentPath)));
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(documentPath)));
                startActivity(Intent.createChooser(intent, "Share using"));
                return true;
            case R.id.action_attachments:
                // The attachments are re-serialized to JSON along with the document number for the
                // list screen.
                startActivity(new Intent(this, AttachmentListActivity.class)
                        .putExtra("doc_no", notice.getDocNo())
                        .putExtra("attachments", Service.getGson()
                                .toJson(attachments)));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
