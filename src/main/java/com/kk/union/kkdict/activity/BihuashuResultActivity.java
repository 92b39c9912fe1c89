/*
 * Lists the characters for one stroke count, grouped by radical. After the count is read from the
 * intent, a first query (id 10013) returns a row. The row's position in the list view picks a sort
 * type, and that sort type drives a second query (id 10022) for the characters; both results come
 * back through onResult. The characters are split into a header row per radical and content rows
 * of up to four, and the group list feeds the list view's popup. onGotoAllWord reruns the second
 * query with a new sort type.
 */
package com.kk.union.kkdict.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.kkdict.charlookup.CountQuery;
import com.kk.union.kkdict.data.DictQueryManager;
import com.kk.union.kkdict.utils.KeyLayout;
import com.kk.union.kkdict.view.HanziListViewOfBihuashu;
import com.kk.union.kkdict.view.WordListAdapter;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BihuashuResultActivity extends BaseActivity implements View.OnClickListener, DbWorker.ResultCallback,
		HanziListViewOfBihuashu.OnGotoAllWordClickListener {
	public static final String EXTRA_NUMBER = "number";
	public static final String EXTRA_NUMBER_WORD = "number_word";
	private TextView titleView;
	private ImageView backButton;
	private KeyLayout.KeyItem query;
	private List<KeyLayout.Selection> results;
	private HanziListViewOfBihuashu hanziList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The count may be an int extra or a decimal string extra; 0 means neither was usable, so
		// the screen closes before any layout is inflated.
		int number = getIntent().getIntExtra(EXTRA_NUMBER, 0);
		if (number == 0) {
			String num = getIntent().getStringExtra(EXTRA_NUMBER);
			if (!TextUtils.isEmpty(num)) {
				number = Integer.valueOf(num);
			}
		}
		if (number == 0) {
			finish();
			return;
		}

		setContentView(R.layout.dict_ac_bihuashu_result_list);

		String label = getIntent().getStringExtra(EXTRA_NUMBER_WORD);
		// The label may be null when its extra is missing; in the shown code it is used only for
		// the title.
		query = new KeyLayout.KeyItem(label, number);

		backButton = (ImageView) findViewById(R.id.dict_bihuashu_button_title);
		hanziList = (HanziListViewOfBihuashu) findViewById(R.id.dict_bihuashu_result_list_listview_id);
		titleView = (TextView) findViewById(R.id.dict_bihuashu_title);
		hanziList.setOnGotoAllWordClickListener(this);
		backButton.setOnClickListener(this);

		// The result arrives later through onResult under the same query id.
		DictQueryManager.getInstance().queryItemByIndex(
				10013,
				query.code, this);

		// code 32 stands for the "more" entry
		if (query.code == 32) {
			titleView.setText(R.string.dict_zongbihaushu_more_text);
		} else {
			titleView.setText(query.label);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ErrorReporter.report(this, "dict_bihuashu_result_resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResult(int queryId, Object result) {
		switch (queryId) {
			case 10013:
				CountQuery.CountRow row = (CountQuery.CountRow) result;
				// The list view maps the returned row to a position, and mapSortType turns that
				// position into the sort order for the character query.
				int position = hanziList.findPosition(row);
				int sortType = mapSortType(position);
				DictQueryManager.getInstance().queryRangeList(
						10022,
						query.code, sortType, 1203L, this
				);
				break;

			case 10022:
				// The result for this id is cast to a list of selections and kept in the field
				// that buildListItems reads.
				results = (List<KeyLayout.Selection>) result;
				List<WordListAdapter.ListRow> listItems = buildListItems();
				hanziList.setWordList(listItems);
				break;

			default:
				Logger2.log(queryId);
		}
	}

	/**
	 * Maps a list position to a sort type: 0 stays 0, 1 becomes 2, 2 becomes 1, and any other
	 * position is logged and yields -1.
	 */
	private int mapSortType(int position) {
		int sortType = -1;
		switch (position) {
			case 0:
				sortType = 0;
				break;
			case 1:
				sortType = 2;
				break;
			case 2:
				sortType = 1;
				break;
			default:
				Logger2.log(position);
		}
		return sortType;
	}

	@Override
	public void onClick(View v) {
		if (v.equals(backButton)) {
			finish();
		}
	}

	/**
	 * Walks results in order and starts a new group whenever the radical differs from the previous
	 * item's, so equal radicals must arrive next to each other. Each group gets a header row and
	 * content rows of at most four characters, all carrying the group index as position. Each
	 * groups entry records the radical and the list index of its header. Example: radicals
	 * A,A,A,A,A,B give header A at 0, four A's at 1, one A at 2, header B at 3 and one B at 4, so
	 * groups record indices 0 and 3.
	 */
	private List<WordListAdapter.ListRow> buildListItems() {
		List<WordListAdapter.ListRow> list = new ArrayList<WordListAdapter.ListRow>();

		ArrayList<HashMap<String, Object>> groups = new ArrayList<HashMap<String, Object>>();
		List<WordListAdapter.WordItem> gridItems = new LinkedList<WordListAdapter.WordItem>();
		String radical = "";
		String format = getResources().getString(R.string.dict_bushou_bu);
		for (KeyLayout.Selection item : results) {
			String label = item.entry.radical;
			if (!label.equals(radical)) {
				// Flushes the previous group's leftover characters before the new header, so
				// content rows never mix radicals.
				if (gridItems.size() > 0) {
					WordListAdapter.ListRow gridRow = new WordListAdapter.ListRow();
					gridRow.rowType = WordListAdapter.TYPE_CONTENT;
					gridRow.data = gridItems;
					gridRow.position = groups.size() - 1;
					list.add(gridRow);
					gridItems = new LinkedList<WordListAdapter.WordItem>();
				}

				HashMap<String, Object> popupData = new HashMap<String, Object>();
				popupData.put("word", label);
				popupData.put("number", list.size());
				groups.add(popupData);

				WordListAdapter.ListRow headerRow = new WordListAdapter.ListRow();
				headerRow.rowType = WordListAdapter.TYPE_HEADER;
				headerRow.position = groups.size() - 1;
				// Multi-character labels are shown as they are; a single-character label is
				// inserted into the dict_bushou_bu format string.
				if (label.length() > 1) {
					headerRow.data = label;
				} else {
					headerRow.data = String.format(format, label);
				}
				list.add(headerRow);
			}
			// at most 4 characters per grid row
			if (gridItems.size() >= 4) {
				WordListAdapter.ListRow gridRow = new WordListAdapter.ListRow();
				gridRow.rowType = WordListAdapter.TYPE_CONTENT;
				gridRow.data = gridItems;
				gridRow.position = groups.size() - 1;
				list.add(gridRow);
				gridItems = new LinkedList<WordListAdapter.WordItem>();
			}
			WordListAdapter.WordItem wordItem = new WordListAdapter.WordItem();
			wordItem.word = item.entry.character;
			// Pinyin readings stored with '#' separators are shown comma-separated.
			wordItem.pinyin = item.entry.pinyinList.replace("#", ",");
			wordItem.order = item.entry.strokeOrder;
			gridItems.add(wordItem);
			radical = label;
		}
		// Flushes the last group's remaining characters, which the loop only emits when a later
		// radical or a full row follows.
		if (gridItems.size() > 0) {
			WordListAdapter.ListRow gridRow = new WordListAdapter.ListRow();
			gridRow.rowType = WordListAdapter.TYPE_CONTENT;
			gridRow.data = gridItems;
			gridRow.position = groups.size() - 1;
			list.add(gridRow);
		}
		hanziList.setPopupWindowItemInfos(groups);
		return list;
	}

	@Override
	public void onGotoAllWord(int position) {
		int sortType = mapSortType(position);
		DictQueryManager.getInstance().queryRangeList(
				10022,
				query.code, sortType,
				1203L, this);
	}
}
