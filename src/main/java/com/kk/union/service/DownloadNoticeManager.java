/*
 * Keeps one app-wide receiver for local download broadcasts and turns their results into short
 * toasts. register creates the receiver and stores it in a static field, and unregister removes
 * the stored one, so the two calls are meant to be made in pairs. For a finished download, the
 * receiver shows a toast only when the result is true, the app is in the foreground and the
 * download is not marked as background. It then picks an upgrade or a first-download string by
 * matching the resource name against a fixed chain. For a finished delete, it shows one fixed
 * message whenever the result is true.
 */
package com.kk.union.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.kk.union.R;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.ToastFacade;

/**
 * 横跨应用内全局管理类，处理下载相关Toast消息。
 *
 * */
public class DownloadNoticeManager {

    /**
     * One receiver is shared by the whole app. Calling register again replaces this reference, so
     * only the latest receiver can be unregistered.
     */
    private static DownloadResultReceiver downloadResultReceiver;

    /**
     * LocalBroadcastManager.getInstance keeps one manager per application, so any context of the
     * same app reaches the same registry here and in unregister.
     */
    public static void register(Context context) {
        // Only these two actions are handled, and only as local broadcasts from this process.
        IntentFilter filter = new IntentFilter();
        // This action string must match the senders exactly, and it is the same one
        // DownloadBookDatabaseService listens for, so one broadcast reaches both receivers. Note
        // the "action." separator, which differs from that service's other action names.
        filter.addAction("com.kk.union.action.broadcast_download_finished");
        // Sent after a package delete; only the boolean result extra decides what happens in the
        // branch below.
        filter.addAction("com.kk.union.action.broadcast_delete_finished");
        downloadResultReceiver = new DownloadResultReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(
                downloadResultReceiver, filter);
    }

    /**
     * The reference is kept after unregistering.
     */
    public static void unregister(Context context) {
        // If register has never run, the field is null and this call does nothing.
        if (downloadResultReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(
                    downloadResultReceiver);
        }
    }

    /**
     * LocalBroadcastManager delivers to this receiver on the main thread.
     */
    private static class DownloadResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter delivers only the two registered actions, so the action here is never
            // null and always one of those two strings.
            String action = intent.getAction();

