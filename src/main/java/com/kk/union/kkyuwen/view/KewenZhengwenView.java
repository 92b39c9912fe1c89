/*
 * Builds the lesson text page and keeps reading aloud and recording from running together.
 * Starting playback pauses any recording; starting a recording first tells a RecordRequestListener
 * context, then pauses playback. Playback goes through the shared PoemPlayController, with
 * playItem marking this view's own item. Recording uses one AudioRecorder at a time, and stopping
 * it writes a LocalRecordTable row whose length is worked out from recordStart and recordPausedAt.
 * onDestroyView saves any unfinished recording and stops playback this view started.
 */
package com.kk.union.kkyuwen.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.union.R;
import com.kk.union.kkyuwen.entity.DictationGroups;
import com.kk.union.kkyuwen.entity.Kewen;
import com.kk.union.kkyuwen.entity.LocalRecordInfo;
import com.kk.union.kkyuwen.entity.Word;
import com.kk.union.kkyuwen.entity.WordRule;
import com.kk.union.media.AudioRecorder;
import com.kk.union.media.PoemPlayController;
import com.kk.union.media.PoemPlayer;
import com.kk.union.provider.LocalRecordTable;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.ShareManager;
import com.kk.union.util.ToastFacade;
import com.kk.union.view.ShareDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The text page of a lesson: its text (kewen.jsonContent, read as DictationGroups: each group's
 * name, then its entries' pinyin tags over their text), a button that reads it aloud (kewen.audio,
 * the lesson's audio address, played through PoemPlayController), one that records the pupil
 * reading it, the recording kept in LocalRecordTable, and one that shares the lesson. A character
 * tapped in the text opens its HanziDialog.
 */
public class KewenZhengwenView extends LinearLayout implements ClickerTextView.TextClickListener {

    /** The lesson screen (the view's context) hears of a recording about to start. */
    public interface RecordRequestListener {
        void onRecordRequested();
    }

    /** applyRecordAction: start (or resume) recording, stop and keep it, pause it */
    public static final int RECORD_START = 1;
    public static final int RECORD_STOP = 2;
    public static final int RECORD_PAUSE = 3;

    private final Kewen kewen;
    private final Button playButton;
    private final Button recordButton;
    private ShareManager shareManager;
    private HanziDialog hanziDialog;
    /**
     * This view's current playback item. It is null until the first play, and it is the only item
     * isPlaying and onPlayStateChanged care about.
     */
    private PoemPlayer.PlayItem playItem;
    /**
     * Null when no recording exists; set by RECORD_START and cleared by RECORD_STOP or a failed
     * prepare.
     */
    private AudioRecorder recorder;
    private String recordPath;
    /**
     * Wall-clock start, pushed later by each paused span so that now minus recordStart counts only
     * recorded time.
     */
    private long recordStart;
    /**
     * Time of the last pause; also serves as the end time when a stop arrives while paused.
     */
    private long recordPausedAt;

    public KewenZhengwenView(Context context, Kewen kewen) {
        super(context);
        this.kewen = kewen;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.yuwen_kewen_text_zhengwen, this, true);

        LinearLayout textLayout = (LinearLayout) findViewById(R.id.kewen_text_zhengwen_line);
        // Group names are centred at 20sp; pinyin tags, joined by spaces, sit at 13sp above their
        // 18sp entry text.
        for (DictationGroups.DictationGroup group : DictationGroups.parse(kewen.jsonContent).groups) {
            if (!TextUtils.isEmpty(group.name)) {
                textLayout.addView(createText(context, group.name, 20, Gravity.CENTER_HORIZONTAL));
            }
            for (DictationGroups.DictationItem item : group.entries) {
                if (!item.tags.isEmpty()) {
                    textLayout.addView(createText(context, TextUtils.join(" ", item.tags), 13, Gravity.START));
                }
                textLayout.addView(createText(context, item.title, 18, Gravity.START));
            }
        }

        playButton = (Button) findViewById(R.id.kewen_text_zhengwen_play_tv);
        playButton.setText(R.string.kewen_zhengwen_play);
        playButton.setEnabled(!TextUtils.isEmpty(kewen.audio));
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPlaying also needs the shared controller to be playing, so a paused or
                // finished item leads to startPlaying.
                if (isPlaying()) {
                    pausePlaying();
                } else {
                    startPlaying();
                }
            }
        });
        recordButton = (Button) findViewById(R.id.kewen_text_zhengwen_record_ready);
        recordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button starts a recording, resumes one after a pause, or stops and
                // saves it.
                applyRecordAction(isRecording() ? RECORD_STOP : RECORD_START);
            }
        });
        findViewById(R.id.kewen_text_zhengwen_share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });
    }

    private TextView createText(Context context, String text, int sp, int gravity) {
        // Every line is a ClickerTextView reporting taps back to this view, which opens the
        // character dialog.
        ClickerTextView view = new ClickerTextView(context);
        view.setOnTextClickListener(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(0xff333333);
        view.setGravity(gravity);
        view.setLineSpacing(0, 1.3f);
        return view;
    }

    public void setShareUtil(ShareManager shareManager) {
        this.shareManager = shareManager;
    }

    /** the lesson is shared with the app's page, as the study and mine tabs share the app */
    private void showShareDialog() {
        // Sharing needs a network; without one, a toast is shown and no dialog opens.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            ToastFacade.makeToastFromRes(getContext(), R.string.network_not_connect, Toast.LENGTH_SHORT).show();
            return;
        }
        ShareDialog dialog = new ShareDialog(getContext());
        dialog.setListener(new ShareDialog.ShareListener() {
            @Override
            public void onShare(ShareManager.ShareType type) {
                String title = getContext().getString(R.string.yuwen_share_yuwen_title,
                        getContext().getString(R.string.app_name), kewen.content);
                String content = getContext().getString(R.string.share_app_content);
                // Sina gets the page address appended to the content and an empty link argument.
                // WeChat moments gets the content folded into the title and its own image. Every
                // other type gets the address as the link.
                if (type == ShareManager.ShareType.SINA) {
                    shareManager.shareWithResource(type, title, content + "http://share.example/app/index.html",
                            R.drawable.share_image, "");
                } else if (type == ShareManager.ShareType.WEIXIN_CIRCLE) {
                    title += "，" + content;
                    shareManager.shareWithResource(type, title, content,
                            R.drawable.share_image_weixin_circle, "http://share.example/app/index.html");
                } else {
                    shareManager.shareWithResource(type, title, content,
                            R.drawable.share_image, "http://share.example/app/index.html");
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onCharacterClick(View view, String character, int x, int y) {
        if (hanziDialog == null) {
            // Created on the first tap and reused, so dismissPopups has one dialog to close.
            hanziDialog = new HanziDialog(getContext());
        }
        hanziDialog.show(new Word(character));
    }

    @Override
    public void onAnnotationClick(View view, WordRule span, String character, int x, int y) {
        // An annotated word opens the same dialog as a plain character tap.
        onCharacterClick(view, character, x, y);
    }

    public boolean isPlaying() {
        // The controller is shared, so playItem must be set too; a null playItem means this view
        // never played, whatever the controller is doing.
        return playItem != null && PoemPlayController.getInstance(getContext()).isPlaying();
    }

    private void startPlaying() {
        // Pauses any running recording first so reading aloud and recording do not overlap.
        applyRecordAction(RECORD_PAUSE);
        // A paused item resumes where it stopped. Otherwise, including after completion or error,
        // a new item from the lesson audio is queued.
        if (playItem != null && playItem.playState == PoemPlayer.STATE_PAUSED) {
            PoemPlayController.getInstance(getContext()).resumeItem(playItem);
        } else {
            playItem = new PoemPlayer.PlayItem(kewen.audio, 0, null);
            PoemPlayController.getInstance(getContext()).enqueue(playItem);
        }
        playButton.setText(R.string.kewen_zhengwen_pause);
    }

    public void pausePlaying() {
        if (isPlaying()) {
            PoemPlayController.getInstance(getContext()).pauseItem(playItem);
        }
        playButton.setText(R.string.kewen_zhengwen_play);
    }

    /** the lesson screen passes on the player's reports: the button reads "play" once it ends */
    public void onPlayStateChanged(PoemPlayer.PlayItem item) {
        // Matched by identity, so reports for other items on the shared controller leave this
        // button alone.
        if (item == playItem && (item.playState == PoemPlayer.STATE_COMPLETED || item.playState == PoemPlayer.STATE_ERROR)) {
            playButton.setText(R.string.kewen_zhengwen_play);
        }
    }

    private boolean isRecording() {
        return recorder != null && recorder.getState() == AudioRecorder.STATE_RECORDING;
    }

    public void applyRecordAction(int action) {
        switch (action) {
            case RECORD_START:
                // The context hears first, before playback is paused and the recorder starts or
                // resumes.
                if (getContext() instanceof RecordRequestListener) {
                    ((RecordRequestListener) getContext()).onRecordRequested();
                }
                pausePlaying();
                if (recorder != null && recorder.getState() == AudioRecorder.STATE_PAUSED) {
                    // Shifts the start by the pause. Started at 0s, paused at 10s and resumed at
                    // 25s gives recordStart 15s, so a stop at 40s saves 25s.
                    recordStart += System.currentTimeMillis() - recordPausedAt;
                    recorder.resume();
                } else {
                    File dir = new File(AppConfig.getCacheDir() + "record/");
                    dir.mkdirs();
                    // Each new recording gets its own file under the cache record folder, named
                    // from the lesson serverId and the current milliseconds.
                    recordPath = new File(dir, kewen.serverId + "_" + System.currentTimeMillis() + ".mp3").getPath();
                    recorder = new AudioRecorder(recordPath);
                    // On a failed prepare the recorder is dropped and the button label is left as
                    // it was.
                    if (!recorder.prepareDefault()) {
                        recorder = null;
                        return;
                    }
                    recordStart = System.currentTimeMillis();
                    recorder.start();
                }
                recordButton.setText(R.string.kewen_zhengwen_record_stop);
                break;
            case RECORD_STOP:
                if (recorder != null) {
                    // Stopping while paused ends at the pause time, so the paused span after it is
                    // not counted.
                    long recordEnd = recorder.getState() == AudioRecorder.STATE_PAUSED
                            ? recordPausedAt : System.currentTimeMillis();
                    recorder.stop();
                    recorder = null;
                    LocalRecordInfo info = new LocalRecordInfo();
                    info.kewenId = kewen.serverId;
                    info.rename = kewen.content;
                    info.localFile = recordPath;
                    // Whole seconds, truncated: 25,900 ms saves 25.
                    info.recordDuration = (int) ((recordEnd - recordStart) / 1000);
                    info.recordTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
                    LocalRecordTable.insertRecord(getContext(), info);
                }
                recordButton.setText(R.string.kewen_zhengwen_record);
                break;
            case RECORD_PAUSE:
                // Only a running recording is paused; with nothing recording this case does
                // nothing, which lets startPlaying call it unconditionally.
                if (isRecording()) {
                    recordPausedAt = System.currentTimeMillis();
                    recorder.pause();
                    recordButton.setText(R.string.kewen_zhengwen_record);
                }
                break;
            default:
                // Unknown actions are only logged.
                Logger2.log(action);
                break;
        }
    }

    /** closes the character dialog left open over the text */
    public void dismissPopups() {
        if (hanziDialog != null) {
            hanziDialog.dismiss();
        }
    }

    public void releaseMediaListener() {
        // Clears whatever listener the shared controller holds, not only one set by this view.
        PoemPlayController.getInstance(getContext()).setListener(null);
    }

    public void onDestroyView() {
        // Any recording in progress, running or paused, is saved before the view goes. Playback is
        // stopped only if this view ever queued an item.
        applyRecordAction(RECORD_STOP);
        if (playItem != null) {
            PoemPlayController.getInstance(getContext()).stopAll();
        }
    }
}
