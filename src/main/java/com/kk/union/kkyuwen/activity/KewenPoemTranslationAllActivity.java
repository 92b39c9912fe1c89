/*
 * Shows a classical poem with each verse above its translation, and scrolls to the verse given by
 * the launch intent. The lesson arrives as a parcel and is then refreshed from one of two sources,
 * both ending in bindKewen. If the local book database exists it comes through KewenDb, with the
 * answer arriving in onResult; otherwise it comes from the server in a Volley listener. bindKewen
 * parses kewen.verseJson into poems and builds one tappable verse view plus one translation view
 * per poem. It keeps the verse views in verseViews, whose indexes match poems, so the scroll
 * target and a tapped verse both use that index.
 */
package com.kk.union.kkyuwen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker.ResultCallback;
import com.kk.union.database.KewenDb;
import com.kk.union.db.book.query.BookDatabase;
import com.kk.union.kkyuwen.entity.Kewen;
import com.kk.union.kkyuwen.entity.PoemInfo;
import com.kk.union.kkyuwen.support.NoteMatcher;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.netbean.YuwenKewenInfoResp;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.YuwenKewenInfoRequest;
import com.kk.union.util.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 古诗全文翻译界面：每句诗下面是它的译文，打开时滚到指定的句子；点一句进入逐句翻译
 */
