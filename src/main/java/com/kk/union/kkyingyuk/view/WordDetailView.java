/*
 * Shows one English word: its text, tappable phonetics that stream a voice recording, the short
 * meaning, and the senses from the English-Chinese dictionary database. showWord and setViewsVaule
 * store the entry and rebuild the lines, then loadDictionary either fetches the senses
 * asynchronously through AsyncWordDetail or shows the download option. onDownloadEvent, fed
 * download broadcasts from outside, updates that option and reloads the senses once the download
 * finishes. The entry field is shared by these steps, the voice click handlers and the async
 * callback, and mediaPlayer holds at most one player, which a new playback, a new word or
 * detaching releases.
 */
package com.kk.union.kkyingyuk.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.database.DbWorker;
import com.kk.union.download.DictResourceManager;
import com.kk.union.download.DownloadRequest;
import com.kk.union.kkyingyuk.async.AsyncWordDetail;
import com.kk.union.kkyingyuk.async.SearchHistory;
import com.kk.union.kkyingyuk.db.query.WordQuery;
import com.kk.union.kkyingyuk.dictionary.DictionaryManager;
import com.kk.union.kkyingyuk.dictionary.WordGroup;
import com.kk.union.kkyingyuk.dictionary.WordResult;
import com.kk.union.kkyingyuk.dictionary.WordSense;
import com.kk.union.net.queue.HostRewriter;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;

/**
 * English word detail: the word, its British and American phonetics (tap to hear them), the short
 * meaning, and the senses of the downloadable English-Chinese dictionary, or a prompt to download
 * it while it is missing.
 */
public class WordDetailView extends FrameLayout implements View.OnClickListener {
    /**
     * This resource name both starts the download and filters incoming download events.
     */
    private static final String DICTIONARY = DictionaryManager.DATABASE_NAME;

    private View scrollView;
    private TextView wordText;
    private LinearLayout voiceLine;
    private LinearLayout shiyiLine;
    private View ecOption;
    private TextView ecOptionText;
    private ProgressBar downloadBar;
    private Button downloadButton;
    private TextView downloadState;
    private LinearLayout cixingLine;
    private View emptyPrompt;

    /**
     * The word on screen; click handlers and the async callback read it when they run, not when
     * they were created.
     */
    private WordQuery.WordEntry entry;
    private MediaPlayer mediaPlayer;

    public WordDetailView(Context context) {
        super(context);
        initView(context);
    }

