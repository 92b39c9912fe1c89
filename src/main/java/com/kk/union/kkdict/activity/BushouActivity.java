/*
 * Shows the radicals grouped by stroke count, then the characters of one chosen radical. Each
 * lookup goes to DictQueryManager with a query id and this activity as the callback. onResult uses
 * that id to call showSections, onGotoAllWord or showWords. The chosen radical stays in
 * selectedRadical between the radical query and the word query. The result list's visibility
 * decides whether back returns to the radicals or leaves the activity.
 */
package com.kk.union.kkdict.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.kkdict.charlookup.MultiRadicalDao;
import com.kk.union.kkdict.charlookup.RadicalDao;
import com.kk.union.kkdict.data.DictQueryManager;
import com.kk.union.kkdict.utils.PinyinTable;
import com.kk.union.kkdict.view.ExpandButtonView;
import com.kk.union.kkdict.view.HanziListView;
import com.kk.union.kkdict.view.WordListAdapter;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Look-up by radical: the radicals grouped by their stroke count; a tap lists the characters of
 * that radical grouped by the strokes outside it (a tap on one opens DetailActivity).
 */
public class BushouActivity extends BaseActivity implements View.OnClickListener, DbWorker.ResultCallback,
        HanziListView.OnGotoAllWordClickListener {
    /**
     * Query ids sent with each DictQueryManager request; onResult uses them to tell which result
     * has arrived and how to cast it.
     */
    private static final int QUERY_GROUPS = 10030;
    private static final int QUERY_RADICAL = 10031;
    private static final int QUERY_WORDS = 10032;

    private ImageView backButton;
    private TextView titleView;
    private View sectionsView;
    private LinearLayout sectionsLayout;
    private HanziListView resultView;
    private String selectedRadical;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dict_ac_bushou);
        backButton = (ImageView) findViewById(R.id.dict_bushou_button_back);
        titleView = (TextView) findViewById(R.id.dict_bushou_title);
        sectionsView = findViewById(R.id.dict_bushou_sections_scroll);
        sectionsLayout = (LinearLayout) findViewById(R.id.dict_bushou_sections);
        resultView = (HanziListView) findViewById(R.id.dict_bushou_result_list);
        // Footer taps in the result list come back through onGotoAllWord, the same path the first
        // query for a radical takes.
        resultView.setOnGotoAllWordClickListener(this);
        backButton.setOnClickListener(this);
        // The radical groups arrive asynchronously, so the section views are built only when the
        // QUERY_GROUPS result reaches onResult.
        DictQueryManager.getInstance().queryGroups(QUERY_GROUPS, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.report(this, "dict_bushou_resume");
    }

    @Override
    public void onClick(View v) {
        // The back arrow is an ImageView, so it is checked first. Any other Button clicked is
        // taken as a radical, and its label text is passed on.
        if (v.equals(backButton)) {
            onBackPressed();
        } else if (v instanceof Button) {
            showRadical(((Button) v).getText().toString());
        }
    }

    @Override
    public void onBackPressed() {
        // From the characters of a radical, back returns to the radicals.
        if (resultView.getVisibility() == View.VISIBLE) {
            resultView.setVisibility(View.GONE);
            sectionsView.setVisibility(View.VISIBLE);
            titleView.setText(R.string.dict_lookup_with_bushou);
        } else {
            super.onBackPressed();
        }
    }

    private void showRadical(String radical) {
        // Set before the query because onGotoAllWord and showWords read it when the results
        // arrive.
        selectedRadical = radical;
        titleView.setText(String.format(getString(R.string.dict_bushou_bu), radical));
        sectionsView.setVisibility(View.GONE);
        resultView.reset();
        resultView.setVisibility(View.VISIBLE);
        // The radical's counts choose the footer state, which chooses the tiers that are listed.
        DictQueryManager.getInstance().querySuggestions(QUERY_RADICAL, radical, this);
    }

    @Override
    public void onResult(int queryId, Object result) {
        switch (queryId) {
            case QUERY_GROUPS:
                showSections((List<PinyinTable.Section>) result);
                break;
            case QUERY_RADICAL:
                // The list view turns the radical's entry into a footer position, which is then
                // handled exactly as if that footer had been tapped.
                onGotoAllWord(resultView.findPosition((RadicalDao.RadicalEntry) result));
                break;
            case QUERY_WORDS:
                showWords((List<MultiRadicalDao.MultiRadicalEntry>) result);
                break;
            default:
                // An id this activity did not send is only logged.
                Logger2.log(queryId);
        }
    }

    /**
     * Footer state 0 lists every tier, 1 the common characters only, 2 the common and uncommon ones.
     */
    @Override
    public void onGotoAllWord(int position) {
        long tiers;
        switch (position) {
            case 1:
                tiers = MultiRadicalDao.FLAG_COMMON;
                break;
            case 2:
                tiers = MultiRadicalDao.FLAG_UNCOMMON;
                break;
            default:
                tiers = MultiRadicalDao.FLAG_RARE;
                break;
        }
        // The tier flag is ORed with the radical and stroke flags, so position 1 asks for
        // FLAG_RADICAL | FLAG_STROKES | FLAG_COMMON. Any position other than 1 or 2, including 0,
        // uses FLAG_RARE.
        DictQueryManager.getInstance().queryPrefixList(QUERY_WORDS, selectedRadical,
                MultiRadicalDao.FLAG_RADICAL | MultiRadicalDao.FLAG_STROKES | tiers, this);
    }

    private void showSections(List<PinyinTable.Section> sections) {
        // Cleared first so that a second groups result does not append duplicate sections.
        sectionsLayout.removeAllViews();
        for (PinyinTable.Section section : sections) {
            TextView title = (TextView) getLayoutInflater().inflate(R.layout.dict_view_bushou_section_title,
                    sectionsLayout, false);
            title.setText(section.title);
            sectionsLayout.addView(title);
            ExpandButtonView radicals = new ExpandButtonView(this);
            // This activity is the click listener, so clicks here are routed through onClick.
            radicals.setOnClickListener(this);
            sectionsLayout.addView(radicals);
            radicals.showItemsDeferred(title, section.items);
        }
    }

    /**
     * One header per count of strokes outside the radical, e.g. "女+3", then rows of at most four
     * characters; the popup jumps to each header.
     */
    private void showWords(List<MultiRadicalDao.MultiRadicalEntry> entries) {
        List<WordListAdapter.ListRow> rows = new ArrayList<WordListAdapter.ListRow>();
        List<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();
        for (MultiRadicalDao.MultiRadicalEntry entry : entries) {
            String label = selectedRadical + "+" + entry.strokes;
            HashMap<String, Object> group = new HashMap<String, Object>();
            group.put(HanziListView.KEY_WORD, label);
            // rows.size(), read before the header is added, is the header's own row index, which
            // the popup jumps to; the first group gets 0.
            group.put(HanziListView.KEY_NUMBER, rows.size());
            groups.add(group);

            WordListAdapter.ListRow header = new WordListAdapter.ListRow();
            header.rowType = WordListAdapter.TYPE_HEADER;
            header.data = label;
            header.position = groups.size() - 1;
            rows.add(header);
            List<WordListAdapter.WordItem> line = new LinkedList<WordListAdapter.WordItem>();
            for (WordListAdapter.WordItem word : entry.words) {
                // A full line is flushed before the next word is added. With COLUMN_COUNT 4, nine
                // words give content rows of 4, 4 and 1, which sit at rows 1 to 3 after the header
                // at row 0, so the next group records row 4.
                if (line.size() == WordListAdapter.COLUMN_COUNT) {
                    rows.add(contentRow(line, groups.size() - 1));
                    line = new LinkedList<WordListAdapter.WordItem>();
                }
                line.add(word);
            }
            // The last line is always added, so a group with no words still gets one empty content
            // row.
            rows.add(contentRow(line, groups.size() - 1));
        }
        // Both lists come from one pass, so each popup row number matches the rows given to
        // setWordList.
        resultView.setPopupBtnInfos(groups);
        resultView.setWordList(rows);
    }

    private WordListAdapter.ListRow contentRow(List<WordListAdapter.WordItem> words, int group) {
        WordListAdapter.ListRow row = new WordListAdapter.ListRow();
        row.rowType = WordListAdapter.TYPE_CONTENT;
        row.data = words;
        // Content rows carry the same group index as their header.
        row.position = group;
        return row;
    }
}