public class KewenPoemTranslationAllActivity extends BaseActivity implements View.OnClickListener,
        ResultCallback {
    /**
     * Extra keys read on create and passed on unchanged to KewenPoemTranslationActivity in
     * openVerse.
     */
    public static final String EXTRA_KEWEN = "param_parcel_kewen";
    public static final String EXTRA_POEM_LINE = "param_poem_line";

    private ImageView backButton;
    private TextView titleText;
    private TextView nameText;
    private TextView numberText;
    private TextView authorText;
    private ScrollView scrollView;
    private LinearLayout zhengwenLayout;

    private Context context;
    private Kewen kewen;
    private int poemLine;
    /**
     * poems and verseViews grow together in bindKewen, one entry each per parsed verse, so the
     * same index names the same verse in both.
     */
    private ArrayList<PoemInfo> poems = new ArrayList<>();
    private ArrayList<View> verseViews = new ArrayList<>();

    private final Object requestTag = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.yuwen_activity_kewen_poem_translate_all);

        kewen = getIntent().getParcelableExtra(EXTRA_KEWEN);
        poemLine = getIntent().getIntExtra(EXTRA_POEM_LINE, 0);
        // Without a lesson there is nothing to load, so the screen closes before any view is set
        // up.
        if (kewen == null) {
            Logger2.trace();
            finish();
            return;
        }
        initViews();
        loadKewen();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.image_back_btn);
        backButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(R.string.yuwen_kewen_poem_translate_all);
        scrollView = (ScrollView) findViewById(R.id.translate_zhengwen_scrollview);
        zhengwenLayout = (LinearLayout) findViewById(R.id.translate_zhengwen_line);
        nameText = (TextView) findViewById(R.id.translate_kewen_name);
        numberText = (TextView) findViewById(R.id.translate_kewen_number);
        authorText = (TextView) findViewById(R.id.translate_kewen_author_name);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        }
    }

    //读取课文：本地有课本数据库时从数据库读，否则从网络读
    private void loadKewen() {
        if (BookDatabase.getInstance(Integer.valueOf(kewen.type)).isDatabaseExist()) {
            // Answered through onResult, which accepts only this same token 20001.
            KewenDb.getInstance().updateKewen(20001, kewen, 64639L, this);
        } else {
            YuwenKewenInfoRequest request = new YuwenKewenInfoRequest(kewen.serverId,
                    new Response.Listener<YuwenKewenInfoResp>() {
                        @Override
                        public void onResponse(YuwenKewenInfoResp response) {
                            // The server copy replaces the parcelled lesson before binding.
                            kewen = response.data.toKewen();
                            bindKewen();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Failure only shows a toast; nothing retries, and the verse area
                            // stays empty.
                            Toast.makeText(context, "加载失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
                        }
                    });
            request.setTag(requestTag);
            VolleyQueues.getExistingQueue().add(request);
        }
    }

    @Override
    public void onResult(int token, Object result) {
        // Accepts only token 20001 with a lesson whose serverId is positive. It binds only when
        // lastIndex is 5; any other lastIndex just traces.
        if (token == 20001 && result != null && ((Kewen) result).serverId > 0) {
            kewen = (Kewen) result;
            if (kewen.lastIndex == 5) {
                bindKewen();
            } else {
                Logger2.trace();
            }
        }
    }

    private void bindKewen() {
        nameText.setText(kewen.content);
        if (TextUtils.isEmpty(kewen.title)) {
            numberText.setVisibility(View.GONE);
        } else {
            numberText.setText(kewen.title);
        }
        parseVerses();
        addVerseViews();
        // Posted so it runs after layout, when getTop values are set. Index 0 stays at the top.
        // For example, poemLine 2 with four verses scrolls to the third verse, offset by the
        // layout's own top inside the scroll content. An index past the last verse is ignored.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                if (poemLine > 0 && poemLine < verseViews.size()) {
                    scrollView.scrollTo(0, zhengwenLayout.getTop() + verseViews.get(poemLine).getTop());
                }
            }
        });
    }

    //诗句和译文：[{"v":诗句,"t":译文}]，第一项以'&'开头时是作者
    private void parseVerses() {
        try {
            // Entries with an empty verse are skipped; a missing "v" or "t" key throws and ends
            // parsing.
            JSONArray array = new JSONArray(kewen.verseJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String verse = object.getString("v");
                if (TextUtils.isEmpty(verse)) {
                    continue;
                }
                // charAt(0) is safe because empty verses were already skipped. The author entry is
                // JSON index 0 but adds nothing to poems, so verse numbering starts after it.
                if (i == 0 && verse.charAt(0) == '&') {
                    authorText.setText(verse.substring(1));
                    continue;
                }
                PoemInfo poem = new PoemInfo();
                poem.text = object.getString("t");
                // 循环去除脚注标识
                String temp = verse;
                // Each pass hands the verse and poem.spans to NoteMatcher.stripNoteLinks. The loop
                // stops once a pass returns empty or unchanged text, so a verse with no markers
                // takes a single pass.
                do {
                    verse = NoteMatcher.stripNoteLinks(verse, poem.spans);
                    if (TextUtils.isEmpty(verse) || verse.equals(temp)) {
                        break;
                    }
                    temp = verse;
                } while (true);
                poem.name = verse;
                // end is the verse's index in poems (0, 1, 2 ...), later the line handed to
                // openVerse.
                poem.end = poems.size();
                poems.add(poem);
            }
        } catch (JSONException e) {
            // Reports this method's file and line with the exception text. Verses parsed before
            // the bad entry stay in poems and are still shown.
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }
        // Hidden when no '&' entry set an author.
        if (TextUtils.isEmpty(authorText.getText())) {
            authorText.setVisibility(View.GONE);
        }
    }

    private void addVerseViews() {
        // Resources are read once for all verses. The size is in pixels, hence COMPLEX_UNIT_PX
        // below, while translations keep the default size and no top margin.
        int verseColor = getResources().getColor(R.color.text_gray_333333);
        int translateColor = getResources().getColor(R.color.text_gray_666666);
        float textSize = getResources().getDimension(R.dimen.kewen_text_content_text_size);
        int gap = (int) getResources().getDimension(R.dimen.kewen_text_name_margin_top);
        for (PoemInfo poem : poems) {
            TextView verseView = new TextView(context);
            verseView.setTextColor(verseColor);
            verseView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            verseView.setText(poem.name);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, gap, 0, 0);
            verseView.setLayoutParams(params);
            // Copied into a final local so each click listener opens its own verse.
            final int line = poem.end;
            verseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openVerse(line);
                }
            });
            zhengwenLayout.addView(verseView);
            verseViews.add(verseView);

            TextView translateView = new TextView(context);
            translateView.setTextColor(translateColor);
            translateView.setText(poem.text);
            zhengwenLayout.addView(translateView);
        }
    }

    //逐句翻译界面，从点的那一句开始
    private void openVerse(int line) {
        Intent intent = new Intent(context, KewenPoemTranslationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_KEWEN, kewen);
        bundle.putInt(EXTRA_POEM_LINE, line);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the tagged request keeps a late response from binding into this closed
        // screen.
        RequestQueue queue = VolleyQueues.getExistingQueue();
        if (queue != null) {
            queue.cancelAll(requestTag);
        }
        super.onDestroy();
    }
}