    public WordDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.yyk_view_word_detail, this);
        scrollView = root.findViewById(R.id.word_detail_scrollview);
        wordText = (TextView) root.findViewById(R.id.word_detail_text_id);
        voiceLine = (LinearLayout) root.findViewById(R.id.word_detail_voice_line_id);
        shiyiLine = (LinearLayout) root.findViewById(R.id.word_detail_simple_shiyi_line_id);
        ecOption = root.findViewById(R.id.word_detail_ec_line_option);
        ecOptionText = (TextView) root.findViewById(R.id.word_detail_ec_line_option_text);
        downloadBar = (ProgressBar) root.findViewById(R.id.word_detail_ec_line_download_bar);
        downloadButton = (Button) root.findViewById(R.id.word_detail_ec_line_option_btn);
        downloadState = (TextView) root.findViewById(R.id.word_detail_ec_line_option_state);
        cixingLine = (LinearLayout) root.findViewById(R.id.word_detail_cixing_line_id);
        emptyPrompt = root.findViewById(R.id.word_detail_empty_prompt);
        // Only the download button goes through this view's onClick; the phonetic lines get their
        // own listeners.
        downloadButton.setOnClickListener(this);
    }

    /**
     * Shows the word and adds it to the search history when addHistory is set.
     */
    public void showWord(WordQuery.WordEntry entry, boolean addHistory) {
        setViewsVaule(entry);
        // An entry with id 0 or below is shown as empty and never added to the history.
        if (addHistory && entry != null && entry.id > 0) {
            SearchHistory.addSearchHistory(getContext(), entry.word, entry.detail, SearchHistory.TYPE_MANUAL);
        }
    }

    /**
     * A null entry, or one with no id (not in the dictionary), shows the empty prompt.
     */
    public void setViewsVaule(WordQuery.WordEntry entry) {
        // Stopping first keeps the previous word's recording from playing over the new one.
        stopVoice();
        this.entry = entry;
        if (entry == null || entry.id <= 0) {
            scrollView.setVisibility(View.GONE);
            emptyPrompt.setVisibility(View.VISIBLE);
            return;
        }
        emptyPrompt.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        wordText.setText(entry.word);

        // Lines are cleared before refilling so repeated calls do not pile up views.
        voiceLine.removeAllViews();
        // entry.explanation and entry.example are shown as the two phonetics, each with its own
        // suffix for the recording name.
        addVoice(entry.explanation, "evoSALT_PLACEHOLDER");
        addVoice(entry.example, "avoSALT_PLACEHOLDER");

        shiyiLine.removeAllViews();
        if (!TextUtils.isEmpty(entry.detail)) {
            shiyiLine.addView(newText(entry.detail));
        }
        loadDictionary();
    }

    /**
     * One phonetic; a tap plays the word's voice at http://cdn.example/voice/md5(word + salt).
     */
    private void addVoice(String phonetic, final String salt) {
        if (TextUtils.isEmpty(phonetic)) {
            return;
        }
        TextView text = newText(phonetic);
        text.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The word is read from entry at tap time; the file name is the md5 of the word
                // followed by the suffix.
                playVoice("http://cdn.example/voice/" + DisplayUtils.md5String(entry.word + salt));
            }
        });
        voiceLine.addView(text);
    }

    private void loadDictionary() {
        cixingLine.removeAllViews();
        // While the dictionary is not ready the senses area stays empty and the download prompt
        // shows instead.
        if (!DictionaryManager.getInstance().isReady()) {
            showDownloadOption();
            return;
        }
        ecOption.setVisibility(View.GONE);
        // Kept in a local so the callback can compare it with whatever entry is current when the
        // result arrives.
        final String word = entry.word;
        AsyncWordDetail.getInstance().fetchWordDetail(0, word, -1L, new DbWorker.ResultCallback() {
            @Override
            public void onResult(int id, Object result) {
                // Drops a result whose word is no longer displayed, as when another word was shown
                // while the lookup ran.
                if (entry != null && word.equals(entry.word)) {
                    showSenses((WordResult) result);
                }
            }
        });
    }

    private void showSenses(WordResult result) {
        cixingLine.removeAllViews();
        if (result == null || result.entries == null) {
            return;
        }
        // Each group shows its part of speech, then its senses numbered from 1 within that group,
        // each followed by its examples; a second group starts again at "1.".
        for (WordGroup group : result.entries) {
            cixingLine.addView(newText(group.partOfSpeech));
            int index = 1;
            for (WordSense sense : group.senses) {
                cixingLine.addView(newText(index++ + ". " + sense.definition));
                for (String example : sense.examples) {
                    cixingLine.addView(newText(example));
                }
            }
        }
    }

    private void showDownloadOption() {
        ecOption.setVisibility(View.VISIBLE);
        ecOptionText.setText(R.string.yyk_word_detail_dict_ec_prompt);
        // The state depends on whether a download task is already running, so reopening the view
        // mid-download shows the progress bar instead of the button.
        boolean downloading = DictResourceManager.isTaskRunning(DICTIONARY);
        downloadButton.setVisibility(downloading ? View.GONE : View.VISIBLE);
        downloadBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
        downloadState.setVisibility(downloading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == downloadButton) {
            // The UI switches to the progress bar at 0 at once; later progress arrives through
            // onDownloadEvent.
            DownloadRequest request = new DownloadRequest();
            request.setResource(DICTIONARY);
            DictResourceManager.getInstance().startDownload(getContext(), request, false);
            downloadButton.setVisibility(View.GONE);
            downloadBar.setVisibility(View.VISIBLE);
            downloadBar.setProgress(0);
        }
    }

    /**
     * Download broadcasts: only those of the English-Chinese dictionary count. step is the percent
     * done; when the download finishes the senses of the shown word are loaded.
     */
    public void onDownloadEvent(String resName, String action, int step) {
        if (!DICTIONARY.equals(resName) || action == null) {
            return;
        }
        if (action.equals("com.kk.union.action.broadcast_download_finished")) {
            // The senses reload only while a real word is shown; the empty prompt is left as it
            // is.
            if (entry != null && entry.id > 0) {
                loadDictionary();
            }
        } else if (action.equals("com.kk.union.action.broadcast_download_paused")) {
            downloadBar.setVisibility(View.GONE);
            downloadState.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            // Any action other than finished or paused counts as progress: a step of 42 sets the
            // bar to 42 and the text to "42%".
            downloadButton.setVisibility(View.GONE);
            downloadBar.setVisibility(View.VISIBLE);
            downloadBar.setProgress(step);
            downloadState.setVisibility(View.VISIBLE);
            downloadState.setText(step + "%");
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private void playVoice(String url) {
        stopVoice();
        // A new player for each URL; the previous one is released first, so only one plays at a
        // time.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // prepareAsync returns at once; playback starts here when the stream is ready.
                mp.start();
            }
        });
        try {
            // The URL passes through HostRewriter.rewrite before it is handed to the player.
            mediaPlayer.setDataSource(HostRewriter.rewrite(url));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger2.log(e.toString());
            // If setDataSource or prepareAsync throws, the player is released so isPlaying reports
            // false.
            stopVoice();
        }
    }

    private void stopVoice() {
        if (mediaPlayer != null) {
            // Nulling the field after release makes isPlaying false and lets the next playVoice
            // start fresh.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private TextView newText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        return view;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the player when the view leaves the window, so audio does not keep playing
        // behind it.
        stopVoice();
        super.onDetachedFromWindow();
    }
}
