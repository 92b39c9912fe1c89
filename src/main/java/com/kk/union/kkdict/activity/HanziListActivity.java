/*
 * Shows one list row per character of a given string, with its pinyin, radical and stroke count,
 * and opens the character detail page on tap. onCreate starts one asynchronous query for the whole
 * string. onResult reorders the returned records to follow the input text and attaches an adapter
 * that reads the results field directly.
 */
package com.kk.union.kkdict.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.kkdict.data.DictQueryManager;
import com.kk.union.kkdict.charlookup.CharDao;
import com.kk.union.kkdict.data2.DictPrefs;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;

import java.util.ArrayList;
import java.util.List;

public class HanziListActivity extends BaseActivity implements View.OnClickListener, DbWorker.ResultCallback {
    /**
     * Extra key for the characters to list; an empty or missing value finishes the page.
     */
    public static final String EXTRA_WORDS = "words";

    private ImageView backButton;
    private ListView resultList;

    private String words;
    /**
     * Built in onResult in input order; the adapter reads this field, so it must be set before the
     * adapter is attached.
     */
    private List<CharDao.CharInfo> results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dict_ac_hanzi_list);
        words = getIntent().getStringExtra(EXTRA_WORDS);
        if (TextUtils.isEmpty(words)) {
            finish();
        } else {
            backButton = (ImageView) findViewById(R.id.hanzi_list_button_back);
            resultList = (ListView) findViewById(R.id.hanzi_list_list_container);
            queryHanzi(words);
            backButton.setOnClickListener(this);
        }
    }

    private void queryHanzi(String words) {
        // The id 10023 must match the case in onResult.
        DictQueryManager.getInstance().queryWordList(10023, words, 691L, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.onEvent(this, "dict_search_hanzi_list_resume");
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
            case 10023:
                List<CharDao.CharInfo> allResult = (List<CharDao.CharInfo>) content;
                // Loops over UTF-16 units and skips low surrogates, so codePointAt at the high
                // surrogate yields each supplementary character once. For example, 好 followed by
                // U+20000 is three units: index 0 gives 好, index 1 gives the whole U+20000, and
                // index 2 is skipped.
                int count = words.length();
                results = new ArrayList<CharDao.CharInfo>();
                for (int i = 0; i < count; i++) {
                    if (Character.isLowSurrogate(words.charAt(i))) {
                        //低位代理
                        continue;
                    }
                    String current = DisplayUtils.codePointToString(words.codePointAt(i));
                    // Takes the first record whose character matches. An input character with no
                    // record gets no row, and a repeated input character gets a row each time it
                    // appears.
                    for (CharDao.CharInfo charInfo : allResult) {
                        if (charInfo.character.equals(current)) {
                            results.add(charInfo);
                            break;
                        }
                    }
                }
                resultList.setAdapter(new HanziResultAdapter());
                break;
            default:
                Logger2.logUnexpected(id);
        }
    }

    /**
     * Adapter over results; it is only created after results has been filled.
     */
    private class HanziResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CharDao.CharInfo rowData = results.get(position);
            Resources resources = getResources();
            if (convertView == null) {
                // Inflates only when no recycled row is given. Texts and the click listener are
                // set on every call because a recycled row still holds the previous position's
                // data.
                convertView = getLayoutInflater().inflate(R.layout.dict_view_item_hanzi_list, null);
            }
            TextView hanziText = (TextView)convertView.findViewById(R.id.dict_hanzi_list_item_text_search);
            TextView info = (TextView)convertView.findViewById(R.id.dict_hanzi_list_item_text_content);
            hanziText.setText(rowData.character);

            String infoTemp = resources.getString(R.string.dict_search_hanzi_item);
            String pinyin = DisplayUtils.formatSplitNames(rowData.pinyinList);
            // An empty pinyin or radical is replaced by the placeholder string, so the format
            // always receives text.
            if (TextUtils.isEmpty(pinyin)) {
                pinyin = getResources().getString(
                        R.string.dict_without_content);
            }
            String bushou = rowData.radical;
            if (TextUtils.isEmpty(bushou)) {
                bushou = getResources().getString(R.string.dict_without_content);
            }
            // The format string receives pinyin, radical and total strokes, in that order.
            info.setText(String.format(infoTemp, pinyin, bushou, rowData.totalStrokes));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only records with a positive id open the detail page.
                    if (rowData != null && rowData.id > 0) {
                        Intent intent = new Intent(HanziListActivity.this, DetailActivity.class);
                        intent.putExtra("id", rowData.id);
                        startActivity(intent);
                        if (DictPrefs.isAutoPlayOn(HanziListActivity.this)) {
                        }
                    }
                }
            });
            return convertView;
        }
    }

}
