// Stand-in for the maker's helper library com.channel.reader.util (own code): the app's
// distribution channel, read from an entry META-INF/channel_NAME in the installed APK, else from
// the application meta-data "CHANNEL"; null when neither is there.
package com.channel.reader.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelHelper {
    private static final String PREFIX = "META-INF/channel_";
    private static String cached;

    public static synchronized String getChannelName(Context context) {
        if (cached != null) {
            return cached;
        }
        String channel = null;
        String apk = context.getApplicationInfo().sourceDir;
        if (apk != null) {
            try {
                ZipFile zip = new ZipFile(apk);
                try {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(PREFIX) && name.length() > PREFIX.length()) {
                            channel = name.substring(PREFIX.length());
                            break;
                        }
                    }
                } finally {
                    zip.close();
                }
            } catch (Exception e) {
                channel = null;
            }
        }
        if (channel == null) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                if (info.metaData != null && info.metaData.get("CHANNEL") != null) {
                    channel = String.valueOf(info.metaData.get("CHANNEL"));
                }
            } catch (PackageManager.NameNotFoundException e) {
                channel = null;
            }
        }
        cached = channel;
        return channel;
    }
}
