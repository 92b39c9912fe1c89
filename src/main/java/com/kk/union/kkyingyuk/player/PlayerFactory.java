/*
 * Picks the Player implementation: Mp3Player for speeds other than 1 on armeabi-v7a devices whose
 * native decoder call succeeds, SystemPlayer otherwise.
 */
package com.kk.union.kkyingyuk.player;

import com.conowen.libmad.NativeMP3Decoder;
import com.kk.union.util.AbiUtils;

/**
 * 播放器对外的工厂方法
 *
 */

public class PlayerFactory {

    public static Player createPlayer(float speed) {
        return createPlayer(false, 0, speed);
    }

    /**
     * 播放器工厂
     */
    public static Player createPlayer(boolean enableLoop, int waitTime, float speed) {
        if (isMp3Supported(speed)) {
            return new Mp3Player(speed);
        } else {
            return new SystemPlayer();
        }
    }


    private static boolean isMp3Supported(double speed) {
        boolean support = false;
        // A speed of exactly 1 always gets SystemPlayer; 0.8 on an armeabi-v7a device gets
        // Mp3Player unless the native call throws.
        if (speed != 1 && AbiUtils.isAbiSupported("armeabi-v7a")) {
            try {
                NativeMP3Decoder.a();
                support = true;
            } catch (Exception | Error ignore) {
            }
        }
        return support;
    }
}
