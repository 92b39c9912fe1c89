/*
 * Keeps a set of app settings stored through SettingDao in one group, cached in a single static
 * Config that getConfig fills on first use. Each getter and setter first makes sure the cache is
 * loaded. Setters write the new value as a string to SettingDao and change the cached field only
 * when that write reports success. Booleans are stored as "1" or "0" and numbers as decimal text.
 * Two composite settings pack a scale and integers (plus a boolean for the player value) into one
 * dash-separated string that getConfig splits and clamps. The cache is never reloaded once built.
 */
package com.kk.union.kkyingyuk.async;

import android.content.Context;
import android.text.TextUtils;

import com.kk.union.provider.SettingDao;

public class SettingsStore {
    /**
     * Keys within settingsGroup. Each maps to one Config field, except KEY_SCALE_TEXT and
     * KEY_PLAYER_PARAMS, which each hold a composite string for several fields.
     */
    public static final int KEY_FLAG_A = 1;
    public static final int KEY_TEXT = 2;
    public static final int KEY_COUNT = 3;
    public static final int KEY_SCALE_TEXT = 4;
    public static final int KEY_FLAG_B = 5;
    public static final int KEY_FLAG_C = 6;
    public static final int KEY_FLAG_D = 7;
    public static final int KEY_FLAG_E = 8;
    public static final int KEY_TIMESTAMP_ALT = 9;
    public static final int KEY_TIMESTAMP = 10;
    public static final int KEY_FLAG_F = 11;
    public static final int KEY_PLAYER_PARAMS = 12;

    /**
     * The group passed to every SettingDao call in this class.
     */
    private static int settingsGroup = 3;
    /**
     * A cache shared by all callers; it stays null until the first getConfig or ensureLoaded call.
     */
    private static Config cachedConfig = null;

    /**
     * intParamA, intParamB and scaleA come from the KEY_SCALE_TEXT string; intParamC, intParamD,
     * scaleB and flagG come from the KEY_PLAYER_PARAMS string.
     */
    public static class Config {
        public boolean flagA;
        public boolean flagB;
        public int count;
        public String text;
        public boolean flagC;
        public boolean flagD;
        public boolean flagE;
        public boolean flagF;
        public int intParamA;
        public int intParamB;
        public float scaleA;
        public long timestamp;
        public long timestampAlt;
        /**
         * True is the fallback when the player string stops before its fourth part.
         */
        public boolean flagG = true;
        public float scaleB;
        public int intParamC;
        public int intParamD;
    }

    /**
     * Builds the cache once. Later calls return the same object, so changes made by the setters
     * are visible through it.
     */
    public static Config getConfig(Context context) {
        if (cachedConfig == null) {
            cachedConfig = new Config();
            cachedConfig.count = readInt(context, KEY_COUNT);
            cachedConfig.text = readString(context, KEY_TEXT);
            cachedConfig.flagA = readBoolean(context, KEY_FLAG_A);
            cachedConfig.flagE = readBoolean(context, KEY_FLAG_E);
            cachedConfig.flagD = readBoolean(context, KEY_FLAG_D);
            cachedConfig.flagC = readBoolean(context, KEY_FLAG_C);
            cachedConfig.flagB = readBoolean(context, KEY_FLAG_B);
            cachedConfig.timestamp = readLong(context, KEY_TIMESTAMP);
            cachedConfig.timestampAlt = readLong(context, KEY_TIMESTAMP_ALT);
            cachedConfig.flagF = readBoolean(context, KEY_FLAG_F);
            // A missing or empty value gives the defaults 0, 1 and 1.0.
            String scaleText = readString(context, KEY_SCALE_TEXT);
            if (TextUtils.isEmpty(scaleText)) {
                cachedConfig.intParamA = 0;
                cachedConfig.intParamB = 1;
                cachedConfig.scaleA = 1.0f;
            } else {
                try {
                    // The expected form is scale-int-int; for example "1.5-2-3" gives scaleA 1.5,
                    // intParamA 2 and intParamB 3. Parsing stops at the first bad part and leaves
                    // later fields at 0, so "1.5" alone keeps scaleA 1.5 with both ints at 0.
                    String[] parts = scaleText.split("-");
                    cachedConfig.scaleA = Float.parseFloat(parts[0]);
                    cachedConfig.intParamA = Integer.parseInt(parts[1]);
                    cachedConfig.intParamB = Integer.parseInt(parts[2]);
                } catch (Exception ex) {
                }
                // The loaded scale is clamped to 0.5..2.0, so 3.0 becomes 2.0. An unreadable scale
                // stays 0.0 and becomes 0.5.
                if (cachedConfig.scaleA >= 2.0f) {
                    cachedConfig.scaleA = 2.0f;
                } else if (cachedConfig.scaleA <= 0.5f) {
                    cachedConfig.scaleA = 0.5f;
                }
            }
            String playerText = readString(context, KEY_PLAYER_PARAMS);
            if (TextUtils.isEmpty(playerText)) {
                cachedConfig.intParamC = 1000;
                cachedConfig.intParamD = 1;
                cachedConfig.scaleB = 1.0f;
                cachedConfig.flagG = true;
            } else {
                try {
                    // The expected form is scale-int-int-boolean, for example "1.0-1000-1-true".
                    // Boolean.parseBoolean gives true only for "true" in any letter case, so "1"
                    // reads as false. A failure before the fourth part keeps flagG at true.
                    String[] parts = playerText.split("-");
                    cachedConfig.scaleB = Float.parseFloat(parts[0]);
                    cachedConfig.intParamC = Integer.parseInt(parts[1]);
                    cachedConfig.intParamD = Integer.parseInt(parts[2]);
                    cachedConfig.flagG = Boolean.parseBoolean(parts[3]);
                } catch (Exception ex) {
                }
                // Applies the same 0.5..2.0 clamp as the layout scale.
                if (cachedConfig.scaleB >= 2.0f) {
                    cachedConfig.scaleB = 2.0f;
                } else if (cachedConfig.scaleB <= 0.5f) {
                    cachedConfig.scaleB = 0.5f;
                }
            }
        }
        return cachedConfig;
    }

