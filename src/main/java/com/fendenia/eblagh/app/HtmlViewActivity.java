package com.fendenia.eblagh.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.util.PersianReshape;
import com.fendenia.util.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;

public class HtmlViewActivity extends BaseToolbarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            String title = getIntent().getStringExtra("title");
            setTitle(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_html_view);

        WebView view = (WebView) findViewById(R.id.html_view);
        view.setWebViewClient(webViewClient);

        try {
            StringBuilder builder = new StringBuilder();
            String assetHtml = getIntent().getStringExtra("asset_html");
            InputStream in = getAssets().open(assetHtml);

            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;

            // readLine drops line terminators, so the lines are joined with no separator between
            // them.
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }
            br.close();
            String html = builder.toString();

            html = PersianReshape.reshape(html);
            // NFC first composes characters, then every nonspacing mark (Unicode category Mn) that
            // remains is removed.
            html = Normalizer.normalize(html, Normalizer.Form.NFC).replaceAll("\\p{Mn}", "");
            html = TextUtils.reshapeToPersianDigit(html);
            html = TextUtils.removeSemiSpaces(html);

            // The asset base URL makes relative links and resources in the page resolve against
            // the assets folder.
            view.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        } catch (Exception e) {
            // Any failure above, such as a missing extra or asset, only prints the exception and
            // leaves the WebView empty.
            e.printStackTrace();
        }
    }

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            // app: links are dispatched on their host; an app: link with any other host falls
            // through to the default handling below.
            if (scheme.equalsIgnoreCase("app")) {
                if (uri.getHost().equalsIgnoreCase("feedback")) {
                    UICommons.showFeedback(HtmlViewActivity.this);
                    result = true;
                }
                else if (uri.getHost().equalsIgnoreCase("release_note")) {
                    UICommons.showReleaseNote(HtmlViewActivity.this);
                    result = true;
                }
            }
            else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));

                result = true;
            }

            if (!result) {
                // When no branch above handled the URL, the default WebViewClient decision
                // applies, which lets the WebView load it.
                result = super.shouldOverrideUrlLoading(view, url);
            }

            return result;
        }
    };
}
