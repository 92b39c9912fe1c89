/*
 * Holds one meaning of a word and its example sentences.
 */
package com.kk.union.kkyingyuk.dictionary;

import java.util.List;

public class WordSense {

    public String definition; // 释义

    public List<String> examples; // 例句

}
