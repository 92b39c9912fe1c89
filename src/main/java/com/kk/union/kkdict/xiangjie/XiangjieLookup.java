/*
 * Passes a text lookup by id straight to CssStyleLoader.queryStyleCss on the given database and
 * returns its result unchanged.
 */
package com.kk.union.kkdict.xiangjie;

import android.database.sqlite.SQLiteDatabase;

import com.kk.union.kkdict.data.CssStyleLoader;

public class XiangjieLookup {

	static String lookupText(SQLiteDatabase database, int id) {
		return CssStyleLoader.queryStyleCss(database, id);
	}
}
