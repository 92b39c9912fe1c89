package com.kk.union.net.netbean;

import com.kk.union.db.book.query.ExplainInfoTable;

import java.util.List;

/**
 * The explanations of one lesson; each becomes the item the local explain query returns.
 */
public class YuwenExplainInfoResp {
    public int status;
    public String message;
    private List<ExplainDetail> data;

    public List<ExplainDetail> getData() {
        return data;
    }

    public static class ExplainDetail {
        public String title;
        public String content;

        public ExplainInfoTable.ExplainItem toExplainInfoList() {
            ExplainInfoTable.ExplainItem item = new ExplainInfoTable.ExplainItem();
            item.title = title;
            item.content = content;
            return item;
        }
    }
}
