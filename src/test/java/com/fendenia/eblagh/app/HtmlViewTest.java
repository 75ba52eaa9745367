package com.fendenia.eblagh.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.ServerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlViewTest extends ServerTest {
    @Test
    public void aboutPageLinksOpenReleaseNotesAndFeedback() {
        // opened as the drawer's About item opens it
        HtmlViewActivity about = Robolectric.buildActivity(HtmlViewActivity.class, new Intent()
                .putExtra("title", "About").putExtra("asset_html", "about.html")).setup().get();
        WebView page = (WebView) about.findViewById(R.id.html_view);
        // The page is loaded as a string through loadDataWithBaseURL, so the shadow hands back the
        // HTML itself rather than a URL.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("app://release_note") && html.contains("app://feedback"));
        // the Persian letters joined too: الکترونیک
        assertTrue(html.contains("\uFE8D\uFEDF\uFB91\uFE98\uFEAE\uFEED\uFEE7\uFBFF\uFB8F"));
        WebViewClient client = shadowOf(page).getWebViewClient();

        // True means the client handled the link itself instead of letting the WebView load it;
        // the handling starts an activity, read next.
        assertTrue(client.shouldOverrideUrlLoading(page, "app://release_note"));
        Intent notes = shadowOf(about).getNextStartedActivity();
        assertEquals(HtmlViewActivity.class.getName(), notes.getComponent().getClassName());
        HtmlViewActivity notesPage = Robolectric.buildActivity(HtmlViewActivity.class, notes).setup().get();
        assertEquals(notesPage.getString(R.string.new_changes), notesPage.getTitle().toString());
        WebView notesView = (WebView) notesPage.findViewById(R.id.html_view);
        String notesHtml = shadowOf(notesView).getLastLoadDataWithBaseURL().data;
        // The notes page must load its own non-empty HTML, not the about page again.
        assertTrue(notesHtml.length() > 0 && !notesHtml.equals(html));

        assertTrue(client.shouldOverrideUrlLoading(page, "app://feedback"));
        Intent feedback = shadowOf(about).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
    }
}
