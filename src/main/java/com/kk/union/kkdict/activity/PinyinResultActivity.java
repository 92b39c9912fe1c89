/*
 * Lists the characters read with the pinyin string received as the "py" extra, with one header per
 * syllable. Loading takes two chained DictQueryManager queries, both routed through onResult.
 * Token 10000 returns a PinyinEntry, which the list view turns into a sort position. Token 10001
 * then fetches the characters in that order, passing 50L. buildResultList turns the result into
 * header rows and content rows of four; an optional "pinyin" extra names a syllable whose header
 * the list scrolls to. Footer callbacks re-run the second query with a new sort or open a new
 * screen for another pinyin.
 */
package com.kk.union.kkdict.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.kkdict.data.DictQueryManager;
import com.kk.union.kkdict.charlookup.CharDao.CharInfo;
import com.kk.union.kkdict.charlookup.PinyinDao.PinyinEntry;
import com.kk.union.kkdict.utils.PinyinUtils;
import com.kk.union.kkdict.view.PinyinListView;
import com.kk.union.kkdict.view.PinyinListView.ItemInfo;
import com.kk.union.kkdict.view.WordListAdapter;
import com.kk.union.kkdict.view.WordListAdapter.ListRow;
import com.kk.union.kkdict.view.WordListAdapter.WordItem;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 拼音相关汉字列表界面
 */
