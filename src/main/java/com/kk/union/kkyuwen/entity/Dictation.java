/*
 * Wraps one Word so it can travel between Android components in a Parcel. writeToParcel flattens
 * the word's fields in a fixed order, and the CREATOR rebuilds a fresh Dictation by reading them
 * back in that same order.
 */
package com.kk.union.kkyuwen.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.kk.union.kkyuwen.sync.SyncData.WordRecord;

public class Dictation implements Parcelable{

    private static final String TAG = "Dictation";
    public Word word;
    public Word[] words;

    public Dictation(Word word) {
        this.word = word;
        words = new Word[] {};
    }

    public Dictation() {
        word = new Word();
        words = new Word[] {};
    }

    public Dictation(WordRecord wordRecord) {
        word = new Word(wordRecord);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readDictation field for field. It differs from
        // Word.writeToParcel, so the two parcel formats are not interchangeable. The words array
        // is not written, so an unparceled Dictation always has it empty.
        dest.writeString(word.text);
        dest.writeString(word.spell);
        dest.writeInt(word.level);
        dest.writeInt(word.grade);
        dest.writeString(word.pronunciation);
        dest.writeString(word.example);
        dest.writeLong(word.updateTime);
        dest.writeInt(word.frequency);
        dest.writeString(word.meaning);
        
        // The boolean goes out as an int. readDictation treats any positive value as true.
        if (word.marked) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
    }
    
    public static final Parcelable.Creator<Dictation> CREATOR = new Parcelable.Creator<Dictation>() {  
        public Dictation createFromParcel(Parcel in) {  
            return readDictation(in);
        }  
  
         public Dictation[] newArray(int size) {  
            return newDictationArray(size);  
        }  
 
        public Dictation readDictation(Parcel in) {
            // The no-arg constructor is used because it allocates a non-null Word, which the lines
            // below fill in.
            Dictation dictation = new Dictation();
            dictation.word.text = in.readString();
            dictation.word.spell = in.readString();
            dictation.word.level = in.readInt();
            dictation.word.grade = in.readInt();
            dictation.word.pronunciation = in.readString();
            dictation.word.example = in.readString();
            dictation.word.updateTime = in.readLong();
            dictation.word.frequency = in.readInt();
            dictation.word.meaning = in.readString();
            
            int marked = in.readInt();
            if (marked > 0) {
                dictation.word.marked = true;
            } else {
                dictation.word.marked = false;
            }
            return dictation;
        }
        
        public Dictation[] newDictationArray(int size) {  
            return new Dictation[size];  
        }
    }; 
}
