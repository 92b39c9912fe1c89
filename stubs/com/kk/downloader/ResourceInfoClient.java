// Part of the stand-in for the maker's download library com.kk.downloader (own code): asks the
// app's server what the newest version of a resource is and where to download it:
// GET https://app.example/api/resource/info.do?product=P&name=N&version=V&status=S (through
// HostRewriter), answered by {"status":200,"data":{ResourceInfos.Info fields}} (or the fields
// alone). Blocking: call it off the main thread.
package com.kk.downloader;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kk.union.net.queue.HostRewriter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ResourceInfoClient {
    public static final String INFO_URL = "https://app.example/api/resource/info.do";

    /** Returns null when the server can't be reached or knows no such resource. */
    public static ResourceInfos.Info fetch(Context context, String product, String secret,
                                           String resourceName, int downloadedSize, int compatStatus) {
        HttpURLConnection conn = null;
        try {
            String url = INFO_URL + "?product=" + enc(product) + "&name=" + enc(resourceName)
                    + "&version=" + downloadedSize + "&status=" + compatStatus;
            conn = (HttpURLConnection) new URL(HostRewriter.rewrite(url)).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    body.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            JsonObject root = JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
            JsonElement data = root.has("data") ? root.get("data") : root;
            if (root.has("status") && root.get("status").getAsInt() != 200 || !data.isJsonObject()) {
                return null;
            }
            ResourceInfos.Info info = new Gson().fromJson(data, ResourceInfos.Info.class);
            if (info.downloadUrl == null || info.downloadUrl.isEmpty()) {
                return null;
            }
            if (info.resourceName == null) {
                info.resourceName = resourceName;
            }
            return info;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String enc(String s) throws Exception {
        return s == null ? "" : URLEncoder.encode(s, "UTF-8");
    }
}
