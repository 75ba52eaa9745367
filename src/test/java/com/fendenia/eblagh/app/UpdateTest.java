/*
 * Tests the update offer against the replacement server. The server offers version 12, and the
 * launcher screen's check sends the update broadcast. offered() hands that broadcast to the
 * screen's receiver and returns the offer dialog that results. In the first test, accepting the
 * offer leads to a download and an install intent for the fetched apk. In the second, the first
 * check runs with no network; a later resume checks again, and the download is cancelled right
 * after it is accepted. bindUpdateService() is called before the screen is built so that a bind
 * from the flow finds the service's binder.
 */
package com.fendenia.eblagh.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.eblagh.ServerTest;
import com.fendenia.eblagh.TestSupport;
import com.fendenia.eblagh.app.update.UpdateService;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends ServerTest {
    @Test
    public void offeredUpdateIsDownloadedAndInstalled() throws Exception {
        // Version 12 is what the offer text and the apk's version.txt are later checked against.
        server.offerUpdate(12, false);
        bindUpdateService();
        NewENoticeActivity activity = Robolectric.buildActivity(NewENoticeActivity.class).setup().get();
        ((MaterialDialog) offered(activity)).getActionButton(DialogAction.POSITIVE).performClick();

        Application app = RuntimeEnvironment.getApplication();
        Intent install = null;
        // At most 100 rounds, each sleeping 100 ms inside idle(), so about 10 s. Each round drains
        // every started activity and keeps only the VIEW intent, since other activities may be
        // started first.
        for (int i = 0; i < 100 && install == null; i++) {
            TestSupport.idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null)
                if (Intent.ACTION_VIEW.equals(started.getAction()))
                    install = started;
        }
        assertNotNull("no install intent", install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // By the time the install intent is started, the progress dialog has reached 100.
        assertEquals(100, ((MaterialDialog) ShadowDialog.getLatestDialog()).getCurrentProgress());
        // The intent's data path is the downloaded apk on disk. Its version.txt entry holding "12"
        // shows that it is the offered update.
        File apk = new File(install.getData().getPath());
        assertTrue(apk.isFile());
        try (ZipFile zip = new ZipFile(apk)) {
            assertEquals("12", IOUtils.toString(zip.getInputStream(zip.getEntry("version.txt")), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void checkWithoutNetworkLetsALaterCheckRunAndCancelBeforeBindingIsSafe() throws Exception {
        server.offerUpdate(12, false);
        bindUpdateService();
        ConnectivityManager manager = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored once the screen's first check has run
        // without one.
        NetworkInfo network = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        connectivity.setActiveNetworkInfo(null);
        // setup() runs the screen's first check with no active network. Restoring the network and
        // then pausing and resuming gives a later check, which offered() waits for.
        ActivityController<NewENoticeActivity> controller = Robolectric.buildActivity(NewENoticeActivity.class).setup();
        connectivity.setActiveNetworkInfo(network);
        controller.pause().resume();

        ((MaterialDialog) offered(controller.get())).getActionButton(DialogAction.POSITIVE).performClick();
        // Cancel before the update service is bound: nothing is downloaded nor installed.
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // About 3 s of idling gives any download time to finish and start an install.
        for (int i = 0; i < 30; i++)
            TestSupport.idle();
        Intent started;
        // Every started activity is drained, and none may be a VIEW intent, the one an install
        // would start.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            assertFalse(Intent.ACTION_VIEW.equals(started.getAction()));
    }

    private static void bindUpdateService() {
        // The system's part of bindService: the created service hands its binder to the caller.
        Application app = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate before onBind hands out its binder.
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
                service.onBind(new Intent(app, UpdateService.class)));
    }

    private static Dialog offered(NewENoticeActivity activity) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent broadcast = null;
        // Polls up to 100 idle rounds. getBroadcastIntents keeps every broadcast sent, so the last
        // one with the update action is taken.
        for (int i = 0; i < 100 && broadcast == null; i++) {
            TestSupport.idle();
            for (Intent sent : shadowOf(app).getBroadcastIntents())
                if ("com.fendenia.eblagh.updateBroadcast".equals(sent.getAction()))
                    broadcast = sent;
        }
        assertNotNull("no update broadcast", broadcast);
        // The system's part: Android hands a receiver the context that registered it, the screen,
        // where Robolectric hands it the screen's base context.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
            if (wrapper.getContext() == activity.getBaseContext() && wrapper.getIntentFilter().hasAction(broadcast.getAction()))
                wrapper.getBroadcastReceiver().onReceive(activity, broadcast);
        TestSupport.idle();
        Dialog offer = ShadowDialog.getLatestDialog();
        // The latest dialog must be a showing MaterialDialog whose text names the offered version
        // 12.
        assertTrue("no update offered", offer instanceof MaterialDialog && offer.isShowing());
        assertTrue(((MaterialDialog) offer).getContentView().getText().toString().contains("12"));
        return offer;
    }
}
