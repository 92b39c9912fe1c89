// Stand-in for UMeng push (com.umeng.message): a pushed message.
package com.umeng.message.entity;

public class UMessage {
    public static final String DISPLAY_TYPE_NOTIFICATION = "notification";
    public static final String DISPLAY_TYPE_CUSTOM = "custom";

    public String message_id;
    public String display_type = DISPLAY_TYPE_NOTIFICATION;
    public String title;
    public String text;
    public String ticker;
    /** The app's own payload (JSON for this app). */
    public String custom;
    public String after_open = "go_custom";
}
