/*
 * Holds one suggested video's name, album, picture, resid and play count, and prints itself as
 * JSON via Gson.
 */
package com.kk.union.kkyingyuk.bean;

import com.google.gson.Gson;

public class YykVideoSuggest {
    public String name;
    public String album;
    public String picture;
    public int resid;
    public int playCount;

    public YykVideoSuggest() {
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
