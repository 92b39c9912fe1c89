/*
 * Sends requests through the app's disk Volley queue to the backend replacement and checks how
 * replies are decoded into PressInfo. Both listeners write into one shared slot that
 * BackendRule.await waits on, so a success leaves a PressInfo there and a failure leaves a
 * VolleyError. One test expects a decoded press list with one entry, and the other expects an
 * error when the reply body is not AES.
 */
package com.kk.union.kkyingyuk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.kkyingyuk.bean.PressInfo;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.util.BlobDecoder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendRule;

/**
 * AES replies of the backend replacement through the app's Volley queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseDecryptRequestTest {
    @Rule
    public BackendRule backend = new BackendRule();
    /**
     * One slot shared by both listeners; afterwards, its type tells whether the request succeeded
     * or failed.
     */
    private final Object[] result = new Object[1];
    private final Response.Listener<PressInfo> listener = new Response.Listener<PressInfo>() {
        @Override
        public void onResponse(PressInfo response) {
            result[0] = response;
        }
    };
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            result[0] = error;
        }
    };

    @Before
    public void setUp() {
        // BlobDecoder is initialised with the application before any request is queued.
        BlobDecoder.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pressListOfTheAskedGrade() throws Exception {
        add(new EnglishPressListRequest(0, 2, "kkunion", listener, errorListener));
        PressInfo info = (PressInfo) result[0];
        assertEquals(200, info.status);
        assertEquals(1, info.data.presss.size());
        assertEquals("外研版", info.data.presss.get(0).name);
    }

    @Test
    public void aBodyThatIsNotAesIsAnError() throws Exception {
        // The base request is pointed straight at this address, whose reply is not AES, so
        // decoding fails and the error listener fills the slot.
        add(new BaseDecryptRequest<>(PressInfo.class, "https://app.example/api/yuwen/press/list.do",
                listener, errorListener));
        assertTrue(result[0] instanceof VolleyError);
    }

    /**
     * Queues the request on the disk queue and waits in BackendRule.await until the shared slot is
     * set; callers then read result[0].
     */
    private void add(BaseDecryptRequest<PressInfo> request) throws InterruptedException {
        VolleyQueues.getDiskQueue(RuntimeEnvironment.getApplication()).add(request);
        BackendRule.await(result);
    }
}
