/*
 * Shows a full-width dialog for one character, looked up by the first character of a Word: the
 * character, up to eight pinyin buttons that play their reading when released, the radical, one
 * row of related words and a link to DetailActivity. show binds the views and listeners, then asks
 * DictQueryManager for the character under query id 10002. onResult receives it and closes the
 * dialog when the id is 0; otherwise it fills in the detail and loads related words. Those come
 * from the local dictionary database under query id 10015 when its file exists, or else from a
 * Volley request tagged with requestTag. Both sources hand their words to fillCiyuLayout, which
 * lays out as many as fit on one line.
 */
package com.kk.union.kkyuwen.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.database.DbWorker;
import com.kk.union.db.zidian.ZiTable;
import com.kk.union.kkdict.activity.DetailActivity;
import com.kk.union.kkdict.data.DictQueryManager;
import com.kk.union.kkdict.charlookup.CharDao.CharInfo;
import com.kk.union.kkdict.chardb.CharDictDatabase;
import com.kk.union.kkdict.chardb.CiziDetailTable.SentenceListItem;
import com.kk.union.kkdict.chardb.CiziDetailTable.WordRow;
import com.kk.union.kkyuwen.entity.Word;
import com.kk.union.kkyuwen.support.VoicePlayer;
import com.kk.union.kkyuwen.sync.SyncData;
import com.kk.union.net.netbean.YuwenDictationResp;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.YuwenDictationRequest;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.kkdict.utils.Transcoder;
import com.kk.union.util.TypefaceCache;

import java.util.ArrayList;
import java.util.List;

/**
 * 单字详情
 */