    /**
     * Numbers are joined with '-', so a negative int adds an extra dash, as in 1.0--5-1-true,
     * which getConfig does not split back into the same values. The 0.5 floor keeps the scale
     * itself from starting with '-'.
     */
    public static boolean setExtendedParams(Context context, int intParamC, int intParamD, float scaleB, boolean flagG) {
        // 存储的比例不低于 0.5，缓存中保留传入的值
        String value = (scaleB < 0.5f ? 0.5f : scaleB) + "-" + intParamC + "-" + intParamD + "-" + flagG;
        // Loaded before the write so that cachedConfig is non-null when the fields are set below.
        ensureLoaded(context);
        boolean success = writeString(context, KEY_PLAYER_PARAMS, value);
        // On a failed write the cache keeps its previous values, which match what is stored.
        if (success) {
            cachedConfig.intParamD = intParamD;
            cachedConfig.intParamC = intParamC;
            cachedConfig.scaleB = scaleB;
            cachedConfig.flagG = flagG;
        }
        return success;
    }

    /**
     * The float text comes from Java's float formatting, so scaleA 1.25f with intParamA 0 and
     * intParamB 1 gives "1.25-0-1". The 2.0 upper bound is applied only when getConfig loads the
     * value.
     */
    public static boolean setLayoutParams(Context context, int intParamA, int intParamB, float scaleA) {
        // 存储的比例不低于 0.5，缓存中保留传入的值
        String value = (scaleA < 0.5f ? 0.5f : scaleA) + "-" + intParamA + "-" + intParamB;
        ensureLoaded(context);
        boolean success = writeString(context, KEY_SCALE_TEXT, value);
        if (success) {
            cachedConfig.intParamA = intParamA;
            cachedConfig.intParamB = intParamB;
            cachedConfig.scaleA = scaleA;
        }
        return success;
    }

    public static boolean isFlagE(Context context) {
        ensureLoaded(context);
        return cachedConfig.flagE;
    }

    public static long getTimestamp(Context context) {
        ensureLoaded(context);
        return cachedConfig.timestamp;
    }

    public static boolean setTimestamp(Context context, long value) {
        ensureLoaded(context);
        // Stored as decimal text; readLong gives 0 when the value is missing or invalid.
        boolean success = writeLong(context, KEY_TIMESTAMP, value);
        if (success) {
            cachedConfig.timestamp = value;
        }
        return success;
    }

    public static boolean setFlagE(Context context, boolean value) {
        ensureLoaded(context);
        boolean success = writeBoolean(context, KEY_FLAG_E, value);
        if (success) {
            cachedConfig.flagE = value;
        }
        return success;
    }

    public static boolean setFlagF(Context context, boolean value) {
        ensureLoaded(context);
        boolean success = writeBoolean(context, KEY_FLAG_F, value);
        if (success) {
            cachedConfig.flagF = value;
        }
        return success;
    }

    public static boolean isFlagF(Context context) {
        ensureLoaded(context);
        return cachedConfig.flagF;
    }

