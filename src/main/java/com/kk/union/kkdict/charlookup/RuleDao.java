/*
 * Reads the blob in row _id 1 of the rule table and decodes it with BlobDecoder into text. That
 * text is parsed as a JSON array of objects, and each object's "c" and "r" strings become a
 * two-element array. Errors are reported, not thrown.
 */
package com.kk.union.kkdict.charlookup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.BlobDecoder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RuleDao {
    private static final String TABLE_RULE = "rule";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_DATA = "data";

    /**
     * Returns null when the row is missing, when decoding yields null, or when the query throws.
     * Returns an empty list when the blob is null or shorter than 16 bytes, because ruleString
     * then stays "".
     */
    public static List<String[]> queryRules(SQLiteDatabase database) {
        Cursor cursor = null;
        List<String[]> result = null;
        String[] findingColumns = { COLUMN_DATA };
        String selection =  COLUMN_ID + "=" + 1;

        try {
            cursor = database.query(TABLE_RULE, findingColumns, selection, null, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String ruleString = "";
                    byte[] dataBlock = cursor.getBlob(cursor.getColumnIndex(COLUMN_DATA));
                    if (dataBlock != null) {
                        // Cuts the length down to a multiple of 16. Example: a 40-byte blob is
                        // decoded with length 32, and a 10-byte blob gives 0, so decoding is
                        // skipped.
                        int length = dataBlock.length / 16 * 16;
                        if (length >= 16) {
                        	ruleString = BlobDecoder.decode(dataBlock, length);
                        }
                    }
                    if (ruleString != null)
                        result = parseRules(ruleString);
                }
            }
        } catch (Exception e) {
            StackTraceElement currentElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(currentElement.getFileName() + ":" + currentElement.getLineNumber(), e.toString(), "error_report_db1", "error_report_db1_key_dict");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Empty text gives an empty list. If the JSON fails partway, for example a missing "c" or "r"
     * key, the error is reported and the rules parsed before it are still returned.
     */
    private static List<String[]> parseRules(String rulesConetent) {
        List rules = null;
        rules = new ArrayList();
        if (TextUtils.isEmpty(rulesConetent)) {
            return rules;
        }

        JSONArray array;
        try {
            array = new JSONArray(rulesConetent);
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject rule = array.getJSONObject(i);
                // Index 0 holds the "c" value and index 1 the "r" value; example:
                // {"c":"x","r":"y"} becomes ["x","y"].
                String[] ruleArray = new String[2];
                ruleArray[0] = rule.getString("c");
                ruleArray[1] = rule.getString("r");
                rules.add(ruleArray);
            }
        } catch (Exception e) {
        	StackTraceElement currentElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(currentElement.getFileName() + ":" + currentElement.getLineNumber(), e.toString(), "error_report_db1", "error_report_db1_key_dict");
        }
        return rules;
    }
}
