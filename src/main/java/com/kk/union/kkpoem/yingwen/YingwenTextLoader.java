/*
 * Returns whatever StyleDao.queryCss yields for rawId on the database handed in.
 */
package com.kk.union.kkpoem.yingwen;

import android.database.sqlite.SQLiteDatabase;

import com.kk.union.database.StyleDao;

public class YingwenTextLoader{
	static String loadText(SQLiteDatabase db,int rawId){
		return StyleDao.queryCss(db, rawId);
	}
}
