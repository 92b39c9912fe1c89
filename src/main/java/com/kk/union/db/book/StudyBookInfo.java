/*
 * Plain value holder for a study-shelf book that travels between screens and the service as a
 * Parcel. Identity is bookId plus bookType only. writeToParcel and the Parcel constructor must
 * handle the same fields in the same order, with the boolean flag as one byte.
 */
package com.kk.union.db.book;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A book on the study shelf: a row of the study_book table (StudyBookDao), handed between the
 * screens and the download service in intents. viewType tells the shelf's list which row layout
 * shows it.
 */
public class StudyBookInfo implements Parcelable {
    public int bookId;
    public String bookName;
    public int gradeId;
    public int termId;
    public String bookStage;
    public int bookSequence;
    public String bookBarcode;
    public int pressId;
    public String bookCover;
    public int bookType;
    public String resourceName;
    public int resourceType;
    public int resourceFrom;
    public int resourceSize;
    public long studyTime;

    /** The school stage of the book (101 for the samples). */
    public int stageId;
    public int version;
    public int downloadStatus;
    public boolean showDelete;

    /**
     * Private but still written to and read from the Parcel, so the list layout choice survives
     * being passed in an intent.
     */
    private int viewType;

    public StudyBookInfo() {
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /**
     * The same book: same id and type.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so comparing with null returns false before any cast.
        if (!(o instanceof StudyBookInfo)) {
            return false;
        }
        StudyBookInfo other = (StudyBookInfo) o;
        // Other fields such as downloadStatus or studyTime are ignored, so a copy with a newer
        // status still matches the old entry in lists and sets.
        return bookId == other.bookId && bookType == other.bookType;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal books share a hash; for example bookId 5
        // and bookType 2 give 157. Large ids wrap around in int arithmetic, which keeps the value
        // consistent.
        return bookId * 31 + bookType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format: each write must match the read at the same position
        // in the Parcel constructor, so a new field goes at the same place in both.
        dest.writeInt(bookId);
        dest.writeString(bookName);
        dest.writeInt(gradeId);
        dest.writeInt(termId);
        dest.writeString(bookStage);
        dest.writeInt(bookSequence);
        dest.writeString(bookBarcode);
        dest.writeInt(pressId);
        dest.writeString(bookCover);
        dest.writeInt(bookType);
        dest.writeString(resourceName);
        dest.writeInt(resourceType);
        dest.writeInt(resourceFrom);
        dest.writeInt(resourceSize);
        dest.writeLong(studyTime);
        dest.writeInt(stageId);
        dest.writeInt(version);
        dest.writeInt(downloadStatus);
        // showDelete is stored as 1 or 0 in a byte.
        dest.writeByte((byte) (showDelete ? 1 : 0));
        dest.writeInt(viewType);
    }

    private StudyBookInfo(Parcel in) {
        bookId = in.readInt();
        bookName = in.readString();
        gradeId = in.readInt();
        termId = in.readInt();
        bookStage = in.readString();
        bookSequence = in.readInt();
        bookBarcode = in.readString();
        pressId = in.readInt();
        bookCover = in.readString();
        bookType = in.readInt();
        resourceName = in.readString();
        resourceType = in.readInt();
        resourceFrom = in.readInt();
        resourceSize = in.readInt();
        studyTime = in.readLong();
        stageId = in.readInt();
        version = in.readInt();
        downloadStatus = in.readInt();
        // Any non-zero byte reads as true.
        showDelete = in.readByte() != 0;
        viewType = in.readInt();
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<StudyBookInfo> CREATOR = new Creator<StudyBookInfo>() {
        @Override
        public StudyBookInfo createFromParcel(Parcel in) {
            return new StudyBookInfo(in);
        }

        @Override
        public StudyBookInfo[] newArray(int size) {
            return new StudyBookInfo[size];
        }
    };
}
