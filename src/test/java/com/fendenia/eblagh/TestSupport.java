package com.fendenia.eblagh;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.fendenia.eblagh.account.Accounts;
import com.fendenia.eblagh.account.AuthenticateActivity;
import com.fendenia.eblagh.account.SyncAdapterService;
import com.fendenia.eblagh.account.UserInfo;
import com.fendenia.eblagh.app.Configuration;
import com.fendenia.eblagh.app.update.ApplicationUpdate;
import com.fendenia.eblagh.concurrent.TaskResult;
import com.fendenia.eblagh.service.Service;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import stubserver.EnoticeServer;

/**
 * Test support: the replacement server, started on a free loopback port with the app's service-URL
 * setting pointing at it; the app's singletons, which Robolectric would keep from one test to the
 * next; the system's part that Robolectric doesn't do, and the steps several tests take alike.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static EnoticeServer startServer() throws Exception {
        EnoticeServer server = new EnoticeServer();
        server.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("service_preferences", Context.MODE_PRIVATE)
                .edit().putString("service_url", server.getUrl()).commit();
        return server;
    }

    public static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{Service.class, Accounts.class, Configuration.class, ApplicationUpdate.class})
            setStatic(c, "instance", null);
        setStatic(SyncAdapterService.class, "syncAdapter", null);
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper's posted work, gives background work a moment, and runs what it posted.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds, for 10 s at most.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++)
            idle();
        assertTrue(condition.call());
    }

    /**
     * Signs in through the same Service calls the sign-up and OTP pages make and hands the outcome
     * to AuthenticateActivity through its AuthCallback, which stores the account and makes it
     * current.
     */
    public static Account signIn(EnoticeServer server, String nationalCode, String password) {
        return signIn(server, nationalCode, null, password);
    }

    public static Account signIn(EnoticeServer server, String nationalCode, String legalId, String password) {
        TaskResult<String> login = Service.getInstance().login(nationalCode, legalId, password);
        assertTrue(login.isSuccessful());
        String otp = server.getLastOtp(nationalCode);
        TaskResult<Pair<UserInfo, String>> otpLogin = Service.getInstance()
                .loginOtp(nationalCode, legalId, password, otp, login.getResult());
        assertTrue(otpLogin.isSuccessful());
        Robolectric.buildActivity(AuthenticateActivity.class).setup().get().onAuthenticateOtp(nationalCode, legalId,
                password, otp, login.getResult(), otpLogin.getResult().second, otpLogin.getResult().first);
        idle();
        return Accounts.getInstance().getCurrentAccount();
    }

    /**
     * Does the system's part of ContentResolver.requestSync: runs a sync for the account with the
     * extras of the last request and waits for its end.
     */
    public static void runRequestedSync(Account account) throws Exception {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, Accounts.AUTHORITY);
        status.syncRequests = 0;
        assertTrue("the sync finished", startSync(account, status.syncExtras).await(20, TimeUnit.SECONDS));
        idle();
    }

    /**
     * Starts a sync as Android does: binds SyncAdapterService and, as the system, calls startSync on
     * the binder it returns. The latch opens when the adapter reports the sync finished.
     */
    public static CountDownLatch startSync(Account account, Bundle extras) throws RemoteException {
        IBinder binder = Robolectric.buildService(SyncAdapterService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"));
        final CountDownLatch finished = new CountDownLatch(1);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, Accounts.AUTHORITY, account, extras);
        ShadowBinder.setCallingUid(Process.myUid());
        return finished;
    }

    /**
     * Lays the list out on a phone-sized screen and returns the rows it shows.
     */
    public static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    /**
     * Taps the date field and returns the view of the date picker dialog it opened.
     */
    public static View openDatePicker(FragmentActivity activity, View dateField) {
        long now = SystemClock.uptimeMillis();
        dateField.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        dateField.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        DialogFragment picker = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof DialogFragment && fragment.isAdded())
                picker = (DialogFragment) fragment;
        assertNotNull("no date picker", picker);
        return picker.getDialog().getWindow().getDecorView();
    }

    /**
     * Chooses the date as a person would: the year from the picker's year list, the month and day
     * on its wheels, then OK.
     */
    public static void pickDate(FragmentActivity activity, View dateField, int year, int month, int day) {
        View picker = openDatePicker(activity, dateField);
        picker.findViewById(R.id.date_picker_year).performClick();
        idle();
        RecyclerView years = (RecyclerView) picker.findViewById(R.id.recycler_view);
        years.scrollToPosition(year - 1200);
        View yearRow = null;
        for (View row : rows(years))
            if (((TextView) row).getText().toString().equals(String.valueOf(year)))
                yearRow = row;
        assertNotNull("year not in the list", yearRow);
        yearRow.performClick();
        idle();
        ((NumberPicker) picker.findViewById(R.id.date_picker_month)).setValue(month);
        ((NumberPicker) picker.findViewById(R.id.date_picker_day)).setValue(day);
        picker.findViewById(R.id.date_picker_ok).performClick();
        idle();
    }
}
