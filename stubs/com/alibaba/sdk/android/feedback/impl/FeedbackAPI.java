// Stand-in for the Alibaba feedback SDK (com.alibaba.sdk.android.feedback.impl.FeedbackAPI):
// the feedback screen and the count of unread replies. No network: openFeedbackActivity opens
// a plain screen where the user can type feedback (kept in memory), and the unread count is
// the number of replies a test has handed in through addReply since the screen was last opened.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FeedbackAPI {
    private static Application application;
    private static JSONObject appExtInfo;
    private static int unread;
    private static final List<String> replies = new ArrayList<String>();

    public static void init(Application app, String appKey) {
        application = app;
    }

    public static void setAppExtInfo(JSONObject extInfo) {
        appExtInfo = extInfo;
    }

    public static JSONObject getAppExtInfo() {
        return appExtInfo;
    }

    public static void openFeedbackActivity() {
        if (application == null) {
            throw new IllegalStateException("FeedbackAPI.init was not called");
        }
        synchronized (replies) {
            unread = 0;
        }
        Intent intent = new Intent(application, FeedbackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
    }

    public static void getFeedbackUnreadCount(final IUnreadCountCallback callback) {
        final int count;
        synchronized (replies) {
            count = unread;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(count);
            }
        });
    }

    /** A reply from the app's makers, as the feedback service would push it. */
    public static void addReply(String reply) {
        synchronized (replies) {
            replies.add(reply);
            unread++;
        }
    }

    /** The feedback screen: the replies so far and a field for new feedback. */
    public static class FeedbackActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            synchronized (replies) {
                for (String reply : replies) {
                    TextView text = new TextView(this);
                    text.setText(reply);
                    layout.addView(text);
                }
            }
            EditText input = new EditText(this);
            input.setHint("feedback");
            layout.addView(input);
            setContentView(layout);
        }
    }
}
