package com.fendenia.eblagh.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsAndLauncherOpens() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ProjApp);
        NewENoticeActivity activity = Robolectric.setupActivity(NewENoticeActivity.class);
        assertTrue(activity.findViewById(com.fendenia.eblagh.R.id.notice_list) != null);
    }
}
