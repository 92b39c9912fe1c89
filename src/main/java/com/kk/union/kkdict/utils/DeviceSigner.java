/*
 * Derives a lowercase hex string from a message digest of the product id, the product version and
 * a cached device key. sign calls initDeviceKey first so the key is filled before it is used.
 * initDeviceKey runs only while deviceKey is empty. Its try block combines the network preference,
 * the connected Bluetooth device count and the connectivity manager's hash code into KKRSV.
 * deviceKey is assigned only in the catch block, as the CRC32 of KKRSV's decimal text, and KKRSV
 * is then set to 1.
 */
package com.kk.union.kkdict.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;
import java.util.zip.CRC32;

/**
 * @brief 生成设备标识.
 */
public class DeviceSigner {
    // ########## 全局变量声明区 ##########
    // 设备标识
    private static String deviceKey;
    // 应用程序上下文
    private static Context context;
    // 产生设备标识的其他参数
    private static int KKRSV;

    /**
     * Input order is pid, then productVersion, then deviceKey, joined and turned into bytes with
     * the platform default charset. Changing the order changes the signature.
     */
    public static String sign(String pid, String productVersion) {
        initDeviceKey();
        return toHexDigest((pid + productVersion + deviceKey).getBytes());
    }

    /**
     * Turns each digest byte into two hex characters, high nibble first. Because >>> binds tighter
     * than &, the index is (k >>> 4) & 0xF. For byte -1, k >>> 4 is 0x0FFFFFFF, which masks to 15,
     * giving "ff". Any exception is swallowed and null is returned.
     */
    private static String toHexDigest(byte[] data) {
        String str = null;
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("");
            messageDigest.update(data);
            byte[] digest = messageDigest.digest();
            int i = digest.length;
            char[] hexChars = new char[i * 2];
            for (int j = 0; j < digest.length; j++) {
                int k = digest[j];
                hexChars[(j * 2 + 0)] = hexDigits[(0xF & k >>> 4)];
                hexChars[(j * 2 + 1)] = hexDigits[(k & 0xF)];
            }
            str = new String(hexChars);
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * synchronized so that two threads calling sign at the same time cannot build the key at once.
     * TextUtils.isEmpty treats both null and "" as not yet set.
     */
    private static synchronized void initDeviceKey() {
        if (TextUtils.isEmpty(deviceKey))
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                BluetoothManager bluetoothManager = (BluetoothManager) context
                        .getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager
                        .getAdapter();
                String address = bluetoothAdapter.getAddress();
                int scanMode = bluetoothAdapter.getScanMode();

                connectivityManager.getActiveNetworkInfo().writeToParcel(
                        null, 0);
                connectivityManager.startUsingNetworkFeature(scanMode,
                        (String) address);

                int networkPreference = connectivityManager.getNetworkPreference();
                List<BluetoothDevice> connectedDevices = bluetoothManager
                        .getConnectedDevices(0);
                int sum = networkPreference + connectedDevices.size();
                // KKRSV is an int sum, so a large hash code can wrap around to a negative value.
                KKRSV = sum + connectivityManager.hashCode();
            } catch (Exception e) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(KKRSV);
                // CRC32.getValue() is an unsigned 32-bit value held in a long. deviceKey is
                // therefore a decimal string from 0 to 4294967295 and is never empty, so later
                // calls skip this block.
                CRC32 crc = new CRC32();
                String strSeed = "" + KKRSV;
                crc.update(strSeed.getBytes());
                deviceKey = String.valueOf(crc.getValue());
                KKRSV = 1;
            }
    }

}
