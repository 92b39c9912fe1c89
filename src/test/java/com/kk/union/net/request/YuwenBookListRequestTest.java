/*
 * Sends a YuwenBookListRequest through the disk queue to the backend served by BackendRule and
 * checks the parsed YuwenBook. For the arguments 1 and 3, the response must hold six books, and
 * the first must have id 201 and the grade name 一年级.
 */
package com.kk.union.net.request;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.android.volley.Response;
import com.kk.union.net.queue.VolleyQueues;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendRule;

/**
 * A plain JSON list from the backend replacement, filtered by the request's parameters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YuwenBookListRequestTest {
    /**
     * The rule sets up the backend for each test method in this class.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void booksOfTheAskedPress() throws Exception {
        // A one-slot array works as a holder that the listener fills and BackendRule.await
        // watches.
        final Object[] result = new Object[1];
        // The two int arguments decide which books the backend returns, so changing them changes
        // every expected value below.
        VolleyQueues.getDiskQueue(RuntimeEnvironment.getApplication()).add(new YuwenBookListRequest(1, 3,
                new Response.Listener<YuwenBookListRequest.YuwenBook>() {
                    @Override
                    public void onResponse(YuwenBookListRequest.YuwenBook response) {
                        result[0] = response;
                    }
                }, null));
        BackendRule.await(result);

        // The cast matches the listener's type, which is the only thing that writes the slot.
        YuwenBookListRequest.YuwenBook books = (YuwenBookListRequest.YuwenBook) result[0];
        assertEquals(6, books.data.size());
        assertEquals(201, books.data.get(0).id);
        assertEquals("一年级", books.data.get(0).gradeName);
    }
}
