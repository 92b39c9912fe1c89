/*
 * Gson reads a lesson reply into KewenInfo. toKewen copies the plain fields onto a Kewen entity
 * and turns each of the four dictation lists into Dictation objects through toDictations.
 * toDictations uses DictationWord.toWord both for each character and for the words built on it.
 */
package com.kk.union.net.netbean;

import com.kk.union.kkyuwen.entity.Dictation;
import com.kk.union.kkyuwen.entity.Kewen;
import com.kk.union.kkyuwen.entity.Word;

import java.util.ArrayList;
import java.util.List;

/**
 * One lesson as the server sends it: the fields of the book package's lesson row, with the
 * dictation columns as lists of characters (t text, s spell, w the words built on it).
 */
public class YuwenKewenInfoResp {
    public int status;
    public String message;
    public KewenInfo data;

    public static class KewenInfo {
        public int id;
        public int type;
        public String title;
        public String content;
        public String subtitle;
        public String audio;
        public String unit;
        public String cover;
        public String note;
        public int count;
        public int lastIndex;
        public String jsonContent;
        public String verseJson;
        public List<DictationWord> dictation;
        public List<DictationWord> review;
        public List<DictationWord> extra;
        public List<DictationWord> completed;

        public Kewen toKewen() {
            Kewen kewen = new Kewen();
            kewen.id = id;
            // The server id fills both id and serverId, so the entity built here carries the
            // server's number in both places.
            kewen.serverId = id;
            kewen.type = type;
            kewen.title = title;
            kewen.content = content;
            kewen.subtitle = subtitle;
            kewen.audio = audio;
            kewen.unit = unit;
            kewen.cover = cover;
            kewen.note = note;
            kewen.count = count;
            kewen.lastIndex = lastIndex;
            kewen.jsonContent = jsonContent;
            kewen.verseJson = verseJson;
            // Each of the four lists is converted on its own. toDictations always returns a new
            // ArrayList, so a list missing from the reply becomes empty rather than null.
            kewen.dictations = toDictations(dictation);
            kewen.reviewDictations = toDictations(review);
            kewen.extraDictations = toDictations(extra);
            kewen.completedDictations = toDictations(completed);
            return kewen;
        }

        private static ArrayList<Dictation> toDictations(List<DictationWord> list) {
            ArrayList<Dictation> dictations = new ArrayList<>();
            if (list != null) {
                for (DictationWord item : list) {
                    Dictation dictation = new Dictation(item.toWord());
                    // Without w, words stays as the Dictation constructor leaves it. Otherwise the
                    // array keeps the reply's order: a w of two entries fills words[0] and
                    // words[1].
                    if (item.w != null) {
                        dictation.words = new Word[item.w.size()];
                        for (int i = 0; i < item.w.size(); i++) {
                            dictation.words[i] = item.w.get(i).toWord();
                        }
                    }
                    dictations.add(dictation);
                }
            }
            return dictations;
        }
    }

    public static class DictationWord {
        public String t;
        public String s;
        public List<DictationWord> w;

        /**
         * Only t and s are kept. This entry's own w is dropped, so nesting deeper than one level
         * under a character is lost.
         */
        Word toWord() {
            Word word = new Word(t);
            word.spell = s;
            return word;
        }
    }
}
