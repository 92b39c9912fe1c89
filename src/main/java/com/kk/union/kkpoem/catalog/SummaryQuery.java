/*
 * Reads one row of the summary table by its _id and turns its poem_id text into an array of ids.
 * querySummary builds the column list from the flags through buildColumnList, always adding _id.
 * It runs the query and hands the first row to readRow, which fills only the fields whose columns
 * were requested. Errors are reported and swallowed, so callers get a SummaryRow, never null.
 */
package com.kk.union.kkpoem.catalog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.kk.union.log.ErrorReporter;

import java.util.LinkedList;
import java.util.List;

public class SummaryQuery{
	/**
	 * Bit flags that choose columns. ALL_COLUMNS_FLAG sets every low bit, so it selects both
	 * columns.
	 */
	public static final long ID_FLAG               = 0x0001;
	public static final long POEM_ID_FLAG          = 0x0002;
	
	public static final long ALL_COLUMNS_FLAG      = 0xFFFF;
	
	public static final String ID_COLUMN            ="_id";
	public static final String POEM_ID_COLUMN       ="poem_id";
	
	private static final String TABLE_NAME          ="summary";
	
	public static class SummaryRow{
		public int rowId;
		public String[] poemIds;
	}
	
	/**
	 * The poemId argument is matched against _id, not poem_id. With no matching row, or on any
	 * exception, the freshly built row is returned, with rowId 0 and poemIds null.
	 */
	protected static SummaryRow querySummary(SQLiteDatabase db,int poemId,long flags){
		
		List<String> columns = buildColumnList(ID_FLAG | flags);
        	String selection = "_id=" + poemId;
        	String[] selectionArgs;
        	SummaryRow row = new SummaryRow();
        	selectionArgs = null;
        	Cursor cursor = null;
        	try {
            		cursor = db.query(TABLE_NAME, columns.toArray(new String[0]),  selection, selectionArgs, null,null, null);
            		if (null != cursor){
                		if (cursor.getCount() > 0){
                    			cursor.moveToFirst();
                    			row = readRow(columns, cursor);
                		}
	            		}
        		} catch (Exception e) {
        			StackTraceElement se = new Throwable().getStackTrace()[0];
        			ErrorReporter.report(se.getFileName() + ":"+ se.getLineNumber(), e.toString());
            		}finally {
   				if (null != cursor)
   					cursor.close();
        	}
        	return row;
	}
	
	private static SummaryRow readRow(List<String>columns, Cursor cursor){
		SummaryRow row = new SummaryRow();
	 	if(columns.contains(ID_COLUMN)){
	 		row.rowId = cursor.getInt(cursor.getColumnIndex(ID_COLUMN));
	 	}

		if(columns.contains(POEM_ID_COLUMN)){
			String poFs=cursor.getString(cursor.getColumnIndex(POEM_ID_COLUMN));
			if(!TextUtils.isEmpty(poFs)){
				// Drops the first and last characters and splits the rest on '#': a stored
				// "#12#34#" becomes "12#34" and then ["12","34"]. A one-character value makes
				// substring throw; querySummary catches this and returns its empty row.
				poFs=poFs.substring(1,poFs.length()-1);
				row.poemIds=poFs.split("#");
			}
		}
		return row;
	}
	
    	private static List<String> buildColumnList(long flags){
        	List<String> list = new LinkedList<String>();
        	if ((flags & ID_FLAG) != 0) {
            		list.add(ID_COLUMN);
        	}

        	if ((flags & POEM_ID_FLAG) != 0){
           	 	list.add(POEM_ID_COLUMN);
        	}
		return list;
    	}
}
