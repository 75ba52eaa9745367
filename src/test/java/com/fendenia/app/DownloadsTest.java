/*
 * Tests the app's download and unzip code against a local HTTP server from com.sun.net.httpserver.
 * Before each test the server binds a free loopback port and serves a 3000-byte body at /f,
 * resuming from the offset in any Range header it gets. It records every request's Range header in
 * ranges, so tests can check what each download asked for. The tests cover DownloaderThread's full
 * and cancelled runs, DownloadTask making missing folders and resuming from its .part file, and
 * IOUtils.extractZipFile making folders that no entry lists. Listener callbacks are recorded as
 * strings and compared against the expected order.
 */
package com.fendenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.fendenia.eblagh.net.DownloadTask;
import com.fendenia.eblagh.net.OnDownloadListener;
import com.fendenia.eblagh.util.IOUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * TemporaryFolder deletes every file under its root after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Its length of 3000 is the number in the expected "connect3000" events.
     */
    private final byte[] body = new byte[3000];
    /**
     * String.valueOf stores a missing header as the text "null".
     */
    private final List<String> ranges = new ArrayList<>();
    private HttpServer server;
    private String url;

    /** Serves body at /f with a fixed Last-Modified, honouring "Range: bytes=N-". */
    @Before
    public void startServer() throws Exception {
        // Each byte is i times 7 cut to a byte, e.g. i 37 gives 259 and so 3, so a shifted or
        // truncated copy fails the byte comparison.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 7);
        // Port 0 lets the system choose a free port, and the real one is read back into url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/f", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // All non-digits are removed, so "bytes=1200-" becomes 1200; without a header the
            // whole body is sent.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.getResponseHeaders().add("Last-Modified", "Wed, 01 Jan 2020 00:00:00 GMT");
            // For 1200 this sends "bytes 1200-2999/3000".
            if (range != null)
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            // A range request gets 206 and the remaining length, 1800 for 1200; otherwise 200 and
            // all 3000 bytes.
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            exchange.getResponseBody().write(body, from, body.length - from);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/f";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Records callbacks as strings. Progress only adds "all" when loaded equals length, and once
     * thread is set, each progress call cancels that thread.
     */
    private static class Events implements DownloaderThread.OnDownloadListener {
        final List<String> list = new ArrayList<>();
        DownloaderThread thread;
        public void onDownloadStart() { list.add("start"); }
        public void onDownloadConnect(long length) { list.add("connect" + length); }
        public void onDownloadProgress(long loaded, long length) {
            if (thread != null) thread.cancel();
            if (loaded == length) list.add("all");
        }
        public void onDownloadComplete(File file) { list.add("complete"); }
        public void onDownloadCancel() { list.add("cancel"); }
        public void onDownloadFail() { list.add("fail"); }
    }

    @Test
    public void downloaderThreadDownloadsAndCancels() throws Exception {
        File out = new File(tmp.getRoot(), "a.bin");
        Events events = new Events();
        DownloaderThread thread = new DownloaderThread(url, out.getPath(), events);
        thread.start();
        // The 10-second limit makes a stuck download fail the assertions instead of blocking the
        // test.
        thread.join(10000);
        assertEquals("[start, connect3000, all, complete]", events.list.toString());
        assertArrayEquals(body, Files.readAllBytes(out.toPath()));

        Events cancelling = new Events();
        // The field is set before start so that the first progress callback can cancel this very
        // thread.
        cancelling.thread = new DownloaderThread(url, out.getPath(), cancelling);
        cancelling.thread.start();
        cancelling.thread.join(10000);
        // Cancelling in the first progress callback is expected to end the run before "all" or
        // "complete".
        assertEquals("[start, connect3000, cancel]", cancelling.list.toString());
    }

    @Test
    public void downloadTaskWithoutListenerMakesFolderAndFile() throws Exception {
        // The folder "new" does not exist yet, so the task has to create it.
        File out = new File(tmp.getRoot(), "new/v.apk");
        // run executes the download on the calling thread, so the file is complete when it
        // returns.
        new DownloadTask(url, out.getPath()).run();
        assertArrayEquals(body, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void downloadTaskResumesPartialFile() throws Exception {
        final String out = new File(tmp.getRoot(), "dir/u.apk").getPath();
        final List<String> events = new ArrayList<>();
        final DownloadTask first = new DownloadTask(url, out).enableResume(true);
        // Both tasks use this class, but progress always cancels first, so the second task, once
        // first is done, runs to completion.
        class Listener implements OnDownloadListener {
            public void onDownloadConnect(long length) { events.add("connect" + length); }
            public void onDownloadProgress(long done, long size) { first.cancel(); }
            public void onDownloadComplete(File file) { events.add("complete"); }
            public void onDownloadFail(Throwable t) { events.add("fail"); }
            public void onDownloadCancel() { events.add("cancel"); }
        }
        first.setDownloadListener(new Listener()).run();
        // A cancelled resumable download leaves its bytes in a file named after the target plus
        // ".part".
        long part = new File(out + ".part").length();
        assertTrue(part > 0 && part < body.length);
        new DownloadTask(url, out).enableResume(true).setDownloadListener(new Listener()).run();
        // The resumed run still reports the full 3000 bytes at connect, though the server sends
        // only what the part lacks.
        assertEquals("[connect3000, cancel, connect3000, complete]", events.toString());
        // The first request had no Range; the second asks from exactly the part's length.
        assertEquals("[null, bytes=" + part + "-]", ranges.toString());
        assertArrayEquals(body, Files.readAllBytes(new File(out).toPath()));
    }

    @Test
    public void extractedZipGetsFoldersItsEntriesDoNotList() throws Exception {
        File zip = tmp.newFile("a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Only the file entry is written, with no entries for docs or docs/2.
            out.putNextEntry(new ZipEntry("docs/2/n.bin"));
            out.write(body);
        }
        File dir = new File(tmp.getRoot(), "out");
        // The zip is passed as a file URI string, and the target folder out does not exist yet.
        IOUtils.extractZipFile(RuntimeEnvironment.getApplication(), Uri.fromFile(zip).toString(), dir.getPath());
        assertArrayEquals(body, Files.readAllBytes(new File(dir, "docs/2/n.bin").toPath()));
    }
}
