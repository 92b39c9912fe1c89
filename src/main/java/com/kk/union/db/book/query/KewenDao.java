/*
 * Every lookup here only builds a selection and its arguments and hands them to one query. That
 * query turns the flag mask into a projection, orders by _id and converts each row with readRow.
 * readRow goes by the cursor's own column names, so only the requested columns are set, and it
 * parses the four dictation columns from JSON through readDictations and readWord. Any exception,
 * from SQLite or from malformed JSON, ends the whole read: it is reported and the rows converted
 * before it are returned.
 */
package com.kk.union.db.book.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.kkyuwen.entity.Dictation;
import com.kk.union.kkyuwen.entity.Kewen;
import com.kk.union.kkyuwen.entity.Word;
import com.kk.union.log.ErrorReporter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Read-only access to the "kewen" (lesson) table of a book package. Columns are chosen with the
 * FLAG_* bits; _id is always read. content is the lesson's name, json_content its text as
 * DictationGroups reads it, verse_json its verses with their translations
 * ([{"v":verse,"t":translation},...], the first "&author"). The four dictation columns hold JSON
 * lists of words,
 * [{"t":text,"s":spell,"w":[{"t":text,"s":spell},...]},...], spell one syllable per character
 * separated by "%".
 */
public class KewenDao {

    private static final String TABLE_NAME = "kewen";

    /**
     * Bit i selects COLUMNS[i], so the 17 flags run from bit 0 to bit 16 in the order of the
     * array; FLAG_ID is redundant since _id is always read.
     */
    public static final long FLAG_ID = 1;
    public static final long FLAG_TITLE = 1 << 1;
    public static final long FLAG_DICTATIONS = 1 << 2;
    public static final long FLAG_REVIEW_DICTATIONS = 1 << 3;
    public static final long FLAG_CONTENT = 1 << 4;
    public static final long FLAG_JSON_CONTENT = 1 << 5;
    public static final long FLAG_VERSE_JSON = 1 << 6;
    public static final long FLAG_AUDIO = 1 << 7;
    public static final long FLAG_COUNT = 1 << 8;
    public static final long FLAG_SUBTITLE = 1 << 9;
    public static final long FLAG_COMPLETED_DICTATIONS = 1 << 10;
    public static final long FLAG_EXTRA_DICTATIONS = 1 << 11;
    public static final long FLAG_UNIT = 1 << 12;
    public static final long FLAG_LAST_INDEX = 1 << 13;
    public static final long FLAG_FINISHED = 1 << 14;
    public static final long FLAG_BOOK_ID = 1 << 15;
    public static final long FLAG_TYPE = 1 << 16;

    private static final String[] COLUMNS = { "_id", "title", "dictation", "review", "content", "json_content",
            "verse_json", "audio", "count", "subtitle", "completed", "extra", "unit", "last_index", "finished",
            "book_id", "type" };

    public static class KewenRow {
        public int id;
        public int bookId;
        public String title;
        public String subtitle;
        public String content;
        public String jsonContent;
        public String verseJson;
        public String audio;
        public int count;
        public int type;
        public String unit;
        public int lastIndex;
        public boolean finished;
        /**
         * The dictation lists start empty, so an unrequested or empty column gives an empty list,
         * never null.
         */
        public ArrayList<Dictation> dictations = new ArrayList<>();
        public ArrayList<Dictation> reviewDictations = new ArrayList<>();
        public ArrayList<Dictation> extraDictations = new ArrayList<>();
        public ArrayList<Dictation> completedDictations = new ArrayList<>();
    }

    /** the lesson of that id; an empty row (id 0) when there is none */
    static KewenRow queryKewen(SQLiteDatabase db, int kewenId, long flags) {
        List<KewenRow> rows = query(db, flags, "_id=?", new String[] { String.valueOf(kewenId) });
        return rows.isEmpty() ? new KewenRow() : rows.get(0);
    }

