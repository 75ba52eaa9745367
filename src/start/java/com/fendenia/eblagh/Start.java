/*
 * Each named step runs inside step, which prints a failure and continues with the next step. Later
 * steps rely on the state of earlier ones, since main and the stack carry over between them.
 * Activities sit on a stack of controllers: next waits for the intent the app started, open builds
 * that activity and pauses the one below, and back and close finish and destroy the top one.
 * settle advances the main looper, draws the top activity and serves sync requests through
 * TestSupport until the running sync's latch reaches zero. shoot prints the visible texts of the
 * top window and saves a numbered PNG.
 */
package com.fendenia.eblagh;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.fendenia.eblagh.account.Accounts;
import com.fendenia.eblagh.account.AuthenticateActivity;
import com.fendenia.eblagh.account.OtpFragment;
import com.fendenia.eblagh.app.BrowseENoticeActivity;
import com.fendenia.eblagh.app.CachedENoticeActivity;
import com.fendenia.eblagh.app.Configuration;
import com.fendenia.eblagh.app.DrawerActivity;
import com.fendenia.eblagh.app.ENoticeActivity;
import com.fendenia.eblagh.app.FeedbackActivity;
import com.fendenia.eblagh.app.HtmlViewActivity;
import com.fendenia.eblagh.app.LegalCasesActivity;
import com.fendenia.eblagh.app.NewENoticeActivity;
import com.fendenia.eblagh.app.NoticeDocumentViewActivity;
import com.fendenia.eblagh.app.intro.IntroActivity;
import com.fendenia.eblagh.app.setting.SettingActivity;
import com.github.paolorotolo.appintro.R.id;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import stubserver.EnoticeServer;

