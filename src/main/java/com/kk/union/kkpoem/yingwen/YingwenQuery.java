/*
 * Reads one row of the yiwen table by _id and decodes its zhujie blob into text. queryRow ORs the
 * mandatory ID_FLAG into the caller's flags, builds the matching column list, runs the query and
 * lets readRow fill the requested fields from the first row. A missing row or any exception leaves
 * the empty YingwenRow as the result, with the exception reported.
 */
package com.kk.union.kkpoem.yingwen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.BlobDecoder;

import java.util.LinkedList;
import java.util.List;

public class YingwenQuery{
	public static final long ID_FLAG               = 0x0001;
	public static final long ZHUJIE_FLAG             = 0x0002;
	
	
	public static final long ALL_COLUMNS_FLAG      = 0xFFFF;
	
	public static final String ID_COLUMN            ="_id";
	public static final String ZHUJIE_COLUMN         ="zhujie";
	
	private static final String TABLE_NAME          ="yiwen";
	
	public static class YingwenRow{
	    	public int rowId;
	    	public String text;        
	}
	
	protected static YingwenRow queryRow(SQLiteDatabase db,int rawId,long flags){
		// mustCol puts _id into every query whatever flags the caller passes.
		long mustCol=ID_FLAG;
		List<String> columns = buildColumnList(mustCol | flags);
        	String selection = "_id=" + rawId;
        	String[] selectionArgs;
        	YingwenRow row = new YingwenRow();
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
	
	/**
	 * Fields whose columns were not selected keep their defaults. When zhujie is selected, text
	 * ends up non-null.
	 */
	private static YingwenRow readRow(List<String> columns, Cursor cursor){
		YingwenRow row = new YingwenRow();
	 	if(columns.contains(ID_COLUMN)){
	 		row.rowId = cursor.getInt(cursor.getColumnIndex(ID_COLUMN));
	 	}

		if(columns.contains(ZHUJIE_COLUMN)){
			byte[] buffer = cursor.getBlob(cursor.getColumnIndex(ZHUJIE_COLUMN));
			if(null != buffer){
				int bufLen = buffer.length;
				// only whole 16-byte blocks are decoded
				int valuableLen = (bufLen / 16) * 16;
				// Only a whole 16-byte block count reaches BlobDecoder: a 40-byte blob passes 32,
				// while a 15-byte blob passes 0 and is skipped.
				if(valuableLen >= 16){
			    		row.text = BlobDecoder.decode(buffer, valuableLen);
			    	}
			}
			// Covers a null blob, one too short to decode, or a null decoder result.
			if(null == row.text)
				row.text = "";
				
		}
		return row;
	}
	
    	/**
    	 * Columns are listed in flag order, _id first; unset bits contribute nothing.
    	 */
    	private static List<String> buildColumnList(long flags){
        	List<String> list = new LinkedList<String>();
        	if ((flags & ID_FLAG) != 0) {
            		list.add(ID_COLUMN);
        	}

        	if ((flags & ZHUJIE_FLAG) != 0){
           	 	list.add(ZHUJIE_COLUMN);
        	}
		return list;
    	}
}
