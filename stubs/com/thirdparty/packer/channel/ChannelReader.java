// Stand-in for the third-party channel packer's reader com.thirdparty.packer.channel (own
// code): the channel a packer wrote into the APK's zip comment as "channel=NAME"; null when
// the package's APK has no such comment.
package com.thirdparty.packer.channel;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.zip.ZipFile;

public class ChannelReader {
    public static String readChannel(Context context, String packageName) {
        try {
            String apk = context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
            if (apk == null || !new File(apk).isFile()) {
                return null;
            }
            ZipFile zip = new ZipFile(apk);
            try {
                String comment = zip.getComment();
                if (comment == null) {
                    return null;
                }
                for (String part : comment.split("[\\s;&]+")) {
                    if (part.startsWith("channel=")) {
                        return part.substring("channel=".length());
                    }
                }
                return null;
            } finally {
                zip.close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
