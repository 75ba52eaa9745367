/*
 * Checks that the test run uses the app's ProjApp, that the target SDK stays below 23, that the
 * launcher screen starts with its notice list, and that a short toast made through UIUtils keeps
 * its text.
 */
package com.fendenia.eblagh.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fendenia.eblagh.util.UIUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsAndLauncherOpens() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ProjApp);
        // no runtime permission is asked and file:// URIs are shared: both hold below target 23
        assertTrue(RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion < 23);
        // setupActivity runs create, start and resume, so a screen that fails to start fails the
        // test here.
        NewENoticeActivity activity = Robolectric.setupActivity(NewENoticeActivity.class);
        assertTrue(activity.findViewById(com.fendenia.eblagh.R.id.notice_list) != null);
        UIUtils.makeShortToast(activity, "x").show();
        assertEquals("x", ShadowToast.getTextOfLatestToast());
    }
}
