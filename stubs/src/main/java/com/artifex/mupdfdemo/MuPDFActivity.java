// Stand-in for the MuPDF viewer's MuPDFActivity (not served): shows a PDF file or asset in a MuPDFReaderView.
package com.artifex.mupdfdemo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.app.BaseToolbarActivity;
import com.fendenia.eblagh.util.UIUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class MuPDFActivity extends BaseToolbarActivity {
    private MuPDFCore core;
    private MuPDFReaderView mDocView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("title"))
            setTitle(getIntent().getStringExtra("title"));
        loadDocument(getIntent());
    }

    /**
     * Opens the file named by the "file" extra, or else the asset named by "asset_file".
     */
    protected void loadDocument(Intent intent) {
        try {
            File file;
            if (intent.hasExtra("file")) {
                file = new File(intent.getStringExtra("file"));
            } else {
                // The renderer opens files by path, so the asset is copied to the cache folder.
                String assetName = intent.getStringExtra("asset_file");
                file = new File(getCacheDir(), assetName);
                FileUtils.copyInputStreamToFile(getAssets().open(assetName), file);
            }
            loadDocument(Uri.fromFile(file));
        } catch (IOException e) {
            System.out.println(e);
            cannotOpenDocument();
        }
    }

    protected void loadDocument(Uri uri) {
        try {
            core = new MuPDFCore(this, uri.getPath());
        } catch (Exception e) {
            System.out.println(e);
            core = null;
        }

        // A document with no pages is treated like one that failed to open.
        if (core != null && core.countPages() == 0)
            core = null;

        if (core == null) {
            cannotOpenDocument();
            return;
        }

        mDocView = new MuPDFReaderView(this);
        mDocView.setAdapter(new MuPDFPageAdapter(this, core));
        setContentView(mDocView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    private void cannotOpenDocument() {
        // The application context keeps the toast showing after finish().
        UIUtils.makeLongToast(getApplicationContext(), R.string.message_cannot_open_document).show();
        finish();
    }

    @Override
    public void onDestroy() {
        if (mDocView != null) {
            mDocView.applyToChildren(new ReaderView.ViewMapper() {
                @Override
                void applyToView(View view) {
                    ((MuPDFView) view).releaseBitmaps();
                }
            });
        }
        if (core != null)
            core.onDestroy();
        core = null;
        super.onDestroy();
    }
}
