/*
 * Public-field holder for one word of a book unit, with its text fields, audio flags, raw audio
 * bytes and audio addresses.
 */
package com.kk.union.kkyingyuk.bean;

public class BookWordInfo {
    public int id;
    public int unitId;
    public int bookId;
    public String word;
    public String evo;
    public String avo;
    public String detail;
    public int isAvoAudio;
    public int isEvoAudio;
    public byte[] avoAudio;
    public byte[] evoAudio;
    public String evoAudioUrl;
    public String avoUrl;
}
