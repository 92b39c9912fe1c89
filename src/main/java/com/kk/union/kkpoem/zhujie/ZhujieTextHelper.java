/*
 * Fetches the text for a poem id from the given database through StyleDao.queryCss.
 */
package com.kk.union.kkpoem.zhujie;

import android.database.sqlite.SQLiteDatabase;

import com.kk.union.database.StyleDao;

public class ZhujieTextHelper {
    static String getText(SQLiteDatabase db, final int id) {
        return StyleDao.queryCss(db, id);
    }

}
