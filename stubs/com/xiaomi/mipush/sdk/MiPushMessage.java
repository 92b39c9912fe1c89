// Stand-in for Xiaomi push (MiPush SDK): a pushed message.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * Lacks the SDK message's description, extra, topic and alias fields.
 */
public class MiPushMessage implements Serializable {
    private String messageId;
    private String content;
    private String title;
    private int passThrough;

    public MiPushMessage() {
    }

    public MiPushMessage(String messageId, String title, String content, int passThrough) {
        this.messageId = messageId;
        this.title = title;
        this.content = content;
        this.passThrough = passThrough;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public int getPassThrough() {
        return passThrough;
    }
}
