/*
 * Plays a looping stroke-order video for the numeric id passed in the launching intent. The id is
 * turned into a hashed URL. When the local movie database exists and needs no initialisation, a
 * background task writes the stored bytes to the cache file for that URL. Otherwise the file is
 * downloaded and a local broadcast reports when it finishes. Either route ends by setting the
 * video path, marking videoReady and showing the player, while the failure view offers a retry
 * that reruns loadVideo.
 */
package com.kk.union.kkdict.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.download.AudioDownloader;
import com.kk.union.kkdict.movie.MovieDao;
import com.kk.union.kkdict.movie.MovieDatabase;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.DisplayUtils;

import java.io.File;
import java.io.FileOutputStream;

public class BiShunActivity extends BaseActivity implements View.OnClickListener {
	public static final String EXTRA_ID = "id";
	private LinearLayout container;
	private View loadFailedView;
	private VideoView videoView;
	private View loadingView;
	private View titleLine;
	private DownloadFinishedReceiver downloadReceiver;
	private TextView replayButton;
	/**
	 * Set only after videoView has been given a path; it gates every start, so playback never
	 * begins before a source exists.
	 */
	private boolean videoReady;
	private View titleButton;
	/**
	 * Built by loadVideo and also used as the key for the local cache path, so the database route
	 * and the download route share one file.
	 */
	private String videoUrl;
	private int bishunId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dict_ac_bishun);

		// The id may arrive as an int extra or as a decimal string extra; -1 means neither was
		// usable.
		bishunId = getIntent().getIntExtra(EXTRA_ID, -1);
		if (bishunId == -1) {
			String id = getIntent().getStringExtra(EXTRA_ID);
			if (!TextUtils.isEmpty(id)) {
				bishunId = Integer.valueOf(id);
			}
		}
		// Without an id there is nothing to show. onDestroy still runs after this early finish,
		// which is why it null-checks videoView and the receiver.
		if (bishunId == -1) {
			finish();
			return;
		}

		container = (LinearLayout) findViewById(R.id.dict_bishu_relative_container);
		loadFailedView = findViewById(R.id.dict_bishun_load_failed);
		videoView = (VideoView) findViewById(R.id.dict_video_bishun);
		loadingView = findViewById(R.id.dict_view_loading_image);
		titleLine = findViewById(R.id.dict_bishun_title_line);
		titleButton = findViewById(R.id.dict_bishun_button_title);
		// Looping is set once the player is prepared, so the stroke animation repeats until the
		// user leaves.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(true);
			}
		});
		replayButton = (TextView) findViewById(R.id.dict_video_replay);
		container.setOnClickListener(this);
		replayButton.setOnClickListener(this);
		loadFailedView.setOnClickListener(this);
		titleButton.setOnClickListener(this);

		// Registered before loadVideo, so a download started there cannot finish before the
		// receiver is listening.
		registerDownloadReceiver();

		loadVideo(bishunId);
	}

	private void loadVideo(int id) {
		videoUrl = "http://cdn.example/zidian/movie/";
		// The id is written as upper-case hex plus a fixed suffix and then hashed; for example id
		// 255 becomes "FF" followed by the suffix before md5String.
		String name = Integer.toHexString(id).toUpperCase() + "URL_SALT_PLACEHOLDER";
		videoUrl = videoUrl + DisplayUtils.md5String(name);

		// prefer the local movie database, fall back to downloading the video
		if (MovieDatabase.getInstance().exists()) {
			// The database is used only when it exists and needs no initialisation; every other
			// case takes the URL route.
			if (!MovieDatabase.getInstance().needsInit()) {
				new VideoDownloadTask().execute(id);
			} else {
				loadVideoUrl(videoUrl);
			}
		} else {
			loadVideoUrl(videoUrl);
		}
    }

	/**
	 * Points the player at the cached file for videoUrl; it is reached only after that file was
	 * found up front or reported as downloaded.
	 */
	private void playLocalVideo() {
		if (!TextUtils.isEmpty(videoUrl)) {
			String path = AudioDownloader.getAudioPath(videoUrl);
			videoView.setVideoPath(path);
			videoReady = true;
			startPlaybackIfReady();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(container)) {
			finish();
		} else if (v.equals(replayButton)) {
			// Replay does nothing until a source has been set.
			if (videoReady) {
				if (videoView.isPlaying()) {
					videoView.resume();
				} else {
					videoView.start();
				}
			}
        } else if (v.equals(loadFailedView)) {
			// A retry reruns the whole choice between database and download, not just the
			// download.
			loadVideo(bishunId);
        } else if (v.equals(titleButton)) {
        	finish();
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts playback when the user returns, provided a source is ready.
		startPlaybackIfReady();
		ErrorReporter.report(this, "dict_bishun_resume");
	}

	private void startPlaybackIfReady() {
		if (videoReady && !videoView.isPlaying())
			videoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (videoView != null) {
			// Releases the media player held by the VideoView.
			videoView.stopPlayback();
		}
		unregisterDownloadReceiver();
	}

	private void loadVideoUrl(String url) {
		// A cached file is played at once; otherwise the loading view stays up until
		// DownloadFinishedReceiver gets the result.
		if (!AudioDownloader.isAudioFileExists(url)) {
			loadingView.setVisibility(View.VISIBLE);
			AudioDownloader downloader = new AudioDownloader();
			downloader.downloadAudio(this, url, false);
		} else {
			loadFailedView.setVisibility(View.GONE);
			titleLine.setVisibility(View.GONE);
			container.setVisibility(View.VISIBLE);
			playLocalVideo();
		}
	}

	private void registerDownloadReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.union.action.broadcast_download_media_finished");
		downloadReceiver = new DownloadFinishedReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, filter);
	}

	private void unregisterDownloadReceiver() {
		if (downloadReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
		}
	}

	private class DownloadFinishedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The loading view is hidden for either outcome. The result extra defaults to false,
			// so a broadcast without it counts as a failure.
			if (action.equals("com.kk.union.action.broadcast_download_media_finished")) {
				loadingView.setVisibility(View.GONE);
				boolean succeeded = intent.getBooleanExtra("param_download_result", false);
				if (succeeded) {
					loadFailedView.setVisibility(View.GONE);
					titleLine.setVisibility(View.GONE);
					container.setVisibility(View.VISIBLE);
					playLocalVideo();
				} else {
					container.setVisibility(View.GONE);
					loadFailedView.setVisibility(View.VISIBLE);
					titleLine.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private class VideoDownloadTask extends AsyncTask<Integer, Void, String> {
		@Override
		protected String doInBackground(Integer... params) {
			return downloadVideo(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showDownloadedVideo(result);
		}

		/**
		 * Runs off the main thread. It returns the cache path, or null when there is no external
		 * cache directory or the write fails, in which case the partial file is deleted. An
		 * existing file is reused without being rewritten.
		 */
		protected String downloadVideo(Integer... params) {
			MovieDao.MovieRecord record = MovieDatabase.getInstance().getMovie(params[0], 2L);
			String path;
			if (getExternalCacheDir() == null)
				return null;
			path = AudioDownloader.getAudioPath(videoUrl);
			File file = new File(path);
			if (!file.exists()) {
				try {
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(record.data);
					fos.flush();
					fos.close();
				} catch (Exception exp) {
					StackTraceElement element = new Throwable().getStackTrace()[0];
					ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), exp.getMessage(),
							"error_report_activity", "error_report_activity_key");
					file.delete();
					return null;
				}
			}
			return path;
		}

		/**
		 * Runs on the main thread; a null or empty path shows the failure view with its title line
		 * and hides the player.
		 */
		protected void showDownloadedVideo(String path) {
			if (!TextUtils.isEmpty(path)) {
				videoView.setVideoPath(path);
				videoReady = true;
				loadFailedView.setVisibility(View.GONE);
				titleLine.setVisibility(View.GONE);
				container.setVisibility(View.VISIBLE);
				startPlaybackIfReady();
			} else {
				container.setVisibility(View.GONE);
				loadFailedView.setVisibility(View.VISIBLE);
				titleLine.setVisibility(View.VISIBLE);
			}
		}
	}
}
