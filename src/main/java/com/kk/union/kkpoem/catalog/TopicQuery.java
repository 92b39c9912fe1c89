/*
 * Loads every row of the ticai table in ascending order of the sort column and turns each into a
 * TopicRow. queryTopics converts the flag bits into a column list with buildColumnList. It walks
 * the cursor from the first row with moveToNext and lets readRow copy only the requested columns.
 * On failure the error is reported and the rows gathered so far are returned.
 */
package com.kk.union.kkpoem.catalog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

import java.util.LinkedList;
import java.util.List;

public class TopicQuery{
	public static final long ID_FLAG               = 0x0001;
	public static final long TEXT_FLAG             = 0x0002;
	public static final long SORT_FLAG             = 0x0004;

	public static final long ALL_COLUMNS_FLAG      = 0xFFFF;

	public static final String ID_COLUMN            ="_id";
	public static final String TEXT_COLUMN          ="text";
	public static final String SORT_COLUMN          ="sort";

	private static final String TABLE_NAME          ="ticai";
	
	public static class TopicRow{
		public int rowId;
		public String text;
		public double sort;
	}
	
	/**
	 * No ID column is forced here, so rowId stays 0 unless flags include ID_FLAG. Rows are still
	 * ordered by the sort column when that column is not among the selected ones.
	 */
	protected static List<TopicRow> queryTopics(SQLiteDatabase db,long flags){
		List<String> columns = buildColumnList(flags);
        	String selection = null;
        	String[] selectionArgs;
        	String sortOrder = SORT_COLUMN + " " + "ASC";
        	List<TopicRow> rows = new LinkedList<TopicRow>();
        	selectionArgs = null;
        	Cursor cursor = null;
        	try {
            	cursor = db.query(TABLE_NAME, columns.toArray(new String[0]),  selection, selectionArgs, null,
                	null, sortOrder);
        
            	if (null != cursor)
            	{
            		// moveToFirst before the do-while makes the first row get read before
            		// moveToNext advances. An empty cursor yields an empty list.
            		if (cursor.getCount() > 0){
                		cursor.moveToFirst();
                		do {
                    			rows.add(readRow(columns, cursor));
                		} while (cursor.moveToNext());
            		}
        	}
        	} catch (Exception e){
            		// Index 0 of a fresh Throwable's trace is this method's own frame, so the
            		// report names this file and line.
            		StackTraceElement se = new Throwable().getStackTrace()[0];
            		ErrorReporter.report(se.getFileName() + ":"+ se.getLineNumber(), e.toString());
        	} finally {
            		if (null != cursor)
                		cursor.close();
        	}
        	return rows;

	}
	
	/**
	 * Fields whose columns were not selected keep their defaults: 0, null and 0.0.
	 */
	private static TopicRow readRow(List<String> columns, Cursor cursor){
		TopicRow row = new TopicRow();
		if(columns.contains(ID_COLUMN)){
			row.rowId = cursor.getInt(cursor.getColumnIndex(ID_COLUMN));
		}
		if(columns.contains(TEXT_COLUMN)){
			row.text = cursor.getString(cursor.getColumnIndex(TEXT_COLUMN));
		}
		if(columns.contains(SORT_COLUMN)){
			row.sort = cursor.getDouble(cursor.getColumnIndex(SORT_COLUMN));
		}
		return row;
	}
	
	private static List<String> buildColumnList(long flags){
		
		List<String> list = new LinkedList<String>();
		if ((flags & ID_FLAG) != 0){
	    	    list.add(ID_COLUMN);
		}
		if ((flags & TEXT_FLAG) != 0){
	    	    list.add(TEXT_COLUMN);
        	}
		if ((flags & SORT_FLAG) != 0){
            		list.add(SORT_COLUMN);
        	}
		return list;
	}
}
