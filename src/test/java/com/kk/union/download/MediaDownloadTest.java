/*
 * Runs FileDownloader against a local HttpServer that the HostRewriter setting routes requests to,
 * with a 5000-byte partial file already in the save directory. The server answers /cdn/ from DATA,
 * honouring the start of a Range header, and records every Range header it sees.
 * MediaDownloadBroadcaster reports the end of the download through a local broadcast, which the
 * test collects. The test then checks the resume header, the complete target file, the size stored
 * in DownloadMediaTable and that the url no longer counts as running. startServer and stopServer
 * set and clear the system property around each test.
 */
package com.kk.union.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.kk.downloader.FileDownloader;
import com.kk.union.net.queue.HostRewriter;
import com.kk.union.provider.DownloadMediaTable;
import com.kk.union.util.AppConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A media download reported by the app's MediaDownloadBroadcaster, from a local server that
 * kkunion.backend points the cdn host at; an earlier part is resumed with a Range request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaDownloadTest {
    /**
     * Filled in startServer with i*31 cut to a byte, so every offset has a known value; e.g. index
     * 10 holds 310 & 0xFF = 54.
     */
    private static final byte[] DATA = new byte[200000];
    private HttpServer server;
    /**
     * Synchronized because the server's handler thread adds entries while the test thread reads
     * them.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) (i * 31);
        }
        // Port 0 lets the system choose a free port; the actual port is read back for the
        // property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cdn/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // String.valueOf stores a missing header as the text "null", so requests without Range
            // are recorded too.
            ranges.add(String.valueOf(range));
            // Only the start of a bytes=N- header is used, and any end value is ignored. For
            // example, bytes=5000- gives 5000, and the reply is the remaining 195000 bytes with
            // status 206; with no header, all 200000 bytes go out with 200.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            exchange.sendResponseHeaders(range == null ? 200 : 206, DATA.length - from);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(DATA, from, DATA.length - from);
            }
        });
        server.start();
        // From here on, the app's requests go to this server.
        System.setProperty(HostRewriter.SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
        AppConfig.appContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        System.clearProperty(HostRewriter.SETTING);
        server.stop(0);
    }

    @Test
    public void partialDownloadResumesAndIsRecorded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The example host is never contacted; the rewrite setting sends the request to the local
        // server.
        String url = "http://cdn.example/audio/unit1.mp3";
        File saveDir = new File(context.getFilesDir(), "download");
        saveDir.mkdirs();
        // The partial file holds the first 5000 bytes, matching the 5000 passed to download, so
        // the transfer has to resume at that offset.
        Files.write(new File(saveDir, "unit1.mp3").toPath(), Arrays.copyOf(DATA, 5000));
        File target = new File(context.getFilesDir(), "media/unit1");

        final List<Boolean> finished = new ArrayList<Boolean>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                finished.add(intent.getBooleanExtra("param_download_result", false));
            }
        }, new IntentFilter("com.kk.union.action.broadcast_download_media_finished"));

        new FileDownloader().download(context, url, 5000, saveDir.getPath() + "/", target.getPath(),
                new DownloadOptions(), new MediaDownloadBroadcaster());
        // Up to 500 rounds of idle and a 10 ms sleep, about five seconds, for the broadcast to
        // arrive through the main looper.
        for (int i = 0; i < 500 && finished.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // Exactly one finished broadcast arrived, and it reported success.
        assertEquals(Collections.singletonList(true), finished);
        // The first request asked to resume from byte 5000 instead of starting over.
        assertEquals("bytes=5000-", ranges.get(0));
        // The target holds all of DATA, so the 5000 old bytes and the 195000 new ones were joined
        // in order.
        assertArrayEquals(DATA, Files.readAllBytes(target.toPath()));
        // The media table records the full length as downloaded for this url.
        assertEquals(DATA.length, DownloadMediaTable.queryByDownloadUrl(context, url).localDownloadedSize);
        assertTrue(!FileDownloader.isRunning(url));
    }
}
