package backend;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.kk.union.net.queue.HostRewriter;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs the backend replacement on a free port for one test and points the app's hosts at it
 * (setting kkunion.backend).
 */
public class BackendRule extends ExternalResource {
    private BackendServer server;

    @Override
    protected void before() throws Throwable {
        server = BackendServer.start(0);
        System.setProperty(HostRewriter.SETTING, server.url());
    }

    @Override
    protected void after() {
        System.clearProperty(HostRewriter.SETTING);
        server.stop();
    }

    /** The text served at url, e.g. the page a WebView was given. */
    public static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs the main looper (where Volley delivers) until done[0] is set, for at most 10 s.
     */
    public static void await(Object[] done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (done[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
