/*
 * Fetches the text for a poem id from the given database through StyleDao.queryCss.
 */
package com.kk.union.kkpoem.yiwen;

import android.database.sqlite.SQLiteDatabase;

import com.kk.union.database.StyleDao;

public class YiwenTextHelper {
    static String getText(SQLiteDatabase db, final int id) {
        return StyleDao.queryCss(db, id);
    }


}
