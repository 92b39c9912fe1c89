package com.kk.union.net.netbean;

import com.kk.union.kkdict.chardb.DictWordDetailTable;

/**
 * A character's notes and etymology, as the server sends them.
 */
public class DictWordZhujieWysRet {
    private int status;
    private ZhujieWys data;

    public int getStatus() {
        return status;
    }

    /**
     * The same info the local detail table gives, or null without data.
     */
    public DictWordDetailTable.ZhujieWysInfo getTableInfo() {
        if (data == null) {
            return null;
        }
        DictWordDetailTable.ZhujieWysInfo info = new DictWordDetailTable.ZhujieWysInfo();
        info.zhujie = data.zhujie;
        info.wys = data.wys;
        return info;
    }

    public static class ZhujieWys {
        public String zhujie;
        public String wys;
    }
}
