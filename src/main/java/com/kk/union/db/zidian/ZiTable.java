package com.kk.union.db.zidian;

/**
 * The zi table of the character dictionary (kkunion_zidian.db).
 */
public class ZiTable {

    /**
     * A character's row.
     */
    public static class Info {
    }
}
