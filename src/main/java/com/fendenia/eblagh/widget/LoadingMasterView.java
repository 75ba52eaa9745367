/*
 * A FrameLayout whose loading_master layout holds three layers. One is a content container, one a
 * loading layer with an optional message, and one a failure layer with an optional message and a
 * retry button. Callers place content with setContentView, then switch states with loadingStart,
 * loadingEnd and loadingFail. Each of these sets the visibility of the layers it needs, so they
 * can be called in any order. isLoading only reads the loading layer's visibility.
 */
package com.fendenia.eblagh.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fendenia.eblagh.R;

public class LoadingMasterView extends FrameLayout {

    private FrameLayout contentContainer;
    private View loadingLayout, failLayout;
    private TextView loadingMessageView, failMessageView;
    private Button retryButton;

    public LoadingMasterView(Context context) {
        this(context, null);
    }

    /**
     * The fields are looked up right after inflating into this view, so loading_master must
     * contain all six ids.
     */
    public LoadingMasterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.loading_master, this);
        contentContainer = findViewById(R.id.master_content);
        loadingLayout = findViewById(R.id.loading_layout);
        failLayout = findViewById(R.id.fail_layout);
        loadingMessageView = findViewById(R.id.loading_message_view);
        failMessageView = findViewById(R.id.fail_message_view);
        retryButton = findViewById(R.id.retry_btn);
    }

    public void clearContent() {
        contentContainer.removeAllViews();
    }

    public void setContentView(@LayoutRes int layoutResID) {
        clearContent();
        LayoutInflater.from(getContext()).inflate(layoutResID, contentContainer, true);
    }

    public void setContentView(@Nullable View child) {
        clearContent();
        if (child != null) {
            // Index 0 puts the child first in the container; a null child leaves the container
            // empty.
            contentContainer.addView(child, 0);
        }
    }

    public boolean isLoading() {
        return loadingLayout.getVisibility() == View.VISIBLE;
    }

    public final void loadingStart() {
        loadingStart(null);
    }

    public final void loadingStart(@Nullable CharSequence message) {
        loadingStart(message, true);
    }

    public final void loadingStart(@Nullable CharSequence message, boolean hideContent) {
        failLayout.setVisibility(View.GONE);
        if (contentContainer != null) {
            // Content is hidden only when asked and when the loading layer has no background.
            // After loadingFail with hideContent false sets a translucent background, the next
            // loadingStart keeps the content visible beneath it.
            contentContainer.setVisibility(hideContent && loadingLayout.getBackground() == null ? View.INVISIBLE : View.VISIBLE);
        }
        loadingMessageView.setText(message);
        // A null or empty message hides the message view, so no empty text view takes space.
        loadingMessageView.setVisibility(loadingMessageView.getText().length() > 0 ? View.VISIBLE : View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    public final void loadingEnd() {
        loadingLayout.setVisibility(View.GONE);
        failLayout.setVisibility(View.GONE);
        if (contentContainer != null) {
            contentContainer.setVisibility(View.VISIBLE);
        }
    }

    public final void loadingFail(@Nullable CharSequence failMessage) {
        // The defaults give no retry button and hide the content, which also clears the loading
        // layer's background.
        loadingFail(failMessage, false, true);
    }

    public final void loadingFail(@Nullable CharSequence failMessage, boolean canRetry, boolean hideContent) {
        loadingLayout.setVisibility(View.GONE);
        if (contentContainer != null) {
            contentContainer.setVisibility(hideContent ? View.INVISIBLE : View.VISIBLE);
            // loadingStart later checks this background when deciding whether to hide content, so
            // with the content hidden the loading layer gets none.
            setLoadingLayoutBackground(hideContent ? null : new ColorDrawable(ContextCompat.getColor(getContext(), R.color.black_transparent)));
        }
        failMessageView.setText(failMessage);
        failMessageView.setVisibility(failMessageView.getText().length() > 0 ? View.VISIBLE : View.GONE);
        // The retry button shows only when canRetry is true; its click handler comes from
        // setOnFailButtonClickListener.
        retryButton.setVisibility(canRetry ? View.VISIBLE : View.GONE);
        failLayout.setVisibility(View.VISIBLE);
    }


    public void setOnFailButtonClickListener(OnClickListener listener) {
        retryButton.setOnClickListener(listener);
    }

    @SuppressWarnings({"deprecation", "unused"})
    public void setLoadingLayoutBackground(Drawable d) {
        loadingLayout.setBackgroundDrawable(d);
    }
}