    /**
     * Returns the alternate timestamp that setTimestampAlt saves.
     */
    public static long getTimestampValue(Context context) {
        ensureLoaded(context);
        return cachedConfig.timestampAlt;
    }

    public static boolean setTimestampAlt(Context context, long value) {
        ensureLoaded(context);
        boolean success = writeLong(context, KEY_TIMESTAMP_ALT, value);
        if (success) {
            cachedConfig.timestampAlt = value;
        }
        return success;
    }

    public static boolean setFlagB(Context context, boolean value) {
        ensureLoaded(context);
        boolean success = writeBoolean(context, KEY_FLAG_B, value);
        if (success) {
            cachedConfig.flagB = value;
        }
        return success;
    }

    public static boolean isFlagB(Context context) {
        ensureLoaded(context);
        return cachedConfig.flagB;
    }

    public static boolean isFlagC(Context context) {
        ensureLoaded(context);
        return cachedConfig.flagC;
    }

    public static boolean setFlagC(Context context, boolean value) {
        ensureLoaded(context);
        boolean success = writeBoolean(context, KEY_FLAG_C, value);
        if (success) {
            cachedConfig.flagC = value;
        }
        return success;
    }

    public static boolean isFlagD(Context context) {
        ensureLoaded(context);
        return cachedConfig.flagD;
    }

    public static boolean setFlagD(Context context, boolean value) {
        ensureLoaded(context);
        boolean success = writeBoolean(context, KEY_FLAG_D, value);
        if (success) {
            cachedConfig.flagD = value;
        }
        return success;
    }

    public static boolean setFlagA(Context context, boolean value) {
        ensureLoaded(context);
        boolean success = writeBoolean(context, KEY_FLAG_A, value);
        if (success) {
            cachedConfig.flagA = value;
        }
        return success;
    }

    public static String getText(Context context) {
        ensureLoaded(context);
        return cachedConfig.text;
    }

    public static boolean setText(Context context, String value) {
        ensureLoaded(context);
        boolean success = writeString(context, KEY_TEXT, value);
        if (success) {
            cachedConfig.text = value;
        }
        return success;
    }

    public static int getCount(Context context) {
        ensureLoaded(context);
        return cachedConfig.count;
    }

    public static boolean setCount(Context context, int value) {
        ensureLoaded(context);
        boolean success = writeInt(context, KEY_COUNT, value);
        if (success) {
            cachedConfig.count = value;
        }
        return success;
    }

    /**
     * Goes through getConfig so the cache is built in only one way; once it exists this does
     * nothing.
     */
    private static void ensureLoaded(Context context) {
        if (cachedConfig == null) {
            cachedConfig = getConfig(context);
        }
    }

    public static boolean isFlagA(Context context) {
        ensureLoaded(context);
        return cachedConfig.flagA;
    }

    /**
     * Every read goes through SettingDao with settingsGroup and the key, and values come back as
     * strings.
     */
    private static String readString(Context context, int key) {
        return SettingDao.getValue(context, settingsGroup, key);
    }

    private static boolean writeString(Context context, int key, String value) {
        return SettingDao.setValue(context, settingsGroup, key, value);
    }

    /**
     * Returns 0 when the stored text is null or not a long, such as "" or "12a".
     */
    private static long readLong(Context context, int key) {
        long value = 0;
        try {
            value = Long.parseLong(readString(context, key));
        } catch (Exception ex) {
        }
        return value;
    }

    /**
     * Uses the same fallback of 0 for ints.
     */
    private static int readInt(Context context, int key) {
        int value = 0;
        try {
            value = Integer.parseInt(readString(context, key));
        } catch (Exception ex) {
        }
        return value;
    }

    private static boolean writeLong(Context context, int key, long value) {
        return writeString(context, key, String.valueOf(value));
    }

    private static boolean writeInt(Context context, int key, int value) {
        return writeString(context, key, String.valueOf(value));
    }

    /**
     * Stored as "1" or "0", which readBoolean reads back with Integer.parseInt.
     */
    private static boolean writeBoolean(Context context, int key, boolean value) {
        return writeString(context, key, value ? "1" : "0");
    }

    /**
     * Defaults to true, because a null or non-integer value leaves value at 1. Any integer above 0
     * is true, so "2" reads as true while "0" and "-1" read as false.
     */
    private static boolean readBoolean(Context context, int key) {
        String valueStr = readString(context, key);
        int value = 1;
        try {
            value = Integer.parseInt(valueStr);
        } catch (NumberFormatException ex) {
        }
        return value > 0;
    }
}
