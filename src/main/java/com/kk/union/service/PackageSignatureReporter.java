/*
 * Reports the app's signing certificate hashes, with its channel and debug flag, as one value.
 * reportSignature builds a string of the form "pkg(Debug: false) [hash: channel]", with one
 * bracket for each signature whose MD5 hex is non-empty. It sends the string under event
 * "package_signature4" and key "package_info"; when there are no signatures, nothing is reported.
 */
package com.kk.union.service;

import android.content.Context;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.Logger2;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.SignatureUtil;
import com.thirdparty.packer.channel.ChannelReader;

/**
 * 取签名工具，用来上报当前包的签名信息
 *
 * */
public class PackageSignatureReporter {

    public static void reportSignature(Context context) {
        String packageName = context.getPackageName();
        Signature[] signatures = SignatureUtil.getSignatures(context, packageName);
        if (signatures == null || signatures.length == 0) {
            return;
        }

        String channel = ChannelReader.readChannel(context, packageName);
        String packageInfo = packageName + "(Debug: " + Logger2.isDebug() + ")";

        for (int index=0; index < signatures.length; index++) {
            String value = DisplayUtils.md5Hex(signatures[index].toByteArray());
            if (!TextUtils.isEmpty(value)) {
                packageInfo += " [" + value + ": " + channel + "]";
            }
        }

        ErrorReporter.reportValue(context, "package_signature4",
                "package_info", packageInfo
        );
    }
}
