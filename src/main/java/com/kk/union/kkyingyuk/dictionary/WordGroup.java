/*
 * Groups the senses of one dictionary word under one part of speech.
 */
package com.kk.union.kkyingyuk.dictionary;

import java.util.List;

public class WordGroup {

    public String partOfSpeech; // 词性

    public List<WordSense> senses; // 词义列表

}
