/*
 * Makes a connected mobile network the active one through the ConnectivityManager shadow. It then
 * switches AppSettings' auto-play setting and checks that isDownloadAllowed follows it: false when
 * the setting is off and true when it is on.
 */
package com.kk.union.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Background downloads use mobile data only when the setting allows it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkUtilsTest {

    @Test
    public void mobileDataDownloadsFollowTheSetting() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, the type TYPE_MOBILE, subtype 0, availability true
        // and the state CONNECTED.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));

        // Only this setting changes between the two checks, so on mobile data the result follows
        // it alone.
        AppSettings.setAutoPlayEnabled(context, false);
        assertFalse(NetworkUtils.isDownloadAllowed(context));
        AppSettings.setAutoPlayEnabled(context, true);
        assertTrue(NetworkUtils.isDownloadAllowed(context));
    }
}
