/*
 * Shows one attachment of a document in the MuPDF reader. The overridden loadDocument(Intent)
 * decodes the attachments JSON array and the chosen index from the launch intent. loadAttachment
 * then downloads that entry in a background task behind a loading view and passes the file to the
 * reader, or closes the screen with a toast on failure. The save menu action stores the attachment
 * whose download was last started, and onDestroy cancels an unfinished download task.
 */
package com.fendenia.eblagh.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.artifex.mupdfdemo.ReaderView;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.concurrent.CommonAsyncTask;
import com.fendenia.eblagh.concurrent.FutureCallback;
import com.fendenia.eblagh.concurrent.TaskResult;
import com.fendenia.eblagh.service.Attachment;
import com.fendenia.eblagh.service.Service;
import com.fendenia.eblagh.util.UIUtils;
import com.fendenia.eblagh.widget.LoadingMasterView;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class AttachmentActivity extends MuPDFActivity {
    private LoadingMasterView loadingView;
    private CommonAsyncTask<File> documentTask;
    private String documentPath;
    private Attachment[] attachments;
    /**
     * Index into attachments read by the save action; it stays 0 until loadAttachment starts a
     * download.
     */
    private int attachmentIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // documentTask is null until a download has started.
        if (documentTask != null) {
            documentTask.cancel(false);
        }
    }

    @Override
    protected void loadDocument(Intent intent) {
        try {
            attachments = Service.getGson()
                    .fromJson(intent.getStringExtra("attachments"), Attachment[].class);
            // attachment_index defaults to 0 when the extra is absent; an exception from parsing
            // or from starting the download is caught here and leaves the screen unchanged.
            loadAttachment(intent.getIntExtra("attachment_index", 0));
        } catch (Exception ex) {

        }
    }

    private void loadAttachment(final int index) {
        // The loading view is created and set as content only on the first call.
        if (loadingView == null) {
            loadingView = new LoadingMasterView(this);
            setContentView(this.loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        // While a download is in progress further requests are ignored, so only one task runs at a
        // time.
        if (!loadingView.isLoading()) {
            loadingView.loadingStart();
            // attachmentIndex changes only when a download actually starts, on the UI thread,
            // where the save action reads it.
            attachmentIndex = index;
            documentTask = new CommonAsyncTask<File>() {
                @Override
                protected TaskResult<File> doInBackground(Void... ignore) {
                    return Service.getInstance().downloadAttachment(attachments[index]);
                }
            };
            documentTask.execute(new FutureCallback() {
                @Override
                public void onSuccess(Object result) {
                    showDocument((File) result);
                }

                public void showDocument(File file) {
                    loadingView.loadingEnd();
                    // Sets the reader's static RTL flag before the document loads; being static,
                    // it stays set for later readers in the process.
                    ReaderView.RTL = true;
                    documentPath = file.getPath();
                    // Calls the base class's Uri overload, not the Intent overload above, so this
                    // does not recurse.
                    loadDocument(Uri.fromFile(file));
                }

                @Override
                public void onFailure(Throwable ex, String message) {
                    loadingView.loadingEnd();
                    finish();
                    // The toast uses the application context, so it can still appear after finish.
                    if (StringUtils.isNotEmpty(message)) {
                        UIUtils.makeLongToast(ProjApp.getContext(), message)
                                .show();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.attachment_view_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_save:
                UICommons.saveAttachmentAndNotify(getIntent().getStringExtra("doc_no"), attachments[attachmentIndex], attachmentIndex);
                break;
            case R.id.action_share:
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
