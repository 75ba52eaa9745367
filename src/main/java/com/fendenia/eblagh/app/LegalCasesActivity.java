/*
 * Builds a menu with one text item per LegalCase, in declaration order, and opens the chosen
 * case's PDF in MuPDFActivity, passing its title and file name as the "title" and "asset_file"
 * extras.
 */
package com.fendenia.eblagh.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.fendenia.eblagh.R;
import com.fendenia.util.TextUtils;

public class LegalCasesActivity
    extends BaseToolbarActivity
{
    LinearLayout menuLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(R.string.legal_cases);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_legal_cases);

        menuLayout = (LinearLayout) findViewById(R.id.menu_layout);
        LayoutInflater inflater = LayoutInflater.from(this);
        LegalCase[] cases = LegalCase.values();
        int index = 0;
        for (LegalCase legalCase : cases) {
            // A separator goes before every item except the first, so the four cases get three
            // separators.
            if (index > 0) {
                inflater.inflate(R.layout.thine_horizontal_separator, menuLayout, true);
            }
            // Inflated without attaching so the returned view is the item itself rather than the
            // parent, which lets it be cast, filled and tagged before addView.
            TextView itemView = (TextView)inflater.inflate(R.layout.legal_case_menu_item, menuLayout, false);
            itemView.setText(TextUtils.reshapeToPersianDigit(legalCase.getTitle()));
            // The LegalCase is stored as the tag so the shared click listener knows which case was
            // chosen.
            itemView.setTag(legalCase);
            menuLayout.addView(itemView);
            itemView.setOnClickListener(itemClickListener);
            ++index;
        }
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LegalCase legalCase = (LegalCase) v.getTag();
            startActivity(new Intent(LegalCasesActivity.this, MuPDFActivity.class)
                            .putExtra("title", legalCase.getTitle())
                            .putExtra("asset_file", legalCase.getDocumentFile()));
        }
    };
}
