package com.kk.union.net.netbean;

import com.kk.union.kkdict.chardb.CiziDetailTable;

import java.util.List;

/**
 * A character with the words built on it, as the server sends them.
 */
public class YuwenDictationResp {
    public int status;
    public String message;
    public DictationInfo data;

    public static class DictationInfo {
        public String character;
        public String pinyin;
        public List<DictationWord> words;

        /**
         * The same item the local character query gives; words stays null when none came.
         */
        public CiziDetailTable.SentenceListItem toCizuInfo() {
            CiziDetailTable.SentenceListItem item = new CiziDetailTable.SentenceListItem();
            item.character = character;
            if (words != null) {
                item.words = new CiziDetailTable.WordRow[words.size()];
                for (int i = 0; i < words.size(); i++) {
                    CiziDetailTable.WordRow row = new CiziDetailTable.WordRow();
                    row.word = words.get(i).word;
                    row.text = words.get(i).word;
                    row.pinyin = words.get(i).pinyin;
                    row.grade = words.get(i).grade;
                    item.words[i] = row;
                }
            }
            return item;
        }
    }

    public static class DictationWord {
        public String word;
        public String pinyin;
        public int grade;
    }
}
