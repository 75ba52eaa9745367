/*
 * Lists the legal case documents, pairing each title string resource with the name of its PDF
 * file; getTitle resolves the string through ProjApp.getContext() on every call.
 */
package com.fendenia.eblagh.app;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.fendenia.eblagh.R;

public enum  LegalCase {
    LEGAL_CASE_1(R.string.legal_case_1, "legal_case_1.pdf"),
    LEGAL_CASE_2(R.string.legal_case_2, "legal_case_2.pdf"),
    LEGAL_CASE_3(R.string.legal_case_3, "legal_case_3.pdf"),
    LEGAL_CASE_4(R.string.legal_case_4, "legal_case_4.pdf");

    @StringRes
    private int title;
    private String documentFile;

    private LegalCase(@StringRes int title, String file)
    {
        this.title = title;
        this.documentFile = file;
    }

    public @NonNull String getTitle()
    {
        return ProjApp.getContext().getResources().getString(title);
    }

    public @NonNull String getDocumentFile()
    {
        return documentFile;
    }
}
