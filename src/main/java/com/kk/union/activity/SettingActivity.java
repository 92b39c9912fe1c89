/*
 * Settings screen. It covers the cache size and clearing it, the auto-play toggle, an
 * unread-feedback badge, links to about, the app market and a group, and logout. onCreate computes
 * the cache size once and shows the logout button only for a logged-in user. onResume reloads the
 * toggle and the unread count each time the screen returns. All taps go through one onClick, which
 * compares the view against the stored fields.
 */
package com.kk.union.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.kk.union.R;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.queue.ImageManager;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.login.UserManager;
import com.kk.union.util.AppConfig;
import com.kk.union.util.AppSettings;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.MessageManager;
import com.kk.union.util.ToastFacade;
import com.kk.union.util.UiUtil;
import com.kk.union.view.CommonAlertDialog;

import java.io.File;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton backButton;
	private ToggleButton mobileVoiceToggle;
	private RelativeLayout clearCacheButton;
	private TextView cacheSizeText;
	private RelativeLayout qqButton;
	private RelativeLayout feedbackButton;
	private ImageView redDot;
	private RelativeLayout guliLine;
	private RelativeLayout aboutButton;
	private Button logoutButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		findViewById(R.id.image_back).setOnClickListener(this);
		((TextView)findViewById(R.id.title_text)).setText(R.string.setting);

		backButton = (ImageButton) findViewById(R.id.image_back);
		mobileVoiceToggle = (ToggleButton) findViewById(R.id.setting_mobile_voice_togglebutton_id);
		clearCacheButton = (RelativeLayout) findViewById(R.id.setting_clear_cache_button_id);
		cacheSizeText = (TextView)findViewById(R.id.clear_cache_size_text);
		qqButton = (RelativeLayout) findViewById(R.id.setting_qq_button_id);
		feedbackButton = (RelativeLayout) findViewById(R.id.setting_feedback_button_id);
		redDot = (ImageView)findViewById(R.id.setting_red_dot);
		guliLine = (RelativeLayout) findViewById(R.id.setting_guli_line_id);
		aboutButton = (RelativeLayout) findViewById(R.id.setting_about_button_id);
		logoutButton = (Button) findViewById(R.id.logout_btn);

		mobileVoiceToggle.setOnClickListener(this);
		clearCacheButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);
		guliLine.setOnClickListener(this);
		feedbackButton.setOnClickListener(this);
		qqButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		logoutButton.setOnClickListener(this);

		// Measured once per creation; the label is then only changed by clearing, which sets it to
		// "0M" without measuring again.
		int cacheSize = calculateCacheSize();
		String text = String.format(getResources().getString(R.string.setting_cache_size), String.valueOf(cacheSize));
		cacheSizeText.setText(text);
		if (UserManager.isLogined()) {
			logoutButton.setVisibility(View.VISIBLE);
		} else {
			logoutButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadUnreadCount();
		refreshVoiceToggle();
		ErrorReporter.recordEvent(this, "setting_resume");
	}

	/**
	 * Adds the image disk cache to the sizes of the temp_audio and temp_cache folders under
	 * AppConfig.getCacheDir. Integer division truncates to whole megabytes, so 3,500,000 bytes →
	 * 3417 KB → 3 MB.
	 */
	private int calculateCacheSize(){
		long imageCache = ImageManager.getInstance().getDiskCacheSize();
		String audioDirPath = AppConfig.getCacheDir()+"temp_audio/";
		File audioDir = new File(audioDirPath);
		long audioCache = DisplayUtils.getDirectorySize(audioDir);
		String webDirPath = AppConfig.getCacheDir()+"temp_cache/";
		File webDir = new File(webDirPath);
		long webCache = DisplayUtils.getDirectorySize(webDir);
		long allCache = imageCache + audioCache + webCache;
		return (int) (allCache/1024/1024);
	}

	private void loadUnreadCount() {
		// Views must be changed on the UI thread, so the result is posted there with
		// runOnUiThread. INVISIBLE keeps the dot's layout space. On error the dot is left as it
		// was.
		MessageManager.getUnreadCount(new IUnreadCountCallback(){
			@Override
			public void onSuccess(final int count) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (count>0) {
							redDot.setVisibility(View.VISIBLE);
						} else {
							redDot.setVisibility(View.INVISIBLE);
						}
					}});
			}
			@Override
			public void onError(int code, String message){}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.equals(backButton)) {
			finish();
		} else if (v.equals(mobileVoiceToggle)) {
			// isChecked already holds the state after the click flipped it. It is stored as the
			// auto-play setting that refreshVoiceToggle reads back.
			boolean isChecked = mobileVoiceToggle.isChecked();
			AppSettings.setAutoPlayEnabled(this, isChecked);
			if(isChecked) {
				ErrorReporter.recordEvent(this, "setting_allow_mobile_data_on");
			} else {
				ErrorReporter.recordEvent(this, "setting_allow_mobile_data_off");
			}
		} else if (v.equals(clearCacheButton)) {
			showClearCacheDialog();
		} else if (v.equals(qqButton)) {
			joinQqGroup();
		} else if (v.equals(feedbackButton)) {
			MessageManager.openFeedback();
			ErrorReporter.recordEvent(this, "setting_feedback_click");
		} else if (v.equals(aboutButton)) {
			startActivity(new Intent(this, AboutActivity.class));
			ErrorReporter.recordEvent(this, "setting_about_click");
		} else if (v.equals(guliLine)) {
			openMarket(this);
		} else if (v.equals(logoutButton)) {
			showLogoutDialog();
		}
	}

	private void refreshVoiceToggle() {
		boolean isWifiOpen = AppSettings.isAutoPlayEnabled(this);
		mobileVoiceToggle.setChecked(isWifiOpen);
	}

	private void showClearCacheDialog() {
		final CommonAlertDialog dialog = new CommonAlertDialog(this);
		dialog.setTitleRes(R.string.setting_clear_cache_dialog_text);
		dialog.setCancelTextRes(R.string.no);
		dialog.setOkTextRes(R.string.yes);
		dialog.setOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pending image requests are cancelled before the folders are deleted. Besides the
				// two folders that were measured, the Volley cache folder is also deleted.
				ImageManager.getInstance().cancelAllRequests();
				String audioDirPath = AppConfig.getCacheDir()+"temp_audio/";
				File audioDir = new File(audioDirPath);
				DisplayUtils.deleteRecursively(audioDir, false);
				String webDirPath = AppConfig.getCacheDir()+"temp_cache/";
				File webDir = new File(webDirPath);
				DisplayUtils.deleteRecursively(webDir, false);
				String dirPath = VolleyQueues.getCacheDirPath(getApplicationContext());
				File dir = new File(dirPath);
				DisplayUtils.deleteRecursively(dir, false);
				cacheSizeText.setText("0M");
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void showLogoutDialog(){
		final CommonAlertDialog dialog = new CommonAlertDialog(this);
		dialog.setTitleRes(R.string.setting_logout_text);
		dialog.setCancelTextRes(R.string.no);
		dialog.setOkTextRes(R.string.yes);
		dialog.setOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After local logout, a local broadcast tells other registered screens. The logout
				// button is hidden here because onCreate only checks login state once.
				UserManager.getInstance(SettingActivity.this).logout();
				LocalBroadcastManager.getInstance(SettingActivity.this)
						.sendBroadcast(new Intent("com.kk.union.action.broadcast_broadcast_logout"));
				logoutButton.setVisibility(View.GONE);
				UiUtil.showCenteredToast(SettingActivity.this, R.string.setting_logout_ok);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Static, so it only has a Context. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from
	 * a context that is not an activity. If no app handles the market URI, startActivity throws,
	 * and the catch shows a toast and returns false.
	 */
	private static boolean openMarket(Context context) {
		boolean isStart = true;
		String marketUrl = "market://details?id=" + context.getPackageName();
		try {
			Uri uri = Uri.parse(marketUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}catch(Exception e) {
			isStart = false;
			ToastFacade.makeToastFromRes(context, R.string.no_component_prompt,
					Toast.LENGTH_SHORT).show();
			final StackTraceElement element = new Throwable().getStackTrace()[0];
			final String errorInfo = element.getFileName()
					+":"+element.getLineNumber()+" "+e.toString();
		}
		return isStart;
	}

	/**
	 * Opens the group-join link. If no installed app handles it, the group number is copied to the
	 * clipboard, a message with that number is shown, and false is returned.
	 */
	private boolean joinQqGroup() {
		Intent intent = new Intent();
		intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + "YOUR_QQ_GROUP_KEY"));
		boolean isQQSuccess = true;
		try {
			startActivity(intent);
		} catch (Exception e) {
			isQQSuccess = false;
			ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText("YOUR_QQ_GROUP_NUMBER");
			UiUtil.showCenteredText(this, String.format(getString(R.string.setting_dict_qq_group_connect_failed),
					"YOUR_QQ_GROUP_NUMBER"));
		}
		return isQQSuccess;
	}

}
