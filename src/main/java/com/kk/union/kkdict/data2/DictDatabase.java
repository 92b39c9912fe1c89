/*
 * Holds the dictionary module's single DbWorker instance, created lazily by getInstance through
 * the private constructor, so every caller gets the same object. getInstance is meant for the main
 * thread: from any other thread it only logs a warning and still creates or returns the shared
 * instance.
 */
package com.kk.union.kkdict.data2;

import android.os.Looper;

import com.kk.union.database.DbWorker;
import com.kk.union.util.Logger2;

/**
 * 词典模块的 DbWorker 单例
 */
public class DictDatabase extends DbWorker {

    private static final int CODE_1 = 0x01;
    private static final int CODE_2 = 0x02;

    private static final int CODE_4 = 0x04;

    private static final int CODE_6 = 0x06;
    private static final int CODE_7 = 0x07;
    private static final int CODE_8 = 0x08;
    private static final int CODE_9 = 0x09;
    private static final int CODE_10 = 0x0a;
    private static final int CODE_11 = 0x0b;

    private static final int CODE_14 = 0x0e;

    private static final int CODE_16 = 0x10;

    private static final int CODE_18 = 0x12;
    private static final int CODE_19 = 0x13;
    private static final int CODE_20 = 0x14;
    private static final int CODE_21 = 0x15;
    private static final int CODE_22 = 0x16;
    private static final int CODE_23 = 0x17;
    private static final int CODE_24 = 0x18;
    private static final int CODE_25 = 0x19;
    private static final int CODE_26 = 0x1a;
    private static final int CODE_27 = 0x1b;
    private static final int CODE_28 = 0x1c;
    private static final int CODE_29 = 0x1d;
    private static final int CODE_30 = 0x1e;
    private static final int CODE_31 = 0x1f;
    private static final int CODE_32 = 0X20;
    private static final int CODE_33 = 0X21;
    private static final int CODE_34 = 0x22;
    private static final int CODE_37 = 0X25;
    private static final int CODE_38 = 0X26;
    private static final int CODE_39 = 0X27;
    private static final int CODE_40 = 0X28;
    private static final int CODE_41 = 0X29;
    private static final int CODE_42 = 0X2a;
    private static final int CODE_43 = 0X2b;
    private static final int CODE_44 = 0x2c;
    private static final int CODE_45 = 0x2d;
    private static final int CODE_46 = 0x2e;
    private static final int CODE_47 = 0x2f;

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static DictDatabase instance;
    private DbListener listener = new DbListener();

    public static DictDatabase getInstance() {
        // Comparing loopers tells whether the caller runs on the main thread; a mismatch is
        // logged, not refused.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logger2.warn("This can only call by UI Thread!");
        }
        // Later calls skip creation and return the same object.
        if (instance == null) {
            instance = new DictDatabase();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private DictDatabase() {
    }

    private class DbListener implements TaskExecutor {

        @Override
        public void execute(Task task) {
            int type = task.type;
        }
    }
}
