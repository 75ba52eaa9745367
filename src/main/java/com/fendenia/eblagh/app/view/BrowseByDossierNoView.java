/*
 * A vertical form takes a dossier number, a sub-row and a password and, after numeric checks,
 * hands them to a browse listener. Nothing is sent until setOnSubmitListener has attached a
 * listener.
 */
package com.fendenia.eblagh.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.app.BrowseENoticeFragment;
import com.fendenia.eblagh.app.UICommons;

public class BrowseByDossierNoView extends LinearLayout {
	private EditText dossierNoInput;
	private EditText subRowInput;
	private EditText passwordInput;
	private Button submitButton;
	private BrowseENoticeFragment.OnBrowseENoticeListener submitListener;

	public BrowseByDossierNoView(Context context) {
		this(context, null);
	}

	public BrowseByDossierNoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BrowseByDossierNoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setOrientation(VERTICAL);
		inflate(context, R.layout.browse_by_dossier_no, this);
		dossierNoInput = findViewById(R.id.edt_dossier_no);
		subRowInput = findViewById(R.id.edt_sub_row);
		passwordInput = findViewById(R.id.edt_password);
		submitButton = findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// All three fields must pass the numeral check and a listener must exist. The
				// dossier number is passed on as text, while the sub-row and password are parsed
				// to int.
				if (UICommons.checkNumeralInput(dossierNoInput) && UICommons.checkNumeralInput(subRowInput) && UICommons.checkNumeralInput(passwordInput) &&
						submitListener != null)
					submitListener.onBrowseByDossierNo(dossierNoInput.getText().toString(),
							Integer.parseInt(subRowInput.getText().toString()), Integer.parseInt(passwordInput.getText().toString()));
			}
		});
	}

	public void setOnSubmitListener(BrowseENoticeFragment.OnBrowseENoticeListener listener) {
		this.submitListener = listener;
	}
}
