/*
 * Groups simple data holders used by the dictionary: a word record, a Parcelable event with
 * headword, pronunciation, definition and sample, labelled drawables gathered into named
 * categories, and input suggestions. EventInfo is the only holder with behaviour. It writes its
 * four strings to a Parcel, and its CREATOR reads them back in the same order.
 */
package com.kk.union.kkdict.utils;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Entity {

    public static class Record{
        public int index;
        public String word;
        public int level;
        public String pronunciation;
        public String meaning;

        public Record(int index, String word, int level, String pronunciation, String meaning) {
            this.index = index;
            this.word = word;
            this.level = level;
            this.pronunciation = pronunciation;
            this.meaning = meaning;
        }
    }

    /**
     * All four fields may be null. Parcel.writeString accepts null and readString returns it, so
     * null survives a round trip.
     */
    public static class EventInfo implements Parcelable {
        public String headword;//词头
        public String pronunciation;//发音
        public String definition;//词释
        public String sample;// 例句

        public EventInfo() {
        }

        public EventInfo(String headword, String pronunciation, String definition, String sample) {
            this.headword = headword;
            this.pronunciation = pronunciation;
            this.definition = definition;
            this.sample = sample;
        }

        /**
         * The write order must match the read order in createFromParcel. If two writes were
         * swapped, the pronunciation would come back in headword, for example.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(headword);
            dest.writeString(pronunciation);
            dest.writeString(definition);
            dest.writeString(sample);
        }

        /**
         * Returns 0 because the parcel carries only strings and no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The anonymous Creator is raw and is assigned to a typed field. newArray returns a real
         * EventInfo[] so Parcel can build typed arrays.
         */
        public static final Creator<EventInfo> CREATOR = new Creator() {
            @Override
            public EventInfo[] newArray(int size) {
                return new EventInfo[size];
            }

            @Override
            public EventInfo createFromParcel(Parcel in) {
                EventInfo event = new EventInfo();
                event.headword = in.readString();
                event.pronunciation = in.readString();
                event.definition = in.readString();
                event.sample = in.readString();
                return event;
            }
        };
    }

    public static class DrawableItem {
        public String label;
        public Drawable icon;

        public DrawableItem(String label, Drawable icon) {
            this.label = label;
            this.icon = icon;
        }
    }

    public static class Category {
        public String name;
        public List<DrawableItem> items;

        public Category(String name) {
            this.name = name;
            // The list is created here so callers can add items straight after construction
            // without a null check.
            items = new ArrayList<DrawableItem>();
        }
    }

    public static class Suggestion {
        public String text;
        public String pinyin;
        public String hint;
        public int code;
        public int weight;

        /**
         * This constructor leaves pinyin and hint null. Neither constructor sets weight, so it
         * stays 0 until a caller assigns it.
         */
        public Suggestion(int code, String text) {
            this.code = code;
            this.text = text;
        }

        public Suggestion(int code, String text, String pinyin, String hint) {
            this.code = code;
            this.text = text;
            this.pinyin = pinyin;
            this.hint = hint;
        }
    }

}
