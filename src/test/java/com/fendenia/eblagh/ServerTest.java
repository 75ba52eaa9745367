package com.fendenia.eblagh;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.EnoticeServer;

/**
 * A test of the app against the replacement server, started before each test and stopped after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected EnoticeServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
