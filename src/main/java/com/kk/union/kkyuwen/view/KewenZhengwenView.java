package com.kk.union.kkyuwen.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.kkyuwen.entity.DictationGroups;
import com.kk.union.kkyuwen.entity.Kewen;
import com.kk.union.kkyuwen.entity.LocalRecordInfo;
import com.kk.union.media.AudioRecorder;
import com.kk.union.media.PoemPlayController;
import com.kk.union.media.PoemPlayer;
import com.kk.union.provider.LocalRecordTable;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;
import com.kk.union.util.ShareManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The text page of a lesson: its text (kewen.jsonContent, read as DictationGroups: each group's
 * name, then its entries' pinyin tags over their text), a button that reads it aloud (kewen.audio,
 * the lesson's audio address, played through PoemPlayController) and one that records the pupil
 * reading it, the recording kept in LocalRecordTable.
 */
public class KewenZhengwenView extends LinearLayout {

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
    private PoemPlayer.PlayItem playItem;
    private AudioRecorder recorder;
    private String recordPath;
    private long recordStart;

    public KewenZhengwenView(Context context, Kewen kewen) {
        super(context);
        this.kewen = kewen;
        setOrientation(VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        ScrollView scrollView = new ScrollView(context);
        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(VERTICAL);
        textLayout.setPadding(padding, padding, padding, padding);
        scrollView.addView(textLayout);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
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

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        playButton = new Button(context);
        playButton.setText(R.string.kewen_zhengwen_play);
        playButton.setEnabled(!TextUtils.isEmpty(kewen.audio));
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    pausePlaying();
                } else {
                    startPlaying();
                }
            }
        });
        recordButton = new Button(context);
        recordButton.setText(R.string.kewen_zhengwen_record);
        recordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                applyRecordAction(isRecording() ? RECORD_STOP : RECORD_START);
            }
        });
        buttons.addView(playButton);
        buttons.addView(recordButton);
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView createText(Context context, String text, int sp, int gravity) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(0xff333333);
        view.setGravity(gravity);
        view.setLineSpacing(0, 1.3f);
        return view;
    }

    /** kept for sharing a recording */
    public void setShareUtil(ShareManager shareManager) {
        this.shareManager = shareManager;
    }

    public boolean isPlaying() {
        return playItem != null && PoemPlayController.getInstance(getContext()).isPlaying();
    }

    private void startPlaying() {
        applyRecordAction(RECORD_PAUSE);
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
                if (getContext() instanceof RecordRequestListener) {
                    ((RecordRequestListener) getContext()).onRecordRequested();
                }
                pausePlaying();
                if (recorder != null && recorder.getState() == AudioRecorder.STATE_PAUSED) {
                    recorder.resume();
                } else {
                    File dir = new File(AppConfig.getCacheDir() + "record/");
                    dir.mkdirs();
                    recordPath = new File(dir, kewen.serverId + "_" + System.currentTimeMillis() + ".mp3").getPath();
                    recorder = new AudioRecorder(recordPath);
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
                    recorder.stop();
                    recorder = null;
                    LocalRecordInfo info = new LocalRecordInfo();
                    info.kewenId = kewen.serverId;
                    info.rename = kewen.content;
                    info.localFile = recordPath;
                    info.recordDuration = (int) ((System.currentTimeMillis() - recordStart) / 1000);
                    info.recordTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
                    LocalRecordTable.insertRecord(getContext(), info);
                }
                recordButton.setText(R.string.kewen_zhengwen_record);
                break;
            case RECORD_PAUSE:
                if (isRecording()) {
                    recorder.pause();
                    recordButton.setText(R.string.kewen_zhengwen_record);
                }
                break;
            default:
                Logger2.log(action);
                break;
        }
    }

    /** the view shows no popup of its own; nothing is left open over the text */
    public void dismissPopups() {
    }

    public void releaseMediaListener() {
        PoemPlayController.getInstance(getContext()).setListener(null);
    }

    public void onDestroyView() {
        applyRecordAction(RECORD_STOP);
        if (playItem != null) {
            PoemPlayController.getInstance(getContext()).stopAll();
        }
    }
}