public class HanziDialog implements DialogInterface.OnCancelListener, View.OnClickListener,
        DbWorker.ResultCallback {
    private Dialog dialog;
    private Context context;
    private TextView bigWordText;
    /**
     * Eight fixed slots; bindDetail fills one per reading and hides the rest.
     */
    private Button[] pinyinButtons;
    private TextView radicalText;
    private LinearLayout ciyuLayout;
    private TextView detailLink;

    private List<SentenceListItem> ciyuList;
    private ZiTable.Info wordInfo;
    /**
     * Starts as an empty CharInfo and is replaced by the result of query 10002. onClick, loadCiyu
     * and bindDetail all read it.
     */
    private CharInfo detailInfo;
    private SyncData.WordRecord queryParams;
    private PinyinTouchListener touchListener;
    private boolean hasData;
    /**
     * One tag shared by every network request this dialog starts, so dismiss can cancel them
     * together.
     */
    private final Object requestTag;
    private boolean loading;

    private Typeface bigTypeface;
    private Typeface pinyinTypeface;

    /**
     * Only builds the dialog and its empty state; the views are looked up in show.
     */
    public HanziDialog(Context context) {
        dialog = new Dialog(context, R.style.dialog_transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.yuwen_hanzi_dialog);

        this.context = context;

        wordInfo = new ZiTable.Info();
        detailInfo = new CharInfo();

        requestTag = new Object();
    }

    /**
     * context must be an Activity, because it is cast to one to read the screen width, which
     * becomes the window width.
     */
    public void show(Word word) {
        queryParams = new SyncData.WordRecord(word, 1, 0l);

        dialog.show();

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = DisplayUtils.getScreenWidth((Activity) context);
        dialog.getWindow().setAttributes(layoutParams);

        // Reset on each show, so words from an earlier character are not kept.
        ciyuList = new ArrayList<SentenceListItem>(0);
        bigTypeface = TypefaceCache.getTypeface(context, 1);
        pinyinTypeface = TypefaceCache.getTypeface(context, 2);
        bindViews();
        bindListeners();
        // The rest of the flow runs from onResult once the query answers.
        requestPinyin();
    }

    private void bindViews() {
        bigWordText = (TextView) dialog.findViewById(R.id.hanzi_dialog_text_big_word);
        bigWordText.setTypeface(bigTypeface);
        // The lookup order fixes the slots: slot i shows reading i in bindDetail.
        pinyinButtons = new Button[8];
        pinyinButtons[0] = (Button) dialog.findViewById(R.id.hanzi_dialog_button_pinyin_0);
        pinyinButtons[1] = (Button) dialog.findViewById(R.id.hanzi_dialog_button_pinyin_1);
        pinyinButtons[2] = (Button) dialog.findViewById(R.id.hanzi_dialog_button_pinyin_2);
        pinyinButtons[3] = (Button) dialog.findViewById(R.id.hanzi_dialog_button_pinyin_3);
        pinyinButtons[4] = (Button) dialog.findViewById(R.id.hanzi_dialog_button_pinyin_4);
        pinyinButtons[5] = (Button) dialog.findViewById(R.id.hanzi_dialog_button_pinyin_5);
        pinyinButtons[6] = (Button) dialog.findViewById(R.id.hanzi_dialog_button_pinyin_6);
        pinyinButtons[7] = (Button) dialog.findViewById(R.id.hanzi_dialog_button_pinyin_7);
        for(Button button : pinyinButtons) {
            button.setTypeface(pinyinTypeface);
        }
        radicalText = (TextView) dialog.findViewById(R.id.hanzi_dialog_text_bushou);
        ciyuLayout = (LinearLayout) dialog.findViewById(R.id.hanzi_dialog_ciyu);
        detailLink = (TextView) dialog.findViewById(R.id.hanzi_dialog_see_hanzi_detail);
    }

    private void bindListeners() {
        bigWordText.setOnClickListener(this);
        touchListener = new PinyinTouchListener();
        for(Button button : pinyinButtons) {
            button.setOnTouchListener(touchListener);
        }
        detailLink.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.equals(detailLink)) {
            Intent intent = new Intent(context, DetailActivity.class);
            intent.putExtra("id", detailInfo.id);
            context.startActivity(intent);
            dismiss();
        }
    }

    /**
     * Cancels the requests tagged with requestTag in the disk queue, when that queue exists,
     * before closing.
     */
    public void dismiss() {
        RequestQueue queue = VolleyQueues.getDiskQueue(context);
        if(queue != null) {
            queue.cancelAll(requestTag);
        }
        dialog.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) { }

    /**
     * 点击拼音播放声音
     */
    private class PinyinTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean dealt = false;
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    view.setBackgroundResource(R.color.hanzi_dialog_text_pressed_color);
                    dealt = true;
                    break;
                case MotionEvent.ACTION_UP:
                    view.setBackgroundResource(android.R.color.transparent);
                    if (VoicePlayer.prepareVoice(context, null, 0)) {
                        String uri = Transcoder.translate((String) view.getTag());
                        VoicePlayer.playVoice(uri);
                    }
                    break;
                default:
                    break;
            }
            return dealt;
        }
    }

    /**
     * The query id 10002 comes back to onResult, which dispatches on it. Only the first character
     * of the word is looked up.
     */
    private void requestPinyin() {
        DictQueryManager.getInstance()
                .queryItemByTime(10002,
                        queryParams.word.charAt(0),
                        4018L,
                        this.context,
                        this);
    }

    private void loadCiyu() {
        // The row stays hidden until words arrive, so a failed or empty lookup shows no empty row.
        ciyuLayout.setVisibility(View.GONE);
        if(CharDictDatabase.getInstance().dbFileExists()) {
            // The local path answers through onResult with id 10015 and looks up the whole word.
            DictQueryManager.getInstance().querySentenceList(10015, queryParams.word, 26l, this);
        } else {
            // Only the first reading is sent. Readings are separated by '#', so "a#b" sends "a".
            String pinyin = detailInfo.pinyinList.split("#")[0];
            YuwenDictationRequest r = new YuwenDictationRequest(detailInfo.character, pinyin, new Response
                    .Listener<YuwenDictationResp>() {

                @Override
                public void onResponse(YuwenDictationResp response) {
                    // Only status 200 with a matching character and a non-null word array is
                    // shown. Other statuses hide the layout, a mismatch leaves it hidden, and
                    // errors are ignored.
                    if (response.status == 200) {
                        SentenceListItem info = response.data.toCizuInfo();
                        if (info.character.equals(detailInfo.character) && info.words != null) {
                            List<String> cizuList = new ArrayList<String>();
                            cizuList.add(0, context.getResources().getString(R.string.yuwen_detail_ciyu_text));
                            // k caps the list at four words: 2 words give k = 2, 3 give 3, and 4
                            // or more give 4. The header string sits first, at index 0.
                            int k;
                            if (info.words.length <= 3) {
                                k = info.words.length;
                            } else {
                                k = 4;
                            }
                            for (int i = 0; i < k; i++) {
                                cizuList.add(info.words[i].text);
                            }
                            fillCiyuLayout(cizuList, ciyuLayout);
                        }
                    } else {
                        ciyuLayout.setVisibility(View.GONE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            });
            r.setTag(requestTag);
            VolleyQueues.getExistingQueue().add(r);
        }
    }

    @Override
    public void onResult(int queryId, Object result) {
        switch (queryId) {
            case 10002:
                detailInfo = (CharInfo) result;
                // Id 0 means the dictionary has no entry, so the dialog closes without showing
                // anything.
                if (detailInfo.id == 0) {
                    // 字典无数据
                    Logger2.trace();
                    dismiss();
                } else {
                    bindDetail();
                    // loadCiyu reads the character and reading list from the detailInfo assigned
                    // just above.
                    loadCiyu();
                }
                break;
            case 10015:
                ciyuList = (List<SentenceListItem>) result;
                showCiyu();
                break;
            default:
                Logger2.trace();
                break;
        }
    }

    private void showCiyu() {
        // An empty result hides the row.
        if(ciyuList.size() == 0) {
            // 无匹配词
            ciyuLayout.setVisibility(View.GONE);
        } else {
            List<String> cizuList = new ArrayList<String>();
            // Flattens the words of every item in order and drops a leading '@', so "@ab" becomes
            // "ab". The header is added only when at least one word was found.
            for(SentenceListItem sentenceItem : ciyuList) {
                if(sentenceItem.words != null && sentenceItem.words.length > 0) {
                    WordRow[] rows = sentenceItem.words;
                    for(WordRow row:rows) {
                        if(row.text.startsWith("@")) {
                            cizuList.add(row.text.substring(1));
                        } else {
                            cizuList.add(row.text);
                        }
                    }
                }
            }
            if (cizuList.size() > 0) {
                cizuList.add(0, context.getResources().getString(R.string.yuwen_detail_ciyu_text));
            }
            fillCiyuLayout(cizuList, ciyuLayout);
        }
    }

    /**
     * Builds one horizontal row: the header first, then the words, each followed by a spacer. It
     * stops at the first entry that would not fit.
     */
    private void fillCiyuLayout(List<String> cizuList, LinearLayout ciyuLayout) {
        ciyuLayout.setVisibility(View.VISIBLE);
        Resources resources = context.getResources();
        ciyuLayout.removeAllViews();
        float cizuTextSize = resources.getDimension(R.dimen.text_size_14sp);
        int cizuHeaderBtnHeight = resources.getDimensionPixelSize(R.dimen.yuwen_dimens_cizu_detail_header_button_height);
        int cizuBtnPadding = resources.getDimensionPixelSize(R.dimen.yuwen_dimens_cizu_detail_cizu_button_padding);
        int cizuSplitMargin = resources.getDimensionPixelSize(R.dimen.margin);
        int cizuSpanStartMargin = resources.getDimensionPixelSize(R.dimen.yuwen_kewen_dialog_cizu_text_margin);



        int cizuTextColor = resources.getColor(R.color.white);
        int cizuSpannableColor = resources.getColor(R.color.white);
        // The width comes from the last layout pass. If it is 0, no entry fits and the row stays
        // empty.
        float maxWidth = ciyuLayout.getWidth();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout
                .LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        // 只显示一行, 放不下的词不再添加
        LinearLayout linearLayout = new LinearLayout(context);
        int cizuCount = cizuList.size();
        float btnWidth = 0;
        float cumulativeWidth = 0;
        for (int i = 0; i < cizuCount; i++) {
            // Estimated right edge if this entry is added: characters × text size + padding +
            // width used so far. Example: with text size 40, padding 12 and 100 already used, a
            // two-character word reaches 40×2+12+100 = 192 and is added only if that is ≤
            // maxWidth.
            btnWidth = cizuList.get(i).length() * cizuTextSize + cizuBtnPadding + cumulativeWidth;
            if (btnWidth <= maxWidth) {
                linearLayout.setLayoutParams(layoutParams);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView cizuTextView = new TextView(context);
                cizuTextView.setText(cizuList.get(i));
                cizuTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cizuTextSize);
                cizuTextView.setHeight(cizuHeaderBtnHeight);
                // Index 0 is the header: it gets no padding and a wider start spacer after it,
                // while words get right padding and a split spacer.
                if (i == 0) {
                    cizuTextView.setTextColor(cizuSpannableColor);
                    cizuTextView.setPadding(0, 0, 0, 0);
                } else {
                    cizuTextView.setTextColor(cizuTextColor);
                    cizuTextView.setPadding(0, 0, cizuBtnPadding, 0);
                }
                linearLayout.addView(cizuTextView);

                if (i > 0) {
                    TextView splitTextView = new TextView(context);
                    splitTextView.setLayoutParams(new LinearLayout.LayoutParams(cizuSplitMargin, LinearLayout.LayoutParams.MATCH_PARENT));
                    linearLayout.addView(splitTextView);
                    // Adds the spacer width to the running width, so the next estimate starts
                    // after the spacer.
                    cumulativeWidth = btnWidth + cizuSplitMargin;
                } else {
                    TextView splitTextView = new TextView(context);
                    splitTextView.setLayoutParams(new LinearLayout.LayoutParams(cizuSpanStartMargin, LinearLayout.LayoutParams.MATCH_PARENT));
                    linearLayout.addView(splitTextView);
                    cumulativeWidth = btnWidth + cizuSpanStartMargin;
                }

            } else {
                // Drops the spacer left after the last added entry so the row does not end in a
                // gap; with one child or none, nothing is removed.
                if(linearLayout.getChildCount() > 1) {
                    linearLayout.removeViewAt(linearLayout.getChildCount() - 1);
                }
                break;
            }

        }
        ciyuLayout.addView(linearLayout);
    }

    /**
     * Readings are separated by '#'. Each goes into its slot as text "[reading]" and as the raw
     * tag used for playback, and at most eight fit, one per slot. An empty list leaves the buttons
     * unchanged, but the radical is always set.
     */
    private void bindDetail() {
        bigWordText.setText(detailInfo.character);
        if(!TextUtils.isEmpty(detailInfo.pinyinList)) {
            String[] pinyinList = detailInfo.pinyinList.split("#");
            String tempPinyin;
            for(int i = 0 ; i < pinyinList.length ; i++) {
                tempPinyin = "" + '[' + pinyinList[i] + ']';
                pinyinButtons[i].setTag(pinyinList[i]);
                pinyinButtons[i].setText(tempPinyin);
                pinyinButtons[i].setVisibility(View.VISIBLE);
            }
            // Hides the unused slots, so two readings show slots 0 and 1 and hide slots 2 to 7.
            for(int i = pinyinList.length ; i < 8 ; i++) {
                pinyinButtons[i].setText("");
                pinyinButtons[i].setVisibility(View.GONE);
            }
        }
        radicalText.setText(detailInfo.radical);
    }
}
