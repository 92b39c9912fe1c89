package com.kk.union.net.netbean;

import com.kk.union.kkyuwen.entity.Kewen;

/**
 * One lesson as the server sends it.
 */
public class YuwenKewenInfoResp {
    public int status;
    public String message;
    public KewenInfo data;

    public static class KewenInfo {
        public int id;
        public int type;
        public String title;
        public String content;
        public String subtitle;
        public String audio;
        public String cover;
        public String note;
        public int count;
        public int lastIndex;

        public Kewen toKewen() {
            Kewen kewen = new Kewen();
            kewen.serverId = id;
            kewen.type = type;
            kewen.title = title;
            kewen.content = content;
            kewen.subtitle = subtitle;
            kewen.audio = audio;
            kewen.cover = cover;
            kewen.note = note;
            kewen.count = count;
            kewen.lastIndex = lastIndex;
            return kewen;
        }
    }
}