            // The only other action that can arrive is the delete one, handled in the else-if
            // branch at the end.
            if (action.equals("com.kk.union.action.broadcast_download_finished")) {
                // A missing result extra counts as failure, and failures show no toast.
                final boolean result = intent.getBooleanExtra(
                        "param_download_result", false);

                // Toasts appear only while the app is in the foreground.
                if (result && DisplayUtils.isAppForeground(context)) {
                    // Defaults to true, so a broadcast without this extra shows no toast. Only
                    // downloads marked as foreground get one.
                    boolean isBackground = intent.getBooleanExtra(
                            "param_download_background", true);
                    // For example, a broadcast with result true, the app in the foreground and
                    // "param_download_background" set to false reaches the name match; leaving
                    // that extra out skips it.
                    if (!isBackground) {
                        // resName is dereferenced with equals below, so this branch needs the
                        // extra to be present.
                        String resName = intent.getStringExtra("param_download_resname");
                        // A missing upgrade flag counts as a first download, so the
                        // "download_finish" strings are used.
                        boolean isUpgrade = intent.getBooleanExtra("param_download_upgrade", false);
                        // Upgrades and first downloads use separate strings. Both chains must list
                        // the same names to keep the messages in step.
                        if (isUpgrade) {
                            // Matching uses String.equals, so it is exact and case-sensitive. For
                            // example, "poem_zhujie" with the upgrade flag set shows
                            // R.string.poem_zhujie_upgrade_finish.
                            if (resName.equals("poem_zhujie")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.poem_zhujie_upgrade_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("poem_yiwen")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.poem_yiwen_upgrade_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("poem_shangxi")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.poem_shangxi_upgrade_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("poem_zuozhe")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.poem_zuozhe_upgrade_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("poem_full")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.poem_full_upgrade_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("voice")) {
                                // The pairing of resource names to string names is not one to one,
                                // so adding a name means picking its string by hand in both
                                // chains.
                                ToastFacade.makeToastFromRes(context,
                                        R.string.dict_voice_upgrade_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("movie")) {
                                // "movie" shows the dict_bishun string, not a string named after
                                // the resource.
                                ToastFacade.makeToastFromRes(context,
                                        R.string.dict_bishun_upgrade_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("kkunion_xiangjie")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.dict_xiangjie_upgrade_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("kkunion_zi")) {
                                // "kkunion_zi" shows the dict_zhujie_wys string.
                                ToastFacade.makeToastFromRes(context,
                                        R.string.dict_zhujie_wys_upgrade_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("kkunion_ciku")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.dict_ciku_upgrade_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("kkunion_ciku_full")) {
                                // "kkunion_ciku_full" is checked after "kkunion_ciku", but since
                                // equals needs the whole string to match, the order of these two
                                // cases does not matter.
                                ToastFacade.makeToastFromRes(context,
                                        R.string.dict_ciku_full_upgrade_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("kkunion_guhanyu")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.dict_guhanyu_upgrade_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("kkunion_kangxi")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.dict_kangxi_upgrade_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("kkunion_shuowen")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.dict_shuowen_upgrade_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("yingyu_dictionary")) {
                                // This is the last of fifteen names in this chain. Any name added
                                // here needs a matching case in the first-download chain.
                                ToastFacade.makeToastFromRes(context,
                                        R.string.yyk_dictionary_upgrade_finish, Toast.LENGTH_SHORT).show();
                            } else {
                                // Unknown names get no toast; the name is only logged.
                                Logger2.log(resName);
                            }
                        } else {
                            // Same fifteen names in the same order as the upgrade chain, each
                            // mapped to its "download_finish" string.
                            if (resName.equals("poem_zhujie")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.poem_zhujie_download_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("poem_yiwen")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.poem_yiwen_download_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("poem_shangxi")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.poem_shangxi_download_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("poem_zuozhe")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.poem_zuozhe_download_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("poem_full")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.poem_full_download_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("voice")) {
                                // Like the upgrade chain, "voice" and "movie" map to dict_voice
                                // and dict_bishun strings.
                                ToastFacade.makeToastFromRes(context,
                                        R.string.dict_voice_download_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("movie")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.dict_bishun_download_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("kkunion_xiangjie")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.dict_xiangjie_download_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("kkunion_zi")) {
                                // Matches the upgrade case above: "kkunion_zi" uses the
                                // dict_zhujie_wys string here too.
                                ToastFacade.makeToastFromRes(context,
                                        R.string.dict_zhujie_wys_download_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("kkunion_ciku")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.dict_ciku_download_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("kkunion_ciku_full")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.dict_ciku_full_download_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("kkunion_guhanyu")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.dict_guhanyu_download_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("kkunion_kangxi")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.dict_kangxi_download_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("kkunion_shuowen")) {
                                ToastFacade.makeToastFromRes(context,
                                        R.string.dict_shuowen_download_finish, Toast.LENGTH_SHORT).show();
                            } else if (resName.equals("yingyu_dictionary")) {
                                // A name that matches nothing falls through to the log call below
                                // and shows no toast.
                                ToastFacade.makeToastFromRes(context,
                                        R.string.yyk_dictionary_download_finish, Toast.LENGTH_SHORT).show();
                            } else {
                                // Logs only the name, with no hint of whether the broadcast was an
                                // upgrade.
                                Logger2.log(resName);
                            }
                        }
                    }
                }
            } else if (action.equals("com.kk.union.action.broadcast_delete_finished")) {
                final String param = intent.getStringExtra(
                        "param_delete_param");
                // A missing result extra reads as false, so a delete broadcast without it shows
                // nothing.
                final boolean result = intent.getBooleanExtra(
                        "param_delete_result", false);

                // Every successful delete-finished broadcast shows this toast, with no foreground check.
                if (result) {
                    // The same string is shown for every package, since no extra from the
                    // broadcast goes into the message.
                    ToastFacade.makeToastFromRes(context,
                            R.string.package_delete_succ, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

}
