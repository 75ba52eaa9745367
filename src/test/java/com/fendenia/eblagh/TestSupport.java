package com.fendenia.eblagh;

import android.content.Context;

import com.fendenia.eblagh.account.Accounts;
import com.fendenia.eblagh.app.Configuration;
import com.fendenia.eblagh.app.update.ApplicationUpdate;
import com.fendenia.eblagh.service.Service;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;
import stubserver.EnoticeServer;

/**
 * Test support: Robolectric keeps static state between tests, so the app's singletons are dropped
 * and made again for each test's application; the replacement server is started on a free loopback
 * port and the app's service-URL setting points at it.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static EnoticeServer startServer() throws Exception {
        resetSingletons();
        EnoticeServer server = new EnoticeServer();
        server.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("service_preferences", Context.MODE_PRIVATE)
                .edit().putString("service_url", server.getUrl()).commit();
        return server;
    }

    public static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{Service.class, Accounts.class, Configuration.class, ApplicationUpdate.class})
            setStatic(c, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
