/*
 * Wraps the feedback SDK. init records the network type and starts an asynchronous public-IP
 * lookup before starting the SDK, and openFeedback attaches both values as extra info when it
 * opens the feedback screen. The lookup runs in an AsyncTask that asks several services in turn
 * and keeps the first IPv4 address found. Its result is written to a static field from
 * onPostExecute. Exceptions in every SDK call are reported to ErrorReporter instead of thrown.
 */
package com.kk.union.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.kk.union.log.ErrorReporter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {

    private static final String appKey = "YOUR_FEEDBACK_APP_KEY";

    /**
     * Null until the lookup finishes, and "" if every service fails.
     */
    private static String publicIp;
    
    /**
     * A label set by detectNetwork, such as "(Wi-Fi)" or "(LTE(4G))".
     */
    private static String networkType;
    
    private static final String ipPattern =
      "((?:(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))))";
    
    /**
     * Call this with a live Activity before openFeedback so that networkType is set. Both steps
     * share one try block, so an exception in detectNetwork skips the SDK init.
     */
    public static void init(Activity activity) {
        try {
            detectNetwork(activity);
            FeedbackAPI.init(activity.getApplication(), appKey);
        } catch (Exception e) {
            StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
            StackTraceElement element = stackTraceElements[0];
            String clazz = element.getFileName() + ":" + element.getLineNumber();
            ErrorReporter.report(clazz, e.toString());
        }
    }
    
    public static void openFeedback() {
        try {
            // The extra info is rebuilt on each open, so an IP that arrived after init is
            // included.
            FeedbackAPI.setAppExtInfo(buildExtInfo());
            FeedbackAPI.openFeedbackActivity();
        } catch (Exception e) {
            StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
            StackTraceElement element = stackTraceElements[0];
            String clazz = element.getFileName() + ":" + element.getLineNumber();
            ErrorReporter.report(clazz, e.toString());
        }
    }
    
    /**
     * The SDK delivers the count through the callback. If the call throws, the error is only
     * reported and this method does not invoke the callback itself.
     */
    public static void getUnreadCount(IUnreadCountCallback callback) {
        try {
            FeedbackAPI.getFeedbackUnreadCount(callback);
        } catch (Exception e) {
            StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
            StackTraceElement element = stackTraceElements[0];
            String clazz = element.getFileName() + ":" + element.getLineNumber();
            ErrorReporter.report(clazz, e.toString());
        }
    }
    
    private static JSONObject buildExtInfo() {
        JSONObject extInfo = new JSONObject();
        try {
            // org.json removes a key whose value is null, so "ip" is absent until the lookup has
            // set publicIp.
            extInfo.put("ip", publicIp);
            extInfo.put("network", networkType);
        } catch (JSONException e) {
            StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
            StackTraceElement element = stackTraceElements[0];
            String clazz = element.getFileName() + ":" + element.getLineNumber();
            ErrorReporter.report(clazz, e.toString());
        }
        return extInfo;
    }

    @SuppressLint("NewApi")
    private static void detectNetwork(Context context) {
        // Only the four listed connection kinds start an IP lookup; any other value records
        // "(Unknown)" and no lookup runs.
        int networkKind = NetworkUtils.getNetworkType(context);
        switch (networkKind) {
            case ConnectivityManager.TYPE_MOBILE:
                // A mobile subtype not listed in getMobileNetworkName yields "()".
                networkType = "(" + getMobileNetworkName(context) + ")";
                fetchPublicIp();
                break;
            case ConnectivityManager.TYPE_WIFI:
                networkType = "(Wi-Fi)";
                fetchPublicIp();
                break;
            case ConnectivityManager.TYPE_BLUETOOTH:
                networkType = "(BlueTooth)";
                fetchPublicIp();
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                networkType = "(Ethernet)";
                fetchPublicIp();
                break;
            default:
                networkType = "(Unknown)";
                break;
        }
    }

    private static String getMobileNetworkName(Context context) {
        // Maps the telephony subtype to a label with its generation, and an unlisted subtype
        // returns "".
        String networkName = "";
        int type = NetworkUtils.getMobileNetworkType(context);
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkName = "1xRTT(2G)";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkName = "CDMA(2G)";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkName = "EDGE(2G)";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkName = "GPRS(2G)";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkName = "EVDO_0(3G)";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkName = "EVDO_A(3G)";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkName = "EVDO_B(3G)";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                networkName = "EHRPD(3G)";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkName = "HSDPA(3G)";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkName = "HSPA(3G)";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkName = "HSUPA(3G)";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkName = "UMTS(3G)";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkName = "IDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkName = "LTE(4G)";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkName = "HSPAP(3G)";
                break;
        }
        return networkName;
    }

    private static void fetchPublicIp() {
        IpFetchTask task = new IpFetchTask();
        // executeOnExecutor exists from API 11, so newer devices run the task on the shared thread
        // pool and older ones fall back to execute().
        if (Build.VERSION.SDK_INT > 10) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }
        task.execute();
    }
    
    /**
     * The Object result is always a String, either "address (source) " or "".
     */
    private static class IpFetchTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            ValueHolder<String> sourceHolder = new ValueHolder<String>(null);
            int responseCode;
            // Try several public IP lookup services in turn
            responseCode = HttpGetUtil.fetchString("http://api.17mon.cn/api.php?a=ipdb", sourceHolder);

            // A service counts only when it returns 200 with a non-empty body that contains a
            // match, and the first match in the body is taken. Otherwise the next service is
            // tried.
            if (responseCode == HttpStatus.SC_OK && !TextUtils.isEmpty(sourceHolder.value)) {
                Pattern p = Pattern.compile(ipPattern);
                Matcher m = p.matcher(sourceHolder.value);
                if (m.find()) {
                    String tmp = "";
                    tmp += m.group();
                    tmp = tmp + " (17MON) ";
                    return tmp;
                }
            }
            responseCode = HttpGetUtil.fetchString("http://ip.chinaz.com/getip.aspx", sourceHolder);

            if (responseCode == HttpStatus.SC_OK && !TextUtils.isEmpty(sourceHolder.value)) {
                Pattern p = Pattern.compile(ipPattern);
                Matcher m = p.matcher(sourceHolder.value);
                if (m.find()) {
                    String tmp = "";
                    tmp += m.group();
                    tmp = tmp + " (CHINAZ) ";
                    return tmp;
                }
            }
            responseCode = HttpGetUtil.fetchString("http://1212.ip138.com/ic.asp", sourceHolder);
            if (responseCode == HttpStatus.SC_OK && !TextUtils.isEmpty(sourceHolder.value)) {
                Pattern p = Pattern.compile(ipPattern);
                Matcher m = p.matcher(sourceHolder.value);
                if (m.find()) {
                    String tmp = "";
                    tmp += m.group();
                    tmp = tmp + " (IP138) ";
                    return tmp;
                }
            }
            responseCode = HttpGetUtil.fetchString("http://resupgrade.duowan.com/ip", sourceHolder);
            if (responseCode == HttpStatus.SC_OK && !TextUtils.isEmpty(sourceHolder.value)) {
                Pattern p = Pattern.compile(ipPattern);
                Matcher m = p.matcher(sourceHolder.value);
                if (m.find()) {
                    String tmp = "";
                    tmp += m.group();
                    tmp = tmp + " (YY) ";
                    return tmp;
                }
            }
            // Reached only when all four services failed to give an address.
            return "";
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            publicIp = ((String)o).trim();
        }
    }
}
