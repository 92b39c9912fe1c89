/*
 * Loads zhujie text for a row id of the full database through CssStyleLoader.queryStyleCss.
 */
package com.kk.union.kkdict.cikufull;

import android.database.sqlite.SQLiteDatabase;

import com.kk.union.kkdict.data.CssStyleLoader;

public class FullZhujieReader {
    static String loadZhujie(SQLiteDatabase database, int id) {
        return CssStyleLoader.queryStyleCss(database, id);
    }
}
