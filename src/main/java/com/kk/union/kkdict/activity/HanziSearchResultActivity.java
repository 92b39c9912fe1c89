/*
 * Lists the characters returned by a stroke-sequence query built from one given character, grouped
 * under stroke-count headers. onCreate rebuilds that character from intent extras. loadResults
 * then derives a query from its #-separated split stroke sequence and starts an asynchronous
 * query. onResult turns the returned list into header and content rows and hands them to the
 * HanziListView, together with jump entries for each stroke count and each stroke range.
 * onGotoAllWord reruns the query with a different selection of parts, and the new answer replaces
 * the list through the same onResult path.
 */
package com.kk.union.kkdict.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.kkdict.data.DictQueryManager;
import com.kk.union.kkdict.charlookup.CharDao;
import com.kk.union.kkdict.view.HanziListView;
import com.kk.union.kkdict.view.WordListAdapter;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 汉字查字典结果页面
 */
public class HanziSearchResultActivity extends BaseActivity implements View.OnClickListener,
        DbWorker.ResultCallback, HanziListView.OnGotoAllWordClickListener {
    /**
     * The id may arrive as an int extra or a string extra; if it is still zero after both
     * attempts, the page finishes.
     */
    public static final String EXTRA_ID = "id";
    //汉字
    public static final String EXTRA_ZI = "zi";
    //拼音
    public static final String EXTRA_PINYIN = "pinyin";
    //部首
    public static final String EXTRA_BUSHOU = "bushou";
    //总笔画数
    public static final String EXTRA_STROKE_COUNT = "zongbihua";
    //字频
    public static final String EXTRA_FREQUENCY = "zipin";
    //拆字笔顺
    public static final String EXTRA_DECOMPOSITION_STROKES = "chaizibishun";

    /**
     * The character whose split stroke sequence drives every query, filled from the extras.
     */
    private CharDao.CharInfo hanzi;

    private TextView titleText;
    private HanziListView resultView;

    private Resources resources;
    private ImageView backButton;
    private TextView resultCountText;

    private List<CharDao.CharInfo> results;
    /**
     * Display names of the four stroke ranges, indexed 0 to 3 as chosen in buildResultItems.
     */
    private String[] strokeTypeNames;
    private HanziListView.PopupItemInfo[] strokeGroups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dict_ac_search_hanzi);
        resources = getResources();
        hanzi = new CharDao.CharInfo();
        hanzi.id = getIntent().getIntExtra(EXTRA_ID, 0);
        // Falls back to the string extra when the int extra is absent or zero.
        if (hanzi.id == 0) {
            String idStr = getIntent().getStringExtra(EXTRA_ID);
            if (!TextUtils.isEmpty(idStr)) {
                hanzi.id = Integer.valueOf(idStr);
            }
        }
        if (hanzi.id == 0) {
            finish();
        } else {
            hanzi.character = getIntent().getStringExtra(EXTRA_ZI);
            hanzi.pinyinList = getIntent().getStringExtra(EXTRA_PINYIN);
            hanzi.radical = getIntent().getStringExtra(EXTRA_BUSHOU);
            hanzi.totalStrokes = getIntent().getIntExtra(EXTRA_STROKE_COUNT, 0);
            hanzi.strokeOrder = getIntent().getIntExtra(EXTRA_FREQUENCY, 1);
            hanzi.splitStrokeSequence = getIntent().getStringExtra(EXTRA_DECOMPOSITION_STROKES);
            backButton = (ImageView) findViewById(R.id.dict_search_hanzi_button_title);
            titleText = (TextView) findViewById(R.id.dict_search_hanzi_text);
            //结果总数文字显示
            View header = LinearLayout.inflate(getApplicationContext(),
                    R.layout.dict_view_ciyu_online_result_header, null);
            resultCountText = (TextView) header.findViewById(R.id.dict_ciyu_online_result_count_text_id);
            resultView = (HanziListView) findViewById(R.id.dict_search_hanzi_word_result);
            // The header view holding the result count is added before any rows are set.
            resultView.addHeaderView(header);
            // The range names must exist before results arrive, because buildResultItems reads
            // them.
            initStrokeTypeNames();
            loadResults();
            //设定点击事件
            backButton.setOnClickListener(this);
            resultView.setOnGotoAllWordClickListener(this);
            titleText.setText(hanzi.character);
        }
    }

    private void loadResults() {
        String splitStrokeSequence = hanzi.splitStrokeSequence;
        //拆字后笔顺格式为???#???#???
        String query = buildQuery(splitStrokeSequence);
        queryWords(query);
    }

    private void queryWords(String strokeCountStr) {
        // onResult matches on id 10014; both the first load and onGotoAllWord use it.
        DictQueryManager.getInstance().queryWordList(10014, strokeCountStr, 563L, this);
    }

    private String buildQuery(String splitStrokeSequence) {
        // The position found for the sequence is used as the type for buildQueryByType, so it must
        // be 0, 1 or 2 to give a non-empty query.
        int first = resultView.findPositionByWord(splitStrokeSequence);
        return buildQueryByType(first, splitStrokeSequence);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.onEvent(this, "dict_search_hanzi_result_resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        }
    }

    @Override
    public void onResult(int id, Object content) {
        switch (id) {
            case 10014:
                // Replaces any earlier results, so a rerun from onGotoAllWord rebuilds the whole
                // list.
                results = (List<CharDao.CharInfo>) content;
                List<WordListAdapter.ListRow> items = buildResultItems();
                //设置汉字总数文字
                String resultCountFormat = getResources().getString(R.string.dict_word_search_result_count_text);
                String resultCountStr = String.format(resultCountFormat, results.size());
                resultCountText.setText(resultCountStr);
                resultView.setWordList(items);
                break;
            default:
                Logger2.logUnexpected(id);
        }
    }

    private void initStrokeTypeNames() {
        strokeTypeNames = new String[4];
        strokeTypeNames[0] = resources.getString(R.string.dict_bihuashutype_1);
        strokeTypeNames[1] = resources.getString(R.string.dict_bihuashutype_2);
        strokeTypeNames[2] = resources.getString(R.string.dict_bihuashutype_3);
        strokeTypeNames[3] = resources.getString(R.string.dict_bihuashutype_4);
    }

    /**
     * 从汉字结果中构建结果清单
     */
    private List<WordListAdapter.ListRow> buildResultItems() {
        List<WordListAdapter.ListRow> items = new ArrayList<WordListAdapter.ListRow>();
        strokeGroups = new HanziListView.PopupItemInfo[4];//4段
        //每个笔画数的跳转项目
        ArrayList<HashMap<String, Object>> strowkeDetailItems = new ArrayList<HashMap<String, Object>>();
        //每个笔画分段的跳转项目
        ArrayList<HashMap<String, Object>> strowkeItems = new ArrayList<HashMap<String, Object>>();
        //当前行汉字
        List<WordListAdapter.WordItem> words = new LinkedList<WordListAdapter.WordItem>();
        // lastStroke starts at -1 so that the first character, even one with 0 strokes, opens a
        // header; lastGroupType starts at -1 so that range 0 can be announced.
        int lastStroke = -1, lastGroupType = -1, nextGroupType = -1;
        for (CharDao.CharInfo hanzi : results) {
            int currentStroke = hanzi.totalStrokes;
            // A header starts only when the stroke count rises, so results must arrive in
            // ascending totalStrokes order. A smaller count that follows a larger one gets no
            // header and joins the current rows.
            if (currentStroke > lastStroke) {
                //笔画数有变化，则在列表中加入笔画数标题行
                if (words.size() > 0) {
                    //放入前一笔画数的汉字
                    WordListAdapter.ListRow dataGroup = new WordListAdapter.ListRow();
                    dataGroup.rowType = WordListAdapter.TYPE_CONTENT;
                    dataGroup.data = words;
                    // Each content row records in position the stroke range of its characters.
                    dataGroup.position = nextGroupType;
                    items.add(dataGroup);

                    //重新初始化当前行
                    words = new LinkedList<WordListAdapter.WordItem>();
                }
                //按笔画数确定分段
                switch (currentStroke) {
                    // Each range covers five counts: 0 to 4 gives 0, 5 to 9 gives 1, 10 to 14
                    // gives 2, and 15 or more gives 3. For example, 12 strokes falls in range 2.
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        nextGroupType = 0;
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        nextGroupType = 1;
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        nextGroupType = 2;
                        break;
                    default:
                        nextGroupType = 3;
                }
                String strokeUnit = resources.getString(R.string.dict_bihuashu_unit);
                WordListAdapter.ListRow dataRecord = new WordListAdapter.ListRow();
                dataRecord.rowType = WordListAdapter.TYPE_HEADER;
                dataRecord.data = String.format(strokeUnit, currentStroke);//N画
                dataRecord.position = nextGroupType;
                items.add(dataRecord);

                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("word", String.format(strokeUnit, currentStroke));//N画
                // number is items.size() after the header is added, which is one past the header's
                // index in items.
                item.put("number", items.size());
                strowkeDetailItems.add(item);

                // A range entry is added only at the first header of a higher range, so each range
                // appears at most once, and a range with no characters gets no entry.
                if (nextGroupType > lastGroupType) {
                    HashMap<String, Object> groupItem = new HashMap<String, Object>();
                    groupItem.put("word", strokeTypeNames[nextGroupType]);//分段名称
                    groupItem.put("number", items.size());
                    strowkeItems.add(groupItem);
                    lastGroupType = nextGroupType;
                }
            }
            // Checked before the current character is added, so a row holds at most four
            // characters; six 3-stroke characters give one row of four and one of two.
            if (words.size() >= 4) {
                //单行满后，放入，重新初始化此行汉字
                WordListAdapter.ListRow dataGroup = new WordListAdapter.ListRow();
                dataGroup.rowType = WordListAdapter.TYPE_CONTENT;
                dataGroup.data = words;
                dataGroup.position = nextGroupType;
                items.add(dataGroup);
                words = new LinkedList<WordListAdapter.WordItem>();
            }
            //加入当前汉字
            WordListAdapter.WordItem wordItem = new WordListAdapter.WordItem();
            wordItem.word = hanzi.character;
            // Multiple readings are stored separated by # and shown separated by commas.
            wordItem.pinyin = hanzi.pinyinList.replace("#", ",");
            wordItem.order = hanzi.strokeOrder;
            words.add(wordItem);
            lastStroke = currentStroke;
        }
        // Adds the last partial row, which the loop never adds itself.
        if (words.size() > 0) {
            //放入最后一行汉字
            WordListAdapter.ListRow dataGroup = new WordListAdapter.ListRow();
            dataGroup.rowType = WordListAdapter.TYPE_CONTENT;
            dataGroup.data = words;
            dataGroup.position = nextGroupType;
            items.add(dataGroup);
        }
        //弹出按钮的笔画数条目
        resultView.setPopupBtnInfos(strowkeDetailItems);
        //头部按钮的笔画分段条目
        resultView.setHeaderBtnInfos(strowkeItems);
        return items;
    }

    @Override
    public void onGotoAllWord(int type) {
        // type selects how many parts go into the query; the answer arrives in onResult as id
        // 10014 and replaces the list.
        queryWords(buildQueryByType(type, hanzi.splitStrokeSequence));
    }

    /**
     * 按类型取拆字笔顺的查询内容：0为全部部件，1为第一个部件，2为前两个部件
     */
    private String buildQueryByType(int type, String splitStrokeSequence) {
        String query;
        // Expects at least two '#'; with fewer, one of the substring calls below throws. Each
        // later part is placed in front of the earlier ones: for 12#34#5, part1 is 12, part2 is
        // 3412 and part3 is 53412.
        int first = splitStrokeSequence.indexOf("#");
        int last = splitStrokeSequence.lastIndexOf("#");
        String part1 = splitStrokeSequence.substring(0, first);//第一个部件笔顺
        String part2 = splitStrokeSequence.substring(first + 1, last) + part1;
        String part3 = splitStrokeSequence.substring(last + 1) + part2;
        switch (type) {
            case 0:
                query = part3;
                break;
            case 1:
                query = part1;
                break;
            case 2:
                query = part2;
                break;
            default:
                // Any other type is logged and gives an empty query.
                Logger2.logUnexpected(type);
                query = "";
        }
        return query;
    }
}
