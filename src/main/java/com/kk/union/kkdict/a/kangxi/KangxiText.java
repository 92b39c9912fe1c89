/*
 * Returns the text for an id by handing the open handle to CssStyleLoader.queryStyleCss.
 */
package com.kk.union.kkdict.a.kangxi;

import android.database.sqlite.SQLiteDatabase;

import com.kk.union.kkdict.data.CssStyleLoader;

public class KangxiText {
	static String queryText(SQLiteDatabase db, int id) { 
		return CssStyleLoader.queryStyleCss(db, id);
	}
}