    /** the lessons whose ids are the serverIds of list */
    static List<KewenRow> queryKewenList(SQLiteDatabase db, List<Kewen> list, long flags) {
        // No ids means no query at all and an empty list.
        if (list == null || list.isEmpty()) {
            return new ArrayList<>(0);
        }
        // One placeholder per lesson: three lessons give "_id IN (?,?,?)" with their serverIds as
        // the arguments.
        StringBuilder selection = new StringBuilder("_id IN (");
        String[] args = new String[list.size()];
        for (int i = 0; i < args.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(list.get(i).serverId);
        }
        // Rows come back in _id order and once per id, not in the order or with the repeats of
        // list.
        return query(db, flags, selection.append(")").toString(), args);
    }

    static List<KewenRow> queryKewenByBook(SQLiteDatabase db, int bookId, long flags) {
        return query(db, flags, "book_id=?", new String[] { String.valueOf(bookId) });
    }

    /** lessons whose name (content) contains name */
    static List<KewenRow> queryKewenByName(SQLiteDatabase db, String name, long flags) {
        // The name is wrapped in %, so it may appear anywhere in content; a % or _ inside name
        // also acts as a wildcard.
        return query(db, flags, "content LIKE ?", new String[] { "%" + name + "%" });
    }

    private static List<KewenRow> query(SQLiteDatabase db, long flags, String selection, String[] args) {
        List<String> columns = new LinkedList<>();
        for (int i = 0; i < COLUMNS.length; i++) {
            // For example FLAG_TITLE | FLAG_AUDIO is 130, bits 1 and 7, giving _id, title and
            // audio.
            if (i == 0 || (flags & (1L << i)) != 0) {
                columns.add(COLUMNS[i]);
            }
        }
        List<KewenRow> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, columns.toArray(new String[0]), selection, args, null, null, "_id ASC");
            // A JSON error inside readRow leaves the loop through the catch, so rows after the bad
            // one are not read.
            while (cursor != null && cursor.moveToNext()) {
                rows.add(readRow(cursor));
            }
        } catch (Exception e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rows;
    }

    /**
     * Dispatches on the names the cursor reports, so a column outside the projection is never
     * touched and its field keeps its default; names not listed are ignored.
     */
    private static KewenRow readRow(Cursor cursor) throws Exception {
        KewenRow row = new KewenRow();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            switch (column) {
                case "_id": row.id = cursor.getInt(i); break;
                case "book_id": row.bookId = cursor.getInt(i); break;
                case "title": row.title = cursor.getString(i); break;
                case "subtitle": row.subtitle = cursor.getString(i); break;
                case "content": row.content = cursor.getString(i); break;
                case "json_content": row.jsonContent = cursor.getString(i); break;
                case "verse_json": row.verseJson = cursor.getString(i); break;
                case "audio": row.audio = cursor.getString(i); break;
                case "count": row.count = cursor.getInt(i); break;
                case "type": row.type = cursor.getInt(i); break;
                case "unit": row.unit = cursor.getString(i); break;
                case "last_index": row.lastIndex = cursor.getInt(i); break;
                // Any positive value counts as finished; 0 or a negative value does not.
                case "finished": row.finished = cursor.getInt(i) > 0; break;
                case "dictation": row.dictations = readDictations(cursor.getString(i)); break;
                case "review": row.reviewDictations = readDictations(cursor.getString(i)); break;
                case "extra": row.extraDictations = readDictations(cursor.getString(i)); break;
                case "completed": row.completedDictations = readDictations(cursor.getString(i)); break;
                default: break;
            }
        }
        return row;
    }

    private static ArrayList<Dictation> readDictations(String json) throws Exception {
        ArrayList<Dictation> list = new ArrayList<>();
        // A null or empty column becomes an empty list rather than a parse error.
        if (json == null || json.isEmpty()) {
            return list;
        }
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // Each entry's own t and s become the dictation's word. Its optional w array becomes
            // the words array, which is left unset when w is absent.
            Dictation dictation = new Dictation(readWord(object));
            JSONArray words = object.optJSONArray("w");
            if (words != null) {
                dictation.words = new Word[words.length()];
                for (int j = 0; j < words.length(); j++) {
                    dictation.words[j] = readWord(words.getJSONObject(j));
                }
            }
            list.add(dictation);
        }
        return list;
    }

    private static Word readWord(JSONObject object) throws Exception {
        // t is required: getString throws when it is missing, aborting the whole query. s is
        // optional, and optString gives an empty string when it is absent.
        Word word = new Word(object.getString("t"));
        word.spell = object.optString("s");
        return word;
    }
}
