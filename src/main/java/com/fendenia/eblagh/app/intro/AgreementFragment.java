/*
 * An intro slide that shows a bundled HTML agreement in a WebView and lets the intro pager recolor
 * it. onCreateView reads the asset as UTF-8, reshapes and cleans the Persian text, and loads it.
 * It keeps the WebView in a field so setBackgroundColor can tint it later.
 */
package com.fendenia.eblagh.app.intro;

import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.fendenia.eblagh.R;
import com.fendenia.eblagh.util.PersianReshape;
import com.fendenia.util.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;

public class AgreementFragment extends Fragment implements ISlideBackgroundColorHolder {
    private WebView webView;

    public AgreementFragment() {
    }

    /**
     * The Bundle is never attached, so getArguments in onCreateView returns whatever the caller
     * set, not this one.
     */
    public static AgreementFragment newInstance() {
        final AgreementFragment fragment = new AgreementFragment();
        final Bundle args = new Bundle();
        // Can set params here
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Can get params here
        final View rootView = inflater.inflate(R.layout.fragment_agreement, container, false);

        // Stored so setBackgroundColor can reach it; before the view exists the field is null and
        // tinting is skipped.
        webView = rootView.findViewById(R.id.webview);

        try {
            final StringBuilder buf = new StringBuilder();
            final InputStream stream = getContext().getAssets().open("agreement.html");
            final BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

            String line;
            while ((line = in.readLine()) != null) {
                // readLine strips line endings; each is put back, as HTML reads it as a space.
                buf.append(line).append('\n');
            }

            in.close();

            // Order matters: reshape, then NFC composes characters so fewer stay as separate
            // marks, and \p{Mn} removes the nonspacing marks that remain. Digits then become
            // Persian, and semi-spaces are removed last.
            final String html = TextUtils.removeSemiSpaces(TextUtils.reshapeToPersianDigit(
                    Normalizer.normalize(PersianReshape.reshape(buf.toString()), Normalizer.Form.NFC).replaceAll("\\p{Mn}", "")));

            // The asset base URL lets relative links in the HTML resolve to other bundled assets.
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        } catch (Exception e) {
            // Any read error leaves the WebView blank, but the view is still returned.
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public int getDefaultBackgroundColor() {
        // Return the default background color of the slide.
        return ContextCompat.getColor(getContext(), R.color.white);
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        // Set the background color of the view within your slide to which the transition should be applied.
        if(webView != null) {
            webView.setBackgroundColor(backgroundColor);
        }
    }
}
