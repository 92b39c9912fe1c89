/*
 * Routes text lookups by index to the style CSS query on the given database.
 */
package com.kk.union.kkdict.shuowen;

import android.database.sqlite.SQLiteDatabase;

import com.kk.union.kkdict.data.CssStyleLoader;

public class ShuowenTextFacade {
    static String lookup(SQLiteDatabase db, int nIndex) {
        return CssStyleLoader.queryStyleCss(db, nIndex);
    }
}
