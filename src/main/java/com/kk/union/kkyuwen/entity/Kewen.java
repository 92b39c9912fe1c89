/*
 * Holds one lesson text with its metadata and four lists of Dictation. It is built either from a
 * database KewenRow or by unparceling. The parcel carries only id, type, serverId, title, content,
 * time, count, audio, cover, three of the dictation lists and finished. Subtitle, note, unit,
 * jsonContent, verseJson, lastIndex and extraDictations keep their defaults after a round trip.
 * readKewen must read the fields in exactly the order writeToParcel writes them.
 */
package com.kk.union.kkyuwen.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.kk.union.db.book.query.KewenDao.KewenRow;

import java.util.ArrayList;

public class Kewen implements Parcelable {

    public int id;
    public int type;
    public String cover;
    public String content;
    public String subtitle;
    public String title;
    public String audio;
    public String note;
    public String unit;
    public String jsonContent;
    public String verseJson;
    public int count;
    public int serverId;
    public boolean finished;
    public int lastIndex;
    public long time;

    public ArrayList<Dictation> dictations;
    public ArrayList<Dictation> reviewDictations;
    public ArrayList<Dictation> completedDictations;
    public ArrayList<Dictation> extraDictations;
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeInt(serverId);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeLong(time);
        dest.writeInt(count);
        dest.writeString(audio);
        dest.writeString(cover);
        // Each list element is written through Dictation.writeToParcel, so only each dictation's
        // word fields cross the parcel.
        dest.writeTypedList(dictations);
        dest.writeTypedList(reviewDictations);
        dest.writeTypedList(completedDictations);
        // Encoded as an int. readKewen treats any positive value as true.
        if (finished) {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
    }

    public static final Parcelable.Creator<Kewen> CREATOR = new Parcelable.Creator<Kewen>() {
        public Kewen createFromParcel(Parcel in) {
            return readKewen(in);
        }

        public Kewen[] newArray(int size) {
            return newKewenArray(size);
        }

        public Kewen readKewen(Parcel in) {
            Kewen kewen = new Kewen();
            kewen.id = in.readInt();
            kewen.type = in.readInt();
            kewen.serverId = in.readInt();
            kewen.title = in.readString();
            kewen.content = in.readString();
            kewen.time = in.readLong();
            kewen.count = in.readInt();
            kewen.audio = in.readString();
            kewen.cover = in.readString();
            
            // Fresh lists are created first because readTypedList fills the list it is given
            // rather than returning a new one.
            kewen.dictations = new ArrayList<Dictation>();
            in.readTypedList(kewen.dictations, Dictation.CREATOR);
            kewen.reviewDictations = new ArrayList<Dictation>();
            in.readTypedList(kewen.reviewDictations, Dictation.CREATOR);
            kewen.completedDictations = new ArrayList<Dictation>();
            in.readTypedList(kewen.completedDictations, Dictation.CREATOR);
            
            int finished = in.readInt();
            if (finished > 0) {
                kewen.finished = true;
            } else {
                kewen.finished = false;
            }
            return kewen;
        }

        public Kewen[] newKewenArray(int size) {
            return new Kewen[size];
        }
    };

    /**
     * serverId is taken from the row's id, so a Kewen built this way has id equal to serverId. The
     * dictation lists are the row's own list objects, so changes through either reference are seen
     * by both. Cover, time, note, unit, jsonContent and verseJson are not set here.
     */
    public Kewen (KewenRow kewenRow) {
        this.id = kewenRow.id;
        this.type = kewenRow.type;
        this.serverId = kewenRow.id;
        this.content = kewenRow.content;
        this.subtitle = kewenRow.subtitle;
        this.dictations = kewenRow.dictations;
        this.reviewDictations = kewenRow.reviewDictations;
        this.extraDictations = kewenRow.extraDictations;
        this.completedDictations = kewenRow.completedDictations;
        this.lastIndex = kewenRow.lastIndex;
        this.audio = kewenRow.audio;
        this.count = kewenRow.count;
        this.finished = kewenRow.finished;
        this.title = kewenRow.title;
    }

    /**
     * Used by readKewen, which assigns fields directly afterwards.
     */
    public Kewen() {
    }
}
