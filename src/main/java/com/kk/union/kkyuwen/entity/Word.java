/*
 * A vocabulary entry that can be parceled and filled in from several sources. Its parcel order
 * differs from Dictation's order for the same fields and adds status at the end. The copy methods
 * move six fields from a lesson, a row or another Word into this one: serverId or id goes to
 * grade, title to example, content to pronunciation, audio to meaning, count to frequency and type
 * to level. Text, spell, marked, updateTime and status are left unchanged by every copy method.
 */
package com.kk.union.kkyuwen.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.kk.union.db.book.query.KewenDao.KewenRow;
import com.kk.union.kkdict.chardb.CiziDetailTable.WordRow;
import com.kk.union.kkyuwen.sync.SyncData.WordRecord;

public class Word implements Parcelable {
    public String text;
    public int level;
    public int grade;
    public String pronunciation;
    public String example;
    public long updateTime;
    public int frequency;
    public String meaning;
    public boolean marked;
    public String spell;
    public int status;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order must match readWord exactly. Any change to one side must be made on the other as
     * well.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(spell);
        dest.writeInt(level);
        dest.writeInt(frequency);
        dest.writeString(meaning);
        dest.writeInt(grade);
        dest.writeString(example);
        dest.writeString(pronunciation);
        dest.writeLong(updateTime);
        
        if (marked) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
        // status is written last, after the marked flag, and readWord reads it last.
        dest.writeInt(status);
    }

    public static final Parcelable.Creator<Word> CREATOR = new Parcelable.Creator<Word>() {
        public Word createFromParcel(Parcel in) {
            return readWord(in);
        }

        public Word[] newArray(int size) {
            return newWordArray(size);
        }

        public Word readWord(Parcel in) {
            Word word = new Word();
            word.text = in.readString();
            word.spell = in.readString();
            word.level = in.readInt();
            word.frequency = in.readInt();
            word.meaning = in.readString();
            word.grade = in.readInt();
            word.example = in.readString();
            word.pronunciation = in.readString();
            word.updateTime = in.readLong();
            
            int marked = in.readInt();
            if (marked > 0) {
                word.marked = true;
            } else {
                word.marked = false;
            }
            word.status = in.readInt();
            return word;
        }

        public Word[] newWordArray(int size) {
            return new Word[size];
        }
    };

    /**
     * Takes grade from serverId, where copyFromRow uses the row's id. For a Kewen built from a
     * KewenRow both are the same value, because that constructor sets serverId from the row id.
     */
    public void copyFromKewen(Kewen kewen) {
        this.grade = kewen.serverId;
        this.example = kewen.title;
        this.pronunciation = kewen.content;
        this.meaning = kewen.audio;
        this.frequency = kewen.count;
        this.level = kewen.type;
    }

    public void copyFromRow(KewenRow kewen) {
        this.grade = kewen.id;
        this.example = kewen.title;
        this.pronunciation = kewen.content;
        this.meaning = kewen.audio;
        this.frequency = kewen.count;
        this.level = kewen.type;
    }
    
    /**
     * Copies only the six lesson-derived fields. This word's text and spell are kept.
     */
    public void copyFrom(Word word) {
        this.grade = word.grade;
        this.example = word.example;
        this.pronunciation = word.pronunciation;
        this.meaning = word.meaning;
        this.frequency = word.frequency;
        this.level = word.level;
    }

    public Word(String text) {
        this.text = text;
    }
    
    public Word() {

    }

    /**
     * Only text and spell are set. All other fields keep Java defaults.
     */
    public Word(WordRow wordRow) {
        this.text = wordRow.text;
        this.spell = wordRow.pinyin;
    }
    
    /**
     * Fields are mapped crosswise. The record's grade goes to level and its level to grade, zipin
     * goes to example, explain to pronunciation, and the record's example to meaning.
     */
    public Word(WordRecord wordRecord) {
        this.text = wordRecord.word;
        this.spell = wordRecord.pinyin;
        this.level = wordRecord.grade;
        this.grade = wordRecord.level;
        this.example = wordRecord.zipin;
        this.pronunciation = wordRecord.explain;
        this.frequency = wordRecord.count;
        this.meaning = wordRecord.example;
    }
}
