/*
 * Shows the attachments of one document one at a time, downloading each on demand and moving
 * between them with next and previous buttons. The attachment array arrives as JSON in the
 * launching intent. loadAttachment refuses to start while a download is running, so only one task
 * is active at a time. It clears the current file, starts a background download and, on success,
 * showAttachment stores the file, rebuilds the menu and swaps in a PDF or photo viewer fragment.
 * The save and share menu items exist only while attachmentFile is non-null.
 */
package com.fendenia.eblagh.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.artifex.mupdfdemo.PDFFragment;
import com.artifex.mupdfdemo.ReaderView;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.concurrent.CommonAsyncTask;
import com.fendenia.eblagh.concurrent.FutureCallback;
import com.fendenia.eblagh.concurrent.TaskResult;
import com.fendenia.eblagh.service.Attachment;
import com.fendenia.eblagh.service.Service;
import com.fendenia.eblagh.util.UIUtils;
import com.fendenia.eblagh.widget.LoadingMasterView;
import com.fendenia.util.TextUtils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class NewAttachmentActivity extends BaseToolbarActivity {
    /**
     * Holds the most recently started download. Because loadAttachment starts a new one only after
     * the previous one has ended, this is the only task that can still be pending.
     */
    private CommonAsyncTask<File> downloadTask;
    /**
     * Downloaded file for the current attachment, or null while it is downloading or after a
     * failure. onCreateOptionsMenu and the share action both read it.
     */
    private File                  attachmentFile;
    private Attachment[]          attachments;
    /**
     * Index into attachments of the attachment shown or being fetched. It is set before the
     * download task is created, and the background step and callbacks read it at run time.
     */
    private int                   currentIndex = 0;
    private ImageView             nextButton;
    private ImageView             prevButton;
    private TextView              titleView;
    private LoadingMasterView     loadingView;
    private FragmentManager       fragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The document number comes from the "doc_no" extra and its digits are reshaped to Persian
        // digits for display.
        setSubtitle(TextUtils.reshapeToPersianDigit(getIntent().getStringExtra("doc_no")));

        setContentView(R.layout.activity_attachment);
        loadingView = (LoadingMasterView) findViewById(R.id.loading_master);
        fragmentManager = getSupportFragmentManager();

        nextButton = (ImageView) findViewById(R.id.btn_next);
        nextButton.setColorFilter(UIUtils.getColor(R.color.primary));
        nextButton.setOnClickListener(navClickListener);

        prevButton = (ImageView) findViewById(R.id.btn_prev);
        prevButton.setColorFilter(UIUtils.getColor(R.color.primary));
        prevButton.setOnClickListener(navClickListener);

        titleView = (TextView) findViewById(R.id.txt_title);

        attachments = Service.getGson().fromJson(getIntent().getStringExtra("attachments"),
                Attachment[].class);

        // Starts at the "attachment_index" extra, or 0. An index outside the array loads nothing
        // because of the range guard in loadAttachment.
        loadAttachment(getIntent().getIntExtra("attachment_index", 0));

        // With zero or one attachment there is nothing to step to, so the whole navigation bar is
        // removed from layout.
        findViewById(R.id.bottom_bar)
                .setVisibility((attachments == null || attachments.length <= 1) ? View.GONE :
                        View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadTask != null)
            downloadTask.cancel(false);
    }

    /**
     * Both buttons step by one from currentIndex. Stepping past either end is ignored by the range
     * check in loadAttachment, and updateNavigation also disables the button at that end.
     */
    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_next:
                    loadAttachment(currentIndex + 1);
                    break;
                case R.id.btn_prev:
                    loadAttachment(currentIndex - 1);
                    break;
            }
        }
    };

    private void loadAttachment(int index) {
        // Ignores the request while a download is in progress or when the index is out of range.
        // For example, pressing previous at index 0 asks for -1, and nothing happens.
        if (!loadingView.isLoading() && index >= 0 && index < attachments.length) {
            loadingView.loadingStart();
            loadingView.clearContent();
            // Cleared before downloading, and the menu rebuilt without its save and share items.
            // showAttachment sets it again.
            attachmentFile = null;
            invalidateOptionsMenu();
            // Assigned before the task exists, so doInBackground and onAttachmentReady read the
            // new index. It cannot change under a running task because of the loading guard above.
            currentIndex = index;
            updateNavigation();

            downloadTask = new CommonAsyncTask<File>() {
                @Override
                protected TaskResult<File> doInBackground(Void... params) {
                    return Service.getInstance().downloadAttachment(attachments[currentIndex]);
                }
            };
            downloadTask.execute(new FutureCallback<File>() {
                @Override
                public void onSuccess(File result) {
                    onAttachmentReady(result);
                }

                @Override
                public void onFailure(Throwable throwable, String failureMessage) {
                    // After a failure the content stays cleared and the menu has no save or share
                    // items. A toast appears only when the failure carries a non-empty message.
                    loadingView.loadingEnd();
                    if (StringUtils.isNotEmpty(failureMessage))
                        UIUtils.makeLongToast(ProjApp.getContext(), failureMessage).show();
                }

                public void onAttachmentReady(File attachmentFile) {
                    loadingView.loadingEnd();
                    // Sets the shared static RTL flag on ReaderView before any viewer fragment is
                    // created for this attachment.
                    ReaderView.RTL = true;
                    showAttachment(attachmentFile, attachments[currentIndex].getContentType());
                }
            });
        }
    }

    /**
     * The file is stored before invalidateOptionsMenu so the rebuilt menu includes save and share.
     * Types other than Pdf and Jpg leave the content area empty. A download that finishes after
     * the state was saved still shows its viewer.
     */
    private void showAttachment(File attachmentFile, Attachment.Type type) {
        this.attachmentFile = attachmentFile;
        invalidateOptionsMenu();

        switch (type) {
            case Pdf: {
                // Each case replaces whatever is in master_content under the same "fragment" tag,
                // so the previous attachment's viewer is dropped rather than stacked.
                fragmentManager.beginTransaction()
                        .replace(R.id.master_content,
                                PDFFragment.newInstance(Uri.fromFile(attachmentFile).toString()),
                                "fragment")
                        .commitAllowingStateLoss();
                break;
            }

            case Jpg: {
                fragmentManager.beginTransaction()
                        .replace(R.id.master_content,
                                PhotoFragment.newInstance(Uri.fromFile(attachmentFile).toString()),
                                "fragment")
                        .commitAllowingStateLoss();
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu stays empty until a file is ready. Returning true still lets the framework show
        // the menu.
        if (attachmentFile != null)
            getMenuInflater().inflate(R.menu.attachment_view_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // Saving is delegated with the document number, the current attachment and its
                // index.
                UICommons.saveAttachmentAndNotify(
                        getIntent().getStringExtra("doc_no"),
                        attachments[currentIndex],
                        currentIndex);
                return true;
            case R.id.action_share:
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The MIME type comes from the file's extension. For example, "a.pdf" gives "pdf",
                // which the MimeTypeMap maps to "application/pdf".
                intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        FilenameUtils.getExtension(attachmentFile.getName())));
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachmentFile));
                startActivity(Intent.createChooser(intent, "Share using"));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * For 3 attachments at index 2, next is disabled (2 is not below 2) and previous is enabled (2
     * is above 0).
     */
    private void updateNavigation() {
        titleView.setText(attachments[currentIndex].getTitle());
        nextButton.setEnabled(currentIndex < attachments.length - 1);
        prevButton.setEnabled(currentIndex > 0);
    }
}
