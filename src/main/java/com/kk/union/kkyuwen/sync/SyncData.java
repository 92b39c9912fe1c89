/*
 * Carries a user id and two record lists, words and review books, as one payload for syncing; it
 * holds data only and performs no I/O. The string constants are not read inside this class.
 */
package com.kk.union.kkyuwen.sync;

import com.kk.union.kkyuwen.entity.Word;

import java.util.LinkedList;
import java.util.List;

/**
 * 用于生词本同步、复习同步，两者集合在这里
 */
public class SyncData {
	public static final String UID_KEY = "uid";
	public static final String DATA_WORD_KEY = "data_word";
	public static final String DATA_BOOK_KEY = "data_book";
	public static final String WORD_WORD_KEY = "word_word";
	public static final String WORD_PINYIN_KEY = "word_pinyin";
	public static final String WORD_ZIPIN_KEY = "word_zipin";
	public static final String WORD_TIME_KEY = "word_time";
	public static final String WORD_TYPE_KEY = "word_type";


	public static final String BOOK_ID_KEY = "book_id";
	public static final String BOOK_TIME_KEY = "book_time";
	public static final String BOOK_TYPE_KEY = "book_type";

	/**
	 * Defaults are non-null, so a no-arg instance has an empty id and two empty LinkedLists.
	 */
	public String userId = "";

	public List<WordRecord> wordRecords = new LinkedList<>();

	public List<ReviewRecord> bookRecords = new LinkedList<>();

	public SyncData() {
	}

	/**
	 * The lists are stored as given, not copied, so later changes by the caller show here, and a
	 * null argument replaces the empty default.
	 */
	public SyncData(String userId, List<WordRecord> ws, List<ReviewRecord> bs) {
		this.userId = userId;
		this.wordRecords = ws;
		this.bookRecords = bs;
	}

	public static class ReviewRecord {
		public int type;
		public int count;
		public long time;
		public int state;

		public ReviewRecord() {
		}

		/**
		 * state is not set here and stays 0.
		 */
		public ReviewRecord(int type, int count, long time) {
			this.type = type;
			this.count = count;
			this.time = time;
		}


	}

	public static class WordRecord {
		public static final int TYPE_1 = 1;
		public static final int TYPE_2 = 2;
		public static final int TYPE_3 = 3;
		public static final int TYPE_4 = 4;
		public String word;
		public String pinyin;
		public int position;
		public int grade;
		public int level;
		public String zipin;
		public String explain;
		public int count;
		public String example;
		public long time;
		public int index;

		public WordRecord() {
		}

		/**
		 * None of the constructors sets index, so it starts at 0.
		 */
		public WordRecord(String word, String pinyin, int position, int grade, int level,
						  String zipin, String explain, int count, String example, long time) {
			this.word = word;
			this.pinyin = pinyin;
			this.position = position;
			this.grade = grade;
			this.level = level;
			this.zipin = zipin;
			this.explain = explain;
			this.count = count;
			this.example = example;
			this.time = time;
		}

		/**
		 * Fills the record from a Word; the level argument is stored in position, and time comes
		 * from the argument rather than the Word.
		 */
		public WordRecord(Word w, int level, long time) {
			this.word = w.text;
			this.pinyin = w.spell;
			this.grade = w.level;
			this.level = w.grade;
			this.zipin = w.example;
			this.explain = w.pronunciation;
			this.count = w.frequency;
			this.example = w.meaning;
			this.time = time;
			this.position = level;
		}
	}

}