/**
 * The README's start command: the app from its launcher activity against the replacement server, doing the
 * system's part (starting activities, results, syncs, frames); prints each screen and draws it to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {
    /**
     * Emptied at the start of run; shoot writes its numbered PNGs here.
     */
    private final File dir = new File("target/screens");
    /**
     * The back stack as maintained here, with the top first: open pushes onto it, and back and the
     * CLEAR_TOP case pop from it.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity that drawer steps return to; it becomes the list screen once sign-in is done.
     */
    private Activity main;
    /**
     * Latch of the sync now running, or null; settle keeps looping while it is set, and starts no
     * second sync.
     */
    private CountDownLatch sync;
    /**
     * The last toast text printed, so that each toast is printed only once.
     */
    private String toast;
    /**
     * Counter that gives each screenshot its two-digit prefix, in the order taken.
     */
    private int shots;

    @Test
    public void run() throws Exception {
        dir.mkdirs();
        for (File f : dir.listFiles()) f.delete();
        EnoticeServer server = TestSupport.startServer();
        System.out.println("server at " + server.getUrl());
        // The launcher activity is opened from the package manager's launch intent and becomes
        // main.
        step("launcher", () -> shoot(main = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())), null));
        step("intro", () -> {
            Activity intro = open(next(IntroActivity.class));
            shoot(intro, "1");
            intro.findViewById(id.next).performClick();
            settle();
            shoot(intro, "2");
            intro.findViewById(id.done).performClick();
            // Done finishes the intro, so it is popped and main is resumed.
            back();
            System.out.println("   agreement accepted: " + Configuration.getInstance().isAgreementAccepted());
        });
        step("sign-up", () -> {
            Intent request = next(AuthenticateActivity.class);
            AppCompatActivity auth = (AppCompatActivity) open(request);
            // The fields are filled as id and text pairs.
            type(auth.getWindow().getDecorView(), R.id.edt_nationality_code, "0012345678", R.id.edt_password, "Pass1234");
            shoot(auth, "sign-up");
            auth.findViewById(R.id.btn_submit).performClick();
            waitFor("OTP page", () -> auth.getSupportFragmentManager().findFragmentByTag(OtpFragment.TAG) != null);
            settle();
            shoot(auth, "otp");
            View otp = auth.getSupportFragmentManager().findFragmentByTag(OtpFragment.TAG).getView();
            // The code this server issued for the national code is read back from the server and
            // typed into the OTP page.
            type(otp, R.id.edt_password, server.getLastOtp("0012345678"));
            otp.findViewById(R.id.btn_submit).performClick();
            waitFor("sign-in", auth::isFinishing);
            // The finished activity's result code and intent are delivered to main directly, as
            // the system would deliver them on return.
            shadowOf(main).receiveResult(request, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
            shoot(main = open(next(NewENoticeActivity.class)), "drawer");
            ((DrawerActivity) main).getDrawer().closeDrawer();
            // Lets the drawer's closing finish before the list is captured.
            settle();
            shoot(main, "list");
        });
        step("download", () -> {
            main.findViewById(R.id.btn_download).performClick();
            shoot(open(next(NoticeDocumentViewActivity.class)), null);
            // Returns from the document viewer to main, so the list is captured again after the
            // download.
            back();
            shoot(main, "after");
        });
        step("visited, star one", () -> drawer(R.id.action_visited_enotices, ENoticeActivity.class).findViewById(R.id.btn_favorite).performClick());
        step("favourites", () -> drawer(R.id.action_favorite_verdicts, CachedENoticeActivity.class));
        step("browse", () -> {
            View v = drawer(R.id.action_browse_verdicts, BrowseENoticeActivity.class).findViewById(R.id.view_browse_by_dossier_no);
            type(v, R.id.edt_dossier_no, "9909982112300145", R.id.edt_sub_row, "1", R.id.edt_password, "7351");
            v.findViewById(R.id.btn_submit).performClick();
            // Waits until a download button exists anywhere in the window, which signals that
            // results have arrived.
            waitFor("results", () -> v.getRootView().findViewById(R.id.btn_download) != null);
            settle();
            // The top of the stack is the browse screen, now showing results.
            shoot(stack.peek().get(), "results");
        });
        step("legal cases", () -> {
            ((ViewGroup) drawer(R.id.action_legal_cases, LegalCasesActivity.class).findViewById(R.id.menu_layout)).getChildAt(0).performClick();
            // The first entry in the menu layout opens the PDF viewer, which is then captured.
            shoot(open(next(MuPDFActivity.class)), null);
        });
        step("about, feedback", () -> {
            WebView w = (WebView) drawer(R.id.action_about, HtmlViewActivity.class).findViewById(R.id.html_view);
            // The WebView's client is handed the feedback link directly, as if it had been tapped,
            // and next then waits for the activity it starts.
            shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "app://feedback");
            shoot(open(next(FeedbackActivity.class)), null);
        });
        step("settings", () -> drawer(R.id.action_setting, SettingActivity.class));
        server.stop();
        System.out.println("screens in " + dir.getAbsolutePath());
    }

    /**
     * A failure prints its whole cause chain, keeping only stack frames from classes whose names
     * start with com., and does not stop the later steps.
     */
    private void step(String name, ThrowingRunnable step) {
        System.out.println("-- " + name);
        try {
            step.run();
        } catch (Throwable e) {
            for (System.out.println("!! " + name + " failed:"); e != null; e = e.getCause()) {
                System.out.println("   " + e);
                for (StackTraceElement t : e.getStackTrace())
                    if (t.getClassName().startsWith("com.")) System.out.println("     at " + t);
            }
        }
    }

    /**
     * Pops back to main first, so each drawer destination opens directly over it; the destination
     * activity is then taken from the started intents and captured.
     */
    private Activity drawer(int item, Class<? extends Activity> type) throws Exception {
        while (stack.peek().get() != main) back();
        ((DrawerActivity) main).getDrawer().setSelection(item, true);
        Activity a = open(next(type));
        shoot(a, null);
        return a;
    }

    private Activity open(Intent intent) throws Exception {
        // The class is taken from the intent's component, so each intent handled here must name
        // its activity explicitly.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // For CLEAR_TOP with that class already on the stack, activities are closed down to and
        // including the existing one, and a new one is then built on top.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && stack.stream().anyMatch(c -> c.get().getClass() == type))
            while (close(stack.pop()) != type) ;
        // The activity below is only paused, not stopped, before the new one is pushed over it.
        if (!stack.isEmpty()) stack.peek().pause();
        // setup drives the new activity through create, start and resume and makes it visible.
        stack.push(Robolectric.buildActivity(type, intent).setup());
        settle();
        return stack.peek().get();
    }

    /**
     * At least two controllers must be on the stack, since the one left on top is resumed.
     */
    private void back() throws Exception {
        close(stack.pop());
        stack.peek().resume();
        settle();
    }

    private Class<?> close(ActivityController<? extends Activity> c) {
        c.get().finish();
        // Returns the closed activity's class, which the CLEAR_TOP loop in open compares with the
        // target.
        return c.pause().stop().destroy().get().getClass();
    }

    /**
     * Drains every queued started intent on each poll and keeps the first one of the wanted class;
     * the other intents are only printed, so they are gone afterwards.
     */
    private Intent next(Class<?> type) throws Exception {
        // A one-element array, so the lambda can assign the intent it finds.
        Intent[] found = {null};
        waitFor(type.getSimpleName(), () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) // newest first; older ones lie below
                if (found[0] == null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
                else System.out.println("   also started: " + i.getComponent().getShortClassName());
            return found[0] != null;
        });
        return found[0];
    }

    private void waitFor(String what, Callable<Boolean> check) throws Exception {
        // Checks first, then advances the main looper by 25 ms and sleeps 25 ms between checks,
        // for up to 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !check.call(); Thread.sleep(25)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    /** Runs posted work, draws frames and runs any sync the app requested, for a while. */
    private void settle() throws Exception {
        // Runs for at least one second, and longer while a sync is running, so that a sync's work
        // finishes before the step goes on.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end || sync != null; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (!stack.isEmpty()) draw(stack.peek().get());
            // A finished sync's latch is dropped, which lets the loop end or a new sync start.
            if (sync != null && sync.getCount() == 0) sync = null;
            final Account account = Accounts.getInstance().getCurrentAccount();
            final ShadowContentResolver.Status s = account == null ? null : ShadowContentResolver.getStatus(account, Accounts.AUTHORITY, true);
            // Pending requests are reset to zero, so any number of them lead to one sync, started
            // with the extras the status holds.
            if (sync == null && s != null && s.syncRequests > 0) {
                s.syncRequests = 0;
                System.out.println("   sync " + s.syncExtras.getInt("sync_request"));
                sync = TestSupport.startSync(account, s.syncExtras);
            }
        }
        // Only a toast text that differs from the last one printed is shown.
        String t = ShadowToast.getTextOfLatestToast();
        if (t != null && !t.equals(toast)) System.out.println("   toast: " + (toast = t));
    }

    /**
     * Renders the decor view into a new bitmap of its current size; settle uses this to draw
     * frames, and shoot saves the result.
     */
    private static Bitmap draw(Activity a) {
        View decor = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Arguments alternate view id and text, searched for under root.
     */
    private static void type(View root, Object... fieldsAndTexts) {
        for (int i = 0; i < fieldsAndTexts.length; i += 2)
            ((EditText) root.findViewById((Integer) fieldsAndTexts[i])).setText((String) fieldsAndTexts[i + 1]);
    }

    private void shoot(Activity a, String label) throws Exception {
        // For example, the intro's first shot, the second of the run, is named 02-IntroActivity-1.
        String name = String.format("%02d-%s%s", ++shots, a.getClass().getSimpleName(), label == null ? "" : "-" + label);
        System.out.println("== " + name + ": " + texts(a.getWindow().getDecorView(), new ArrayList<>()));
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that is still showing has its texts printed, but it is not in the PNG, which
        // draws only the activity's own window.
        if (d != null && d.isShowing()) System.out.println("   dialog: " + texts(d.getWindow().getDecorView(), new ArrayList<>()));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            draw(a).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static boolean onScreen(View v) { // also for a WebView, which has no height under Robolectric
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        // A view counts as on screen when its left edge lies within the root's width; for example,
        // x = 360 in a 360-pixel root does not.
        return xy[0] >= 0 && xy[0] < v.getRootView().getWidth();
    }

    private static String texts(View v, List<String> out) {
        // Views that are invisible or gone are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return "";
        // A TextView contributes its text with line breaks turned into spaces, or its hint in
        // brackets when it is empty; EditText fields are included because they are TextViews.
        if (v instanceof TextView && v.getGlobalVisibleRect(new Rect())) {
            TextView t = (TextView) v;
            if (t.length() > 0) out.add(t.getText().toString().replace('\n', ' '));
            else if (t.getHint() != null) out.add("[" + t.getHint() + "]");
        } else if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null && onScreen(v)) {
            // The HTML last passed to loadDataWithBaseURL is printed with its tags removed and
            // runs of whitespace collapsed to single spaces.
            out.add("html: " + shadowOf((WebView) v).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        } else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        // Every recursive call returns the join of the shared list, but only the outermost call's
        // result is used.
        return String.join(" | ", out);
    }
}