public class PinyinResultActivity extends BaseActivity
		implements View.OnClickListener,
		DbWorker.ResultCallback, PinyinListView.FooterClickListener {

	/**
	 * EXTRA_PY is required, and an empty value finishes the screen in onCreate. EXTRA_PINYIN is
	 * optional and names the syllable header to scroll to.
	 */
	public static final String EXTRA_PY = "py";
	public static final String EXTRA_PINYIN = "pinyin";

	private ImageView backButton;
	private TextView titleView;
	private PinyinListView listView;

	private String pinyin;
	private String targetPinyin;
	/**
	 * Row index of the header whose syllable equals targetPinyin. If no syllable matches, it keeps
	 * its previous value, initially 0.
	 */
	private int targetPosition;
	private List<CharInfo> words;
	private PinyinListView.ItemInfo[] groupInfos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pinyin = getIntent().getStringExtra(EXTRA_PY);
		targetPinyin = getIntent().getStringExtra(EXTRA_PINYIN);
		if (TextUtils.isEmpty(pinyin)) {
			finish();
		} else {
			setContentView(R.layout.dict_ac_pinyin_result_list);

			backButton = (ImageView) findViewById(R.id.dict_pinyin_result_button_title);
			titleView = (TextView) findViewById(R.id.dict_pinyin_result_title);
			listView = (PinyinListView) findViewById(R.id.dict_pinyin_result_list_id);
			listView.setOnFooterViewButtonClickListener(this);

			backButton.setOnClickListener(this);

			titleView.setText(pinyin);

			// Token 10000 tags the answer so that onResult can start the second query from it.
			DictQueryManager.getInstance().queryWordDetail(
					10000, pinyin, this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ErrorReporter.logEvent(this, "dict_pinyin_result_resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View view) {
		if (view.equals(backButton)) {
			finish();
		}
	}

	@Override
	public void onResult(int token, Object result) {
		switch (token) {
		case 10000:
			PinyinEntry pinyinEntry = (PinyinEntry) result;
			// The list view turns the entry into a sort position, which mapSortIndex converts into
			// the index the search query expects.
			int position = listView.getPinyinPosition(pinyinEntry);
			position = mapSortIndex(position);
			DictQueryManager.getInstance().querySearchList(
					10001, pinyin, position, 50L, this);
			break;
		case 10001:
			words = (List<CharInfo>) result;
			List<ListRow> listRows = buildResultList();
			if (TextUtils.isEmpty(targetPinyin)) {
				listView.setItems(listRows);
			} else {
				listView.setItemsAndScroll(listRows, targetPosition);
			}
			break;
		default:
			Logger2.logUnknown(token);
			break;
		}
	}

	/**
	 * 构建要显示的列表汉字数据
	 */
	private List<ListRow> buildResultList() {
		List<ListRow> listRows = new ArrayList<ListRow>();
		ArrayList<HashMap<String, Object>> pinTypeInfos = new ArrayList<HashMap<String, Object>>();
		// Five slots, one for each syllable from splitSyllables. The loop indexes it by m, so the
		// split must yield at most five syllables.
		groupInfos = new PinyinListView.ItemInfo[5];

		String[] py = PinyinUtils.splitSyllables(pinyin);
		for (int m = 0; m < py.length; m++) {
			String newPy = py[m];
			groupInfos[m] = new ItemInfo("");
			if (!TextUtils.isEmpty(newPy)) {
				List<WordItem> wordItems = new LinkedList<WordItem>();
				for (CharInfo word : words) {
					// pinyinList holds a character's readings separated by '#', so a character is
					// placed under every syllable it reads with.
					String[] pyList = word.pinyinList.split("#");
					if (DisplayUtils.arrayContains(pyList, newPy)) {
						// The first matching character of a syllable emits its header row.
						// "number" and position record that header's row index, which is later
						// handed to the list view.
						if (TextUtils.isEmpty(groupInfos[m].text)) {
							HashMap<String, Object> pinTypeInfo = new HashMap<String, Object>();
							pinTypeInfo.put("word", newPy);
							pinTypeInfo.put("number", listRows.size());
							pinTypeInfos.add(pinTypeInfo);
							groupInfos[m].text = newPy;
							groupInfos[m].position = listRows.size();
							if (newPy.equals(targetPinyin)) {
								targetPosition = listRows.size();
							}
							ListRow listRow = new ListRow();
							listRow.rowType = WordListAdapter.TYPE_HEADER;
							listRow.data = newPy;
							// Each row points at its group through the index of the pinTypeInfos
							// entry added last.
							listRow.position = pinTypeInfos.size() - 1;
							listRows.add(listRow);
						}
						// The row is flushed before the next item is added, so each row holds four
						// items: nine matches give a header, then content rows of 4, 4 and 1.
						if (wordItems.size() >= 4) {
							ListRow listRow = new ListRow();
							listRow.rowType = WordListAdapter.TYPE_CONTENT;
							listRow.data = wordItems;
							listRow.position = pinTypeInfos.size() - 1;
							listRows.add(listRow);
							wordItems = new LinkedList<WordItem>();
						}
						WordItem wordItem = new WordItem();
						wordItem.word = word.character;
						wordItem.pinyin = word.pinyinList.replace(
								"#", ",");
						// Moves the current syllable to the front of the displayed readings:
						// "xing#hang" under "hang" becomes "xing,hang" and then "hang,xing". A
						// syllable already at the front is left as is.
						if (wordItem.pinyin.indexOf(newPy) > 0)
							wordItem.pinyin = newPy
									+ ","
									+ wordItem.pinyin.replace("," + newPy, "");
						wordItem.order = word.strokeOrder;
						wordItems.add(wordItem);
					}
				}
				// Emits the last, partly filled row; a syllable with no matching characters
				// produces no rows at all.
				if (wordItems.size() > 0) {
					ListRow listRow = new ListRow();
					listRow.rowType = WordListAdapter.TYPE_CONTENT;
					listRow.data = wordItems;
					listRow.position = pinTypeInfos.size() - 1;
					listRows.add(listRow);
				}
			}
		}
		listView.setPinTypeInfos(pinTypeInfos);
		return listRows;
	}

	@Override
	public void onIndexSelected(int position) {
		// A footer sort choice re-runs only the second query, with the new order.
		position = mapSortIndex(position);
		DictQueryManager.getInstance().querySearchList(
				10001, pinyin, position, 50L, this);
	}

	@Override
	public void onTextSelected(String item) {
		Intent intent = new Intent(this, PinyinResultActivity.class);
		intent.putExtra(EXTRA_PY, item);
		startActivity(intent);
		// Finishes this screen, so back skips it and does not return to the previous pinyin.
		finish();
	}

	/**
	 * 将列表排序方式转换为查询使用的排序序号
	 */
	private int mapSortIndex(int position) {
		// Positions 1 and 2 swap when mapped: 0→0, 1→2, 2→1; any other value is logged and returns
		// -1.
		int sortIndex = -1;
		switch (position) {
		case 0:
			sortIndex = 0;
			break;
		case 1:
			sortIndex = 2;
			break;
		case 2:
			sortIndex = 1;
			break;
		default:
			Logger2.logUnknown(position);
			break;
		}
		return sortIndex;
	}
}
