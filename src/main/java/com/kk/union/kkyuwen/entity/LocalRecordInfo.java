/*
 * Holds the details of one local recording, linked to a lesson by kewenId, along with its server
 * identifiers and upload flag. It can also turn those fields into a single log line.
 */
package com.kk.union.kkyuwen.entity;

public class LocalRecordInfo {

    private static final String TAG = "LocalRecordInfo";
    public int id;
    public int kewenId;
    public String rename;
    public String localFile;
    public int recordDuration;
    public String recordTime;
    public String serverVid;
    public String serverSha;
    public boolean uploaded;

    @Override
    public String toString() {
        // Each field is prefixed with a space, so the result starts with a space. The uploaded
        // field is not included.
        String logStr = "";
        logStr += " id:" + id;
        logStr += " mKewenId:" + kewenId;
        logStr += " rename:" + rename;
        logStr += " localFile:" +localFile;
        logStr += " recordDuration:" + recordDuration;
        logStr += " recordTime:" + recordTime;
        logStr += " serverVid:" + serverVid;
        logStr += " serverSha:" + serverSha;
        return logStr;
    }

}
