/*
 * Shows the characters that match a pinyin query, using a two-child ViewFlipper whose first child
 * is a panel of suggested pinyin buttons and whose second is a PinyinListView of results. A query
 * first goes out as request 10021 for the pinyin entry. Its result picks a search type from the
 * list view's position and sends request 10016, whose character list buildListItems turns into
 * header and content rows. Rows are built only after the slide-in animation has finished, so
 * onResult and onAnimationEnd share the hasPendingResult and animationDone flags, and whichever
 * runs second fills the list. Input that is already pinyin skips the suggestion panel and flips
 * straight to the list without animation.
 */
package com.kk.union.kkdict.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.kkdict.data.DictQueryManager;
import com.kk.union.kkdict.charlookup.CharDao;
import com.kk.union.kkdict.charlookup.PinyinDao;
import com.kk.union.kkdict.utils.PinyinUtils;
import com.kk.union.kkdict.view.PinyinListView;
import com.kk.union.kkdict.view.SearchButtonView;
import com.kk.union.kkdict.view.WordListAdapter;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class PinyinSearchResultActivity extends BaseActivity
        implements View.OnClickListener, Animation.AnimationListener, DbWorker.ResultCallback,
        PinyinListView.FooterClickListener {

    /**
     * Intent extra carrying the text to look up; a missing or empty value makes onCreate finish
     * the activity at once.
     */
    public static final String EXTRA_SEARCH = "search";

    private ScrollView searchPanel; //查询面版(显示关联的拼音)

    private ViewFlipper flipper; //多页
    private Animation slideLeftIn, slideLeftOut, slideRightIn, slideRightOut; //多页切换动画
    private ImageView titleButton; //标题
    private String searchWord; //查询的字

    private SearchButtonView searchButtonsView; //关联查询视图
    private TextView searchTextView; //查询源显示视图
    private TagClickListener tagClickListener;

    private PinyinDao.PinyinEntry pinyinInfo; //当前拼音的全体拼音信息
    private String queryText; //当前查询串

    private PinyinListView pinyinListView; //拼音结果列表视图
    /**
     * Latest character list from request 10016; buildListItems iterates it, so it must be set
     * before rows are built.
     */
    private List<CharDao.CharInfo> resultList;
    /**
     * Set true by showSearchPage and false by setPoemFlag, so it tracks which flipper child is
     * visible.
     */
    private boolean inResultPage; // true 表示当前显示查询页
    private PinyinListView.ItemInfo[] pinyinItems; //各音节在列表中的位置,如"zhong", "qiu"
    private boolean hasPendingResult; // pending的查询结果
    private boolean animationDone; //页切换完成

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dict_ac_search_pinyin);
        searchWord = getIntent().getStringExtra(EXTRA_SEARCH);
        if (TextUtils.isEmpty(searchWord)) {
            finish();
            return;
        }
        tagClickListener = new TagClickListener();
        // The flipper starts on its first child, the suggestion panel, so the flag starts true.
        inResultPage = true;
        slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.dict_push_left_out);
        slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.dict_push_left_in);
        slideRightOut = AnimationUtils.loadAnimation(this, R.anim.dict_push_right_out);
        slideRightIn = AnimationUtils.loadAnimation(this, R.anim.dict_push_right_in);

        flipper = (ViewFlipper) findViewById(R.id.dict_search_pinyin_flipper_container);
        titleButton = (ImageView) findViewById(R.id.dict_search_pinyin_button_title);

        LayoutInflater layoutInflater = getLayoutInflater();
        searchPanel = (ScrollView)layoutInflater.inflate(R.layout.dict_layout_pinyin_search, null);
        pinyinListView = new PinyinListView(this);
        pinyinListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pinyinListView.setOnFooterViewButtonClickListener(this);
        flipper.addView(searchPanel);
        flipper.addView(pinyinListView);

        searchButtonsView = (SearchButtonView)searchPanel.findViewById(R.id.dict_layout_search_pinyin_search_buttons);
        searchTextView = (TextView)searchPanel.findViewById(R.id.dict_layout_search_pinyin_text_search);

        titleButton.setOnClickListener(this);
        searchButtonsView.setOnClickListener(tagClickListener);

        // Only the two "in" animations are listened to: slideLeftIn gates list building, and
        // slideRightIn clears the list once the panel is back.
        slideLeftIn.setAnimationListener(this);
        slideRightIn.setAnimationListener(this);

        // Pinyin input is queried directly and the list is shown without animation; other input
        // gets its suggested pinyin as buttons, and a button click continues in TagClickListener.
        if (PinyinUtils.isPinyin(searchWord)) {
            queryText = searchWord;
            requestPinyinInfo(queryText);
            setPoemFlag(false);
        } else {
            searchTextView.setText(searchWord);
            List<String> suggestPinyin = PinyinUtils.suggestPinyin(searchWord);
            searchButtonsView.setLabels(suggestPinyin.toArray(new String[0]));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (inResultPage) {
            ErrorReporter.logEvent(this, "dict_search_pinyin_result_resume");
        } else {
            ErrorReporter.logEvent(this, "dict_search_pinyin_resume");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(titleButton)) {
            // Leaves the activity when the panel is showing, or when the input was pinyin and
            // there is no panel to return to; otherwise flips back to the panel.
            if (inResultPage || PinyinUtils.isPinyin(searchWord)) {
                finish();
            } else {
                showSearchPage();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as the title button: the back key only flips back to the panel when one was
        // shown before the list.
        if (inResultPage || PinyinUtils.isPinyin(searchWord)) {
            super.onBackPressed();
        } else {
            showSearchPage();
        }
    }

    @Override
    public void onResult(int queryId, Object result) {
        switch (queryId) {
            case 10016:
                // Unchecked cast: request 10016 is expected to deliver a List of CharInfo.
                resultList = (List<CharDao.CharInfo>) result;
                hasPendingResult = true;
                // While the slide-in animation runs, the rows are left to onAnimationEnd, which
                // builds them because hasPendingResult is now set.
                if (animationDone) {
                    List<WordListAdapter.ListRow> listItems = buildListItems();
                    pinyinListView.setItems(listItems);
                }
                break;
            case 10021:
                pinyinInfo = (PinyinDao.PinyinEntry)result;
                // The list view turns the entry into a display position, which mapSearchType
                // converts before the search request is sent.
                int displayPosition = pinyinListView.getPinyinPosition(pinyinInfo);
                requestSearchResult(displayPosition);
                break;
            default:
                Logger2.unexpectedValue(queryId);
                break;
        }
    }

    private void requestSearchResult(int displayPosition) {
        int searchType = mapSearchType(displayPosition);
        // The search for the current queryText goes out as request 10016, and its answer comes
        // back through onResult.
        DictQueryManager.getInstance().querySearchList(10016, queryText, searchType, 50L, this);
    }

    private void requestPinyinInfo(String queryText) {
        DictQueryManager.getInstance().queryWordDetail(10021, queryText, this);
        // Clearing the flag keeps onAnimationEnd from building rows from the previous query's
        // result before the new one arrives.
        hasPendingResult = false;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (animation.equals(slideLeftIn)) {
            // A result that arrives during the slide stays pending until onAnimationEnd.
            animationDone = false;
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation.equals(slideLeftIn)) { //动画结束后才载入内容
            animationDone = true;
            if (hasPendingResult) {
                List<WordListAdapter.ListRow> listItems = buildListItems();
                pinyinListView.setItems(listItems);
            }
        } else if (animation.equals(slideRightIn)) {
            // Empties the list once the suggestion panel is back in view.
            pinyinListView.clearList(); // 切换到非拼音查询页,清空列表
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @SuppressWarnings("unchecked")
    private List<WordListAdapter.ListRow> buildListItems() {
        List<WordListAdapter.ListRow> listItems = new ArrayList<WordListAdapter.ListRow>();
        ArrayList<HashMap<String, Object>> pinTypeInfos = new ArrayList<HashMap<String, Object>>();
        pinyinItems = new PinyinListView.ItemInfo[5];
        String[] pinyinArray = PinyinUtils.splitSyllables(queryText);
        for (int i = 0; i < pinyinArray.length; i++) {
            pinyinItems[i] = new PinyinListView.ItemInfo("");
            String targetPinyin = pinyinArray[i];
            // An empty syllable still gets an ItemInfo with empty text, but adds no rows.
            if (TextUtils.isEmpty(targetPinyin)) continue;
            List<WordListAdapter.WordItem> words = new LinkedList<WordListAdapter.WordItem>();
            for (CharDao.CharInfo info : resultList) {
                String[] pinyins = info.pinyinList.split("#");
                if (!DisplayUtils.arrayContains(pinyins, targetPinyin)) continue;
                // The first matching character opens the section. Its header records the current
                // row count, e.g. 3 for a second syllable after a header and two content rows,
                // while the row's own position is the header's index in pinTypeInfos, here 1.
                if (TextUtils.isEmpty(pinyinItems[i].text)) {
                    HashMap<String, Object> pinTypeInfo = new HashMap<String, Object>();
                    pinTypeInfo.put("word", targetPinyin);
                    pinTypeInfo.put("number", listItems.size());
                    pinTypeInfos.add(pinTypeInfo);

                    pinyinItems[i].text = targetPinyin;
                    pinyinItems[i].position = listItems.size();
                    WordListAdapter.ListRow listRow = new WordListAdapter.ListRow();
                    listRow.rowType = WordListAdapter.TYPE_HEADER;
                    listRow.data = targetPinyin;
                    listRow.position = pinTypeInfos.size() - 1;
                    listItems.add(listRow);
                }
                // Flushing before adding caps each content row at four words; nine matches, for
                // instance, give rows of 4, 4 and 1, the last flushed after the loop.
                if (words.size() >= 4) {
                    WordListAdapter.ListRow listRow = new WordListAdapter.ListRow();
                    listRow.rowType = WordListAdapter.TYPE_CONTENT;
                    listRow.data = words;
                    listRow.position = pinTypeInfos.size() - 1;
                    listItems.add(listRow);
                    words = new LinkedList<WordListAdapter.WordItem>();
                }
                WordListAdapter.WordItem word = new WordListAdapter.WordItem();
                word.word = info.character;
                // Moves the searched syllable to the front of the shown pinyin: "chong#zhong"
                // searched as "zhong" becomes "chong,zhong", with the match at index 6, and is
                // rewritten to "zhong,chong".
                String pinyin = info.pinyinList.replace("#", ",");
                int target = pinyin.indexOf(targetPinyin); //第一个为要显示的拼音
                if (target > 0) {
                    pinyin = targetPinyin + "," + pinyin.replace("," + targetPinyin, "");
                }
                word.pinyin = pinyin;
                word.count = info.strokeOrder;
                words.add(word);
            }
            // Flushes the last, possibly partial, group of words for this syllable.
            if (words.size() > 0) {
                WordListAdapter.ListRow listRow = new WordListAdapter.ListRow();
                listRow.rowType = WordListAdapter.TYPE_CONTENT;
                listRow.data = words;
                listRow.position = pinTypeInfos.size() - 1;
                listItems.add(listRow);
            }
        }
        pinyinListView.setPinTypeInfos(pinTypeInfos);
        return listItems;
    }

    /**
     * Flips to the result list, animated with the slide-left pair when sung is true. Without
     * animation no onAnimationEnd will fire, so animationDone is set here, letting onResult build
     * rows directly; in either case inResultPage becomes false.
     */
    private void setPoemFlag(boolean sung) {
        if (sung) {
            flipper.setOutAnimation(slideLeftOut);
            flipper.setInAnimation(slideLeftIn);
        } else {
            flipper.setOutAnimation(null);
            flipper.setInAnimation(null);
            animationDone = true;
        }
        flipper.showNext();
        inResultPage = false;
    }

    /**
     * Flips back to the suggestion panel with the slide-right pair; onAnimationEnd then clears the
     * list.
     */
    private void showSearchPage() {
        flipper.setOutAnimation(slideRightOut);
        flipper.setInAnimation(slideRightIn);
        flipper.showNext();
        inResultPage = true;
    }

    @Override
    public void onIndexSelected(int displayPosition) {
        requestSearchResult(displayPosition);
    }

    @Override
    public void onTextSelected(String text) {
        // Replaces the list view with a fresh one before querying the chosen text; removing and
        // re-adding keeps the list as the flipper's last child, after the search panel.
        flipper.removeView(pinyinListView);
        pinyinListView = new PinyinListView(this);
        pinyinListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pinyinListView.setOnFooterViewButtonClickListener(this);
        flipper.addView(pinyinListView);

        queryText = text;
        requestPinyinInfo(text);
        setPoemFlag(true);
    }

    /**
     * Converts a display position into the search type sent with request 10016, swapping 1 and 2:
     * 0 gives 0, 1 gives 2, 2 gives 1. Any other position is logged, and -1 is returned and sent
     * as is.
     */
    private int mapSearchType(int displayPosition) {
        int searchType = -1;
        switch (displayPosition) {
            case 0:
                searchType = 0;
                break;
            case 1:
                searchType = 2;
                break;
            case 2:
                searchType = 1;
                break;
            default:
                Logger2.unexpectedValue(displayPosition);
                break;
        }
        return searchType;
    }

    /**
     * Handles clicks on the suggested-pinyin buttons: the clicked view's tag must hold a pinyin
     * String, which becomes queryText before the query and the animated flip.
     */
    private class TagClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            queryText = (String) v.getTag();
            requestPinyinInfo(queryText);
            setPoemFlag(true);
        }
    }
}
