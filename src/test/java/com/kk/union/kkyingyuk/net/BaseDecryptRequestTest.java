package com.kk.union.kkyingyuk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.kkyingyuk.bean.PressInfo;
import com.kk.union.net.queue.HostRewriter;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.util.BlobDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendServer;

/**
 * AES replies of the backend replacement through the app's Volley queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseDecryptRequestTest {
    private BackendServer server;
    private Object result;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
        System.setProperty(HostRewriter.SETTING, server.url());
        BlobDecoder.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        System.clearProperty(HostRewriter.SETTING);
        server.stop();
    }

    @Test
    public void decodesTheAesReplyForTheAskedGrade() throws Exception {
        send("https://english.example/api/press/list.do?stage=1&grade=2");
        PressInfo info = (PressInfo) result;
        assertEquals(200, info.status);
        assertEquals(1, info.data.presss.size());
        assertEquals("外研版", info.data.presss.get(0).name);
    }

    @Test
    public void aPlainJsonReplyIsAnError() throws Exception {
        send("https://app.example/api/yuwen/press/list.do?stage=1");
        assertNotNull(((VolleyError) result).getMessage());
    }

    private void send(String url) throws InterruptedException {
        VolleyQueues.getDiskQueue(RuntimeEnvironment.getApplication()).add(
                new BaseDecryptRequest<>(PressInfo.class, url, new Response.Listener<PressInfo>() {
                    @Override
                    public void onResponse(PressInfo response) {
                        result = response;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        result = error;
                    }
                }));
        long end = System.currentTimeMillis() + 10000;
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
