/*
 * Plays pinyin voice clips from a downloadable voice database, and prompts the user to download or
 * upgrade that database when it is missing or outdated. prepareVoice must return true before
 * playing; playVoice and playVoices then hand a list to a background PlaybackThread, which writes
 * each clip to the cache directory and plays it through one shared MediaPlayer. All state is
 * static, and the play entry points and the thread's end-of-list check lock VoicePlayer.class, so
 * at most one thread is registered in playbackThread and a new list either replaces the pending
 * one or starts a fresh thread.
 */
package com.kk.union.kkyuwen.support;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Toast;

import com.kk.union.R;
import com.kk.union.download.DictResourceManager;
import com.kk.union.download.DownloadRequest;
import com.kk.union.kkdict.voice.VoiceDatabase;
import com.kk.union.kkdict.voice.VoiceQuery;
import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.ToastFacade;
import com.kk.union.view.CommonAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 两次调用playVoice的时间至少间隔的时间为文件播放时间总和，不建议短时间内大量播放。
 */
public class VoicePlayer {
	private static MediaPlayer player;
	private static PlaybackThread playbackThread;
	/**
	 * Set by prepareVoice and read by the prompts: when non-null, the busy toast shows
	 * downloadProgress and the OK button calls onFinished.
	 */
	private static PlayCallback callback;
	private static int downloadProgress;
	private static final String VOICE_DIR = "/voice/";

	/**
	 * Stores callback and progress first, because the prompts read them; returns true only when
	 * the database exists and needs no upgrade, and otherwise shows a prompt and returns false.
	 */
	public static boolean prepareVoice(Context context, PlayCallback callback, int downloadProgress) {
		boolean prepared = false;
		VoicePlayer.callback = callback;
		VoicePlayer.downloadProgress = downloadProgress;
		if (!VoiceDatabase.getInstance().databaseExists()) {
			promptDownload(context);
		} else if (VoiceDatabase.getInstance().needsUpgrade()) {
			promptUpgrade(context);
		} else {
			prepared = true;
		}
		return prepared;
	}

