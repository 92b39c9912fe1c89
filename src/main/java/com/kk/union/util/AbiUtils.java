package com.kk.union.util;

import android.os.Build;

/**
 * Whether the device runs native code of an ABI.
 */
public class AbiUtils {

    public static boolean isAbiSupported(String abi) {
        for (String supported : Build.SUPPORTED_ABIS) {
            if (supported.equals(abi)) {
                return true;
            }
        }
        return false;
    }
}
