/*
 * Holds one looked-up word: its row id, its text and its part-of-speech groups.
 */
package com.kk.union.kkyingyuk.dictionary;

import java.util.List;

public class WordResult {

    public int id;

    public String word;

    public List<WordGroup> entries;

}
