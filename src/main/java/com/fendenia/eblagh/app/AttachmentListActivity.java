/*
 * Lists the attachments of one document, passed in as a JSON array extra, and marks each row by
 * whether its file already exists at its download path. Tapping a row opens NewAttachmentActivity
 * on that index. The download-all menu action queues only attachments with missing files and
 * fetches them in DownloadAllTask behind a cancelable progress dialog, then reports how many
 * succeeded and rebinds the rows.
 */
package com.fendenia.eblagh.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.artifex.mupdfdemo.AsyncTask;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.concurrent.TaskResult;
import com.fendenia.eblagh.service.Attachment;
import com.fendenia.eblagh.service.Service;
import com.fendenia.eblagh.util.UIUtils;
import com.fendenia.eblagh.widget.ItemOffsetDecoration;
import com.fendenia.util.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AttachmentListActivity extends BaseToolbarActivity {
    private RecyclerView recyclerView;
    private Attachment[] attachments;
    private AttachmentAdapter attachmentAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // doc_no is shown as the subtitle with its digits reshaped to Persian digits.
        setSubtitle(TextUtils.reshapeToPersianDigit(getIntent().getStringExtra("doc_no")));

        // The array parsed here is read by the adapter, the click listener and download-all;
        // getItemCount treats a null array as empty.
        attachments = Service.getGson()
                .fromJson(getIntent().getStringExtra("attachments"), Attachment[].class);

        recyclerView = new RecyclerView(this);
        setContentView(recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                this, layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(this, R.dimen.item_padding_small);
        recyclerView.addItemDecoration(itemDecoration);

        attachmentAdapter = new AttachmentAdapter();

        recyclerView.setAdapter(attachmentAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding each time the screen returns to the front recomputes the downloaded marks,
        // since files may have appeared meanwhile.
        if (attachmentAdapter != null) {
            attachmentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.attachment_list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_download_all:
                // Only attachments whose file is missing are queued; with 3 attachments of which 1
                // is already on disk, 2 are downloaded, and with none missing a toast is shown
                // instead.
                List<Attachment> attachList = new ArrayList<>();
                for (Attachment attachment : attachments) {
                    if (!new File(attachment.getDownloadPath(this)).exists()) {
                        attachList.add(attachment);
                    }
                }
                if (attachList.size() > 0) {
                    new DownloadAllTask(attachList).execute();
                } else {
                    // all attachments are downloaded already
                    UIUtils.makeShortToast(this, R.string.message_all_attachments_downloaded).show();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * One listener serves every row: the position comes from the row's tag, and the viewer
     * receives the whole array plus that index rather than a single attachment.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int pos = (int)view.getTag(R.id.tag_item_pos);
            Intent intent = new Intent(AttachmentListActivity.this, NewAttachmentActivity.class)
                    .putExtra("doc_no", getIntent().getStringExtra("doc_no"))
                    .putExtra("attachments", Service.getGson().toJson(attachments))
                    .putExtra("attachment_index", pos);
            startActivity(intent);
        }
    };

    private class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView;
            private ImageView downloadButton;
            public ViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.txt_doc_no);
                downloadButton = itemView.findViewById(R.id.btn_download);
                itemView.setOnClickListener(itemClickListener);
            }

            public void setData(int pos, Attachment attachment) {
                titleView.setText(TextUtils.reshapeToPersianDigit(attachment.getTitle()));
                // The position tag is rewritten on every bind because recycled rows show different
                // attachments.
                itemView.setTag(R.id.tag_item_pos, pos);
                // The mark is recomputed from the file system on each bind: a check icon in the
                // accent color if the download path exists, otherwise the download icon in the
                // dark primary color.
                if (new File(attachment.getDownloadPath(getBaseContext())).exists()) {
                    downloadButton.setImageResource(R.drawable.ic_check);
                    UIUtils.setColorFilter(downloadButton, R.color.accent);
                } else {
                    downloadButton.setImageResource(R.drawable.ic_action_download);
                    UIUtils.setColorFilter(downloadButton, R.color.primary_dark);
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_item_layout, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.setData(position, attachments[position]);
        }

        @Override
        public int getItemCount() {
            return attachments != null ? attachments.length : 0;
        }
    }

    /**
     * Downloads the pending attachments one after another in the background, counting successes
     * and keeping the message of the most recent failure; the dialog's cancel button cancels the
     * task.
     */
    private class DownloadAllTask extends AsyncTask<Void, Void, Integer> {
        private MaterialDialog progressDialog;
        private String errorMessage;
        private List<Attachment> pendingAttachments;

        public DownloadAllTask(List<Attachment> pendingAttachments) {
            this.pendingAttachments = pendingAttachments;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogUtils.createCancelableProgressDialog(
                    AttachmentListActivity.this,
                    R.string.download_attachments,
                    R.string.message_waiting,
                    true,
                    new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            DownloadAllTask.this.cancel(true);
                            // Rows are rebound at once so files finished before the cancel show as
                            // downloaded.
                            attachmentAdapter.notifyDataSetChanged();
                        }
                    });
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int successfulCount = 0;
            for (final Attachment attachment : pendingAttachments) {
                // The dialog is updated through the activity's handler instead of directly from
                // this background loop, showing the title of the attachment about to download.
                AttachmentListActivity.this.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setContent(attachment.getTitle());
                    }
                });
                TaskResult<File> taskResult = Service.getInstance()
                        .downloadAttachment(attachment);
                // A failed download does not stop the loop; the remaining attachments are still
                // tried.
                if (taskResult.isSuccessful()) {
                    successfulCount++;
                } else {
                    // Each failure overwrites the message, so only the last one is reported.
                    errorMessage = taskResult.getMessage();
                }
            }
            return successfulCount;
        }

        @Override
        protected void onPostExecute(Integer successfulCount) {
            super.onPostExecute(successfulCount);
            progressDialog.dismiss();
            // With 3 pending, 3 successes give a success toast; 1 or 2 give a dialog with the
            // generic message plus the last error; 0 gives a toast of the last error, or nothing
            // if that message is empty.
            if (successfulCount == pendingAttachments.size()) {
                UIUtils.makeShortToast(AttachmentListActivity.this, R.string.message_attachments_download_successful).show();
            } else if (successfulCount > 0) {
                errorMessage = getString(R.string.message_some_attachments_download_failed)
                    + (StringUtils.isNotEmpty(errorMessage) ? ( "\n" + errorMessage) : "");
                DialogUtils.createNotifyDialog(AttachmentListActivity.this, errorMessage);
            } else if (StringUtils.isNotEmpty(errorMessage)) {
                UIUtils.makeShortToast(AttachmentListActivity.this, errorMessage).show();
            }
            // Rebinding flips the icons of newly downloaded attachments.
            attachmentAdapter.notifyDataSetChanged();
        }
    }
}
