/*
 * Shared intent extra key and broadcast action string for word detail.
 */
package com.kk.union.kkyingyuk.image;

public class WordDetailConstants {

    public final static String PARAM_WORD_DETAIL_UNIT_ID = "param_word_detail_unit_id";

    public final static String ACTION_WORD_DETAIL_BROADCAST = "com.kk.yingyu100k.action.broadcast_word_detail";
}
