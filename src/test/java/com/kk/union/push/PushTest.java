/*
 * Feeds JSON payloads to the UMeng PushAgent handlers and to MiPushClient, then checks the results
 * through Robolectric shadows. It looks at which notifications are posted and which activity a tap
 * or click starts. In the payload, Activity names the screen, Title gives the notification title,
 * and the from value reaches the started intent as an extra. Notifications are counted on the
 * shadow taken in setUp, and started activities are read from the application shadow's queue.
 */
package com.kk.union.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.kk.union.activity.AboutActivity;
import com.kk.union.activity.MainActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Pushed messages: notifications from UMeng and Xiaomi, and the screen a tap opens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The base payload, with MessageId m1 and AboutActivity as its screen; the version test
     * derives a second message from it by string replacement.
     */
    private static final String ABOUT = "{\"MessageId\":\"m1\",\"Activity\":\"com.kk.union.activity.AboutActivity\","
            + "\"Title\":\"新版本\",\"Content\":\"看看有什么新功能\",\"from\":\"push\"}";

    private Application app;
    /**
     * size() counts the notifications that are currently shown, so a cancelAll brings it back to
     * zero.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Fires the first notification's content PendingIntent and idles the main looper so the
     * resulting start is processed, then returns the next started activity. It expects at least
     * one notification, because get(0) on an empty list throws.
     */
    private Intent tapLatestNotification() throws Exception {
        Notification shown = notifications.getAllNotifications().get(0);
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * As PushAgent.deliver does, with this test's application (the agent is one per process and
     * keeps the context it was first made with).
     */
    private void deliver(UMessage msg) {
        // The handler is fetched on each call, so whatever the agent currently holds is used.
        PushAgent.getInstance(app).getMessageHandler().handleMessage(app, msg);
    }

    /**
     * A custom display type carries the JSON in msg.custom. Every message built here has the same
     * message_id u1, so only the payload tells them apart.
     */
    private static UMessage custom(String payload) {
        UMessage msg = new UMessage();
        msg.display_type = UMessage.DISPLAY_TYPE_CUSTOM;
        msg.message_id = "u1";
        msg.custom = payload;
        return msg;
    }

    @Test
    public void umengMessageShowsANotificationThatOpensTheScreen() throws Exception {
        deliver(custom(ABOUT));
        // One payload yields exactly one notification, titled with the payload's Title.
        assertEquals(1, notifications.size());
        assertEquals("新版本", shadowOf(notifications.getAllNotifications().get(0)).getContentTitle());

        Intent opened = tapLatestNotification();
        assertEquals(AboutActivity.class.getName(), opened.getComponent().getClassName());
        // The from value of the payload is carried into the started intent.
        assertEquals("push", opened.getStringExtra("from"));
    }

    @Test
    public void aRepeatedMessageIsShownOnce() {
        deliver(custom(ABOUT));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        deliver(custom(ABOUT));
        assertEquals(0, notifications.size());
    }

    @Test
    public void umengClickOpensTheScreenOfItsPayload() {
        // A click goes straight to the payload's screen; no notification is involved.
        PushAgent.getInstance(app).getNotificationClickHandler().handleMessage(app, custom("{\"Activity\":\"com.kk.union.activity.MainActivity\"}"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aClickOnAMessageWithoutScreenOpensNothing() {
        // A payload without Activity, and an empty one, start nothing when clicked, and an empty
        // payload posts no notification.
        PushAgent.getInstance(app).getNotificationClickHandler().handleMessage(app, custom("{\"from\":\"push\"}"));
        PushAgent.getInstance(app).getNotificationClickHandler().handleMessage(app, custom("{}"));
        deliver(custom("{}"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, notifications.size());
    }

    @Test
    public void xiaomiPassThroughAndClick() throws Exception {
        // The pass-through message carries ABOUT. The looper is idled before counting so that
        // anything posted to the main thread has run.
        MiPushClient.deliver(app, new MiPushMessage("x1", "", ABOUT, 1), MiPushClient.KIND_PASS_THROUGH);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications.size());
        assertEquals(AboutActivity.class.getName(), tapLatestNotification().getComponent().getClassName());

        // The clicked kind starts the payload's screen directly instead of posting a notification.
        MiPushClient.deliver(app, new MiPushMessage("x2", "", "{\"Activity\":\"com.kk.union.activity.MainActivity\"}", 0),
                MiPushClient.KIND_CLICKED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The second read is null, so the click started exactly one activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aMessageForNewerVersionsStaysHidden() {
        // VLess is the lowest version that shows it.
        deliver(custom(ABOUT.replace("m1", "m9").replace("\"from\"", "\"VLess\":\"99999\",\"from\"")));
        assertEquals(0, notifications.size());
    }
}
