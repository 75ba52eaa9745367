/*
 * Collects a subject and a message, checks that neither is empty, and offers them to any app that
 * accepts a plain-text ACTION_SEND through a system chooser, then closes. The send button's
 * listener calls validateInput, which reports the first empty field with a toast and moves focus
 * to it.
 */
package com.fendenia.eblagh.app;

import android.os.Bundle;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.util.UIUtils;

import org.apache.commons.lang3.StringUtils;

public class FeedbackActivity
        extends BaseToolbarActivity
{
    private EditText subjectEdit;
    private EditText messageEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_feedback);

        subjectEdit = (EditText) findViewById(R.id.edt_subect);
        messageEdit = (EditText) findViewById(R.id.edt_message);

        findViewById(R.id.send).setOnClickListener(sendClickListener);
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            switch (v.getId()) {
                case R.id.send:
                    if (validateInput()) {
                        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_SUBJECT, subjectEdit.getText().toString())
                                .putExtra(Intent.EXTRA_TEXT, messageEdit.getText().toString());
                        startActivity(Intent.createChooser(intent, "Send using"));
                        // finish runs right after the chooser is started, so this screen closes
                        // whether or not the user completes the share.
                        finish();
                    }
                    break;
            }
        }
    };

    /**
     * Checks the subject before the message, so when both are empty only the subject prompt
     * appears. StringUtils.isEmpty treats only zero-length text as empty, so whitespace-only input
     * passes.
     */
    private boolean validateInput()
    {
        boolean result = false;

        if (StringUtils.isEmpty(subjectEdit.getText())) {
            UIUtils.makeShortToast(this, R.string.message_write_subject).show();
            subjectEdit.requestFocus();
        }
        else if (StringUtils.isEmpty(messageEdit.getText())) {
            UIUtils.makeShortToast(this, R.string.message_write_your_comment).show();
            messageEdit.requestFocus();
        }
        else {
            result = true;
        }

        return result;
    }
}
