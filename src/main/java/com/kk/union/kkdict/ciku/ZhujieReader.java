/*
 * Loads zhujie text for a row id by delegating to CssStyleLoader.queryStyleCss.
 */
package com.kk.union.kkdict.ciku;

import android.database.sqlite.SQLiteDatabase;

import com.kk.union.kkdict.data.CssStyleLoader;

public class ZhujieReader {
    static String loadZhujie(SQLiteDatabase database, int id) {
        return CssStyleLoader.queryStyleCss(database, id);
    }
}
