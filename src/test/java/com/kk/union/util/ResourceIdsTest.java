/*
 * Looks up string ids by name through ResourceIds, which must match the R constant and resolve to
 * the app's name; unknown names give 0.
 */
package com.kk.union.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    @Test
    public void findsResourcesThatAaptCompiled() {
        Context context = RuntimeEnvironment.getApplication();
        ResourceIds ids = new ResourceIds(context.getResources(), context);
        assertEquals(com.kk.union.R.string.app_name, ids.getStringId("app_name"));
        assertEquals("学习助手", context.getString(ids.getStringId("app_name")));
        // 0 is never a valid resource id, so it serves as the not-found result.
        assertEquals(0, ids.getStringId("no_such_string"));
    }
}
