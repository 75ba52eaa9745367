/*
 * Covers the first-start intro and the feedback form. On the first start, the main screen should
 * start IntroActivity; stepping through with next and then done finishes it and records the intro
 * as visited in Configuration, so a second main screen starts no intro. The feedback tests fill
 * the form and check what send does: either it wraps an ACTION_SEND intent in a chooser and
 * finishes, or, when the subject is empty, it shows a toast and starts nothing.
 */
package com.fendenia.eblagh.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.ServerTest;
import com.fendenia.eblagh.TestSupport;
import com.fendenia.eblagh.app.intro.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntroAndFeedbackTest extends ServerTest {
    @Test
    public void introAtFirstStartOnly() {
        Intent intro = startedIntro(Robolectric.buildActivity(NewENoticeActivity.class).setup().get());
        assertNotNull("first start shows no intro", intro);

        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        // Each idle lets the work posted by a click run before the next click or check.
        introActivity.findViewById(R.id.next).performClick();
        TestSupport.idle();
        introActivity.findViewById(R.id.done).performClick();
        TestSupport.idle();
        assertTrue(introActivity.isFinishing());
        // This stored flag is what keeps later main screens from starting the intro.
        assertTrue(Configuration.getInstance().isIntroVisited());

        assertNull("later start shows the intro", startedIntro(Robolectric.buildActivity(NewENoticeActivity.class).setup().get()));
    }

    @Test
    public void feedbackIsSentWithSubjectAndMessage() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edt_subect)).setText("Subject one");
        ((EditText) activity.findViewById(R.id.edt_message)).setText("Message one");
        activity.findViewById(R.id.send).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT, so subject and text are read
        // from that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Subject one", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Message one", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackWithoutSubjectShowsMessage() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edt_message)).setText("Message one");
        activity.findViewById(R.id.send).performClick();

        assertEquals(activity.getString(R.string.message_write_subject), ShadowToast.getTextOfLatestToast());
        // Null means the empty subject stopped the send before any intent was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Idles first so that starts posted during setup are queued, then empties all started intents,
     * keeping the last one that names IntroActivity. Intents without a component are skipped, so
     * getClassName is never called on null. It returns null when no intro was started.
     */
    private static Intent startedIntro(Activity activity) {
        TestSupport.idle();
        Intent intro = null;
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null)
            if (started.getComponent() != null && started.getComponent().getClassName().equals(IntroActivity.class.getName()))
                intro = started;
        return intro;
    }
}