	/**
	 * While a "voice" task runs, only a toast appears. Otherwise the dialog text follows the
	 * network, mobile data checked before any other connection, and with no connection a toast
	 * replaces the dialog. The context must be an Activity, because the OK handler casts it.
	 */
	private static void promptDownload(final Context context) {
		if (DictResourceManager.isTaskRunning("voice")) {
			if (callback == null) {
				ToastFacade.makeToastFromRes(context, R.string.package_downloading_before_dialog, Toast.LENGTH_SHORT).show();
			} else {
				ToastFacade.makeToast(context, String.format(context.getResources().getString(R.string.package_downloading_before_dialog_progress), String.valueOf(downloadProgress)), Toast.LENGTH_SHORT).show();
			}
		} else {
			int msgId;

			if (NetworkUtils.isMobile(context)) {
				msgId = R.string.dict_mobiledata_download_voice_package;
			} else if (NetworkUtils.isConnected(context)) {
				msgId = R.string.dict_wifi_download_voice;
			} else {
				ToastFacade.makeToastFromRes(context, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
				return;
			}

			final CommonAlertDialog dialog = new CommonAlertDialog(context);
			dialog.setTitleRes(msgId);
			dialog.setCancelTextRes(R.string.no);
			dialog.setOkTextRes(R.string.yes);
			dialog.setCancelClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setOkClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The database is checked again on OK because it may have appeared while the
					// dialog was open; the start toast shows whenever space suffices, even when no
					// download was begun.
					if (DisplayUtils.hasEnoughSpaceToDownload((Activity) context, "voice")) {
						if (!VoiceDatabase.getInstance().databaseExists()) {
							if (callback != null) {
								callback.onFinished();
							}
							DownloadRequest request = new DownloadRequest();
							request.setResource("voice");
							DictResourceManager.getInstance().startDownload(context, request, false);
						}
						ToastFacade.makeToastFromRes(context, R.string.package_download_start, Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Same flow as promptDownload, but the OK handler re-checks needsUpgrade instead of database
	 * absence before starting the "voice" download.
	 */
	private static void promptUpgrade(final Context context) {
		if (DictResourceManager.isTaskRunning("voice")) {
			if (callback == null) {
				ToastFacade.makeToastFromRes(context, R.string.package_downloading_before_dialog, Toast.LENGTH_SHORT).show();
			} else {
				ToastFacade.makeToast(context, String.format(context.getResources().getString(R.string.package_downloading_before_dialog_progress), String.valueOf(downloadProgress)), Toast.LENGTH_SHORT).show();
			}
		} else {
			int msgId;

			if (NetworkUtils.isMobile(context)) {
				msgId = R.string.dict_mobiledata_upgrade_voice_package;
			} else if (NetworkUtils.isConnected(context)) {
				msgId = R.string.dict_wifi_upgrade_voice;
			} else {
				ToastFacade.makeToastFromRes(context, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
				return;
			}

			final CommonAlertDialog dialog = new CommonAlertDialog(context);
			dialog.setTitleRes(msgId);
			dialog.setCancelTextRes(R.string.no);
			dialog.setOkTextRes(R.string.yes);
			dialog.setCancelClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setOkClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (DisplayUtils.hasEnoughSpaceToDownload((Activity) context, "voice")) {
						if (VoiceDatabase.getInstance().needsUpgrade()) {
							if (callback != null) {
								callback.onFinished();
							}
							DownloadRequest request = new DownloadRequest();
							request.setResource("voice");
							DictResourceManager.getInstance().startDownload(context, request, false);
						}
						ToastFacade.makeToastFromRes(context, R.string.package_download_start, Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * The lazily created MediaPlayer is shared by every later playback on any thread.
	 */
	public static synchronized void playVoice(String pinyin) {
		// 单次播放，正在播放时忽略本次请求
		if (player == null) {
			player = new MediaPlayer();
		}

		if (playbackThread == null || !playbackThread.isAlive()) {
			List<String> playlist = new ArrayList<String>(1);
			playlist.add(pinyin);
			playbackThread = new PlaybackThread(playlist);
			playbackThread.start();
		}
	}

	/**
	 * 批量播放，正在播放时替换待播放列表
	 */
	public static synchronized void playVoices(List<String> pinyins) {
		if (player == null) {
			player = new MediaPlayer();
		}

		// Copying lets the caller change its own list afterwards without affecting playback.
		List<String> playlist = new ArrayList<String>(pinyins.size());
		for (String pinyin : pinyins) {
			playlist.add(pinyin);
		}

		if (playbackThread == null || !playbackThread.isAlive()) {
			playbackThread = new PlaybackThread(playlist);
			playbackThread.start();
		} else {
			playbackThread.enqueue(playlist);
		}
	}

	/**
	 * Plays its list, then under the VoicePlayer.class lock either takes the pending list and
	 * loops or clears playbackThread and exits; clearing inside the lock means a playVoices call
	 * that finds no thread starts a new one instead of enqueueing into a thread that is about to
	 * return.
	 */
	private static class PlaybackThread extends Thread {
		private List<String> list;
		private List<String> updateList;
		private volatile boolean hasUpdate;

		public PlaybackThread(List<String> list) {
			this.list = list;
		}

		public synchronized void enqueue(List<String> pinyins) {
			this.updateList = pinyins;
			hasUpdate = true;
		}

		@Override
		public void run() {
			super.run();
			while (true) {
				playQueue();
				synchronized (VoicePlayer.class) {
					if (!hasUpdate) {
						if (playbackThread == this) {
							playbackThread = null;
						}
						return;
					}
					hasUpdate = false;
					list = updateList;
				}
			}
		}

		/**
		 * After each clip it checks for a pending list; if one arrived it plays that list and
		 * abandons the rest. Example: playing [a, b, c] and receiving [x, y] while a plays gives
		 * a, x, y; b and c are skipped.
		 */
		private void playQueue() {
			for (String pinyin : list) {
				playFile(pinyin);

				if (hasUpdate) {
					hasUpdate = false;
					list = updateList;
					// 因为播放文件时耗时操作，此处遍历实际是对列表的拷贝，因此对当前列表的操作不会影响到正在遍历的列表
					playQueue();
					break;
				}
			}
		}

		/**
		 * Deletes any earlier file of the same name, writes the database blob to the cache voice
		 * directory under the pinyin, then busy-waits until the previous clip stops before reset
		 * and start. start returns at once, so this wait is what keeps clips in sequence. A row
		 * without data plays nothing, and a write error deletes the file and skips the clip.
		 */
		private void playFile(String pinyin) {
			String cacheRoot = AppConfig.appContext.getCacheDir().getAbsolutePath() + VOICE_DIR;
			File dir = new File(cacheRoot);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			String voicePath = cacheRoot + pinyin;
			File voiceFile = new File(voicePath);
			if (voiceFile.exists()) {
				voiceFile.delete();
			}

			VoiceQuery.VoiceRow row = VoiceDatabase.getInstance().queryByPinyin(pinyin, 4L);
			if (row.data != null) {
				try {
					FileOutputStream fos = new FileOutputStream(voiceFile);
					try {
						fos.write(row.data);
						fos.flush();
					} finally {
						fos.close();
					}
				} catch (Exception e) {
					StackTraceElement e1 = new Throwable().getStackTrace()[0]; // 0是当前執行的method， 1才是caller
					String logInfo = e1.getFileName() + ":" + e1.getLineNumber();
					String errMsg = e.toString();
					voiceFile.delete();
					return;
				}

				try {
					// 等待播放结束
					while (player.isPlaying()) {
						DisplayUtils.sleep(0);
					}
					// 重置，准备开始播放
					player.reset();
					// 播放这个文件
					FileInputStream fi = new FileInputStream(voiceFile);
					try {
						// MediaPlayer allows the descriptor to be closed once setDataSource
						// returns.
						player.setDataSource(fi.getFD());
					} finally {
						fi.close();
					}
					player.prepare();
					player.start();
				} catch (Exception e) {
					StackTraceElement e1 = new Throwable().getStackTrace()[0]; // 0是当前執行的method， 1才是caller
					String logInfo = e1.getFileName() + ":" + e1.getLineNumber();
					String errMsg = e.toString();
				}
			}

			// 结束后删除
			voiceFile.deleteOnExit();
		}
	}

	/**
	 * Clears only when the stored callback is the one passed, so a callback registered later by
	 * another caller stays in place.
	 */
	public static void clearCallback(PlayCallback callback) {
		if (VoicePlayer.callback == callback) {
			VoicePlayer.callback = null;
		}
	}

	/**
	 * Called from the download prompts just before a voice download is started.
	 */
	public interface PlayCallback {
		void onFinished();
	}
}
