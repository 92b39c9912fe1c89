/*
 * Fetches the text for an id by passing the handle to CssStyleLoader.queryStyleCss.
 */
package com.kk.union.kkdict.a.guhanyu;

import android.database.sqlite.SQLiteDatabase;

import com.kk.union.kkdict.data.CssStyleLoader;

public class GuhanyuText {
	
	static String queryText(SQLiteDatabase db, int id) { 
		return CssStyleLoader.queryStyleCss(db, id);
	}
}
