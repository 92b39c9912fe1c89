/*
 * A pop-up panel of option buttons for article search filters: grade, type, category and word
 * count. The caller picks a tab with setSelectedTab (1 to 4) and then calls toggle, which either
 * draws that tab's options and shows the panel or hides it. Up to 18 TextViews in 6 rows of 3 are
 * reused by every tab, and updateVisibleItems reveals only as many as the tab needs. Tapping an
 * option notifies the listener and writes the choice into the SearchCondition from
 * ArticleSearchPref. Tapping the backdrop layer toggles the panel again.
 */
package com.kk.union.kkyuwen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.kkyuwen.support.ArticleSearchPref;
import com.kk.union.util.Logger2;
import com.kk.union.util.UiUtil;

import java.util.Arrays;

public class ArticleConditionDialog extends LinearLayout implements
		View.OnClickListener {

	private static final String TAG = "ArticleConditionDialog";

	/**
	 * Read once at construction. The tab renderers read it to highlight the current choice, and
	 * onClick writes new choices into it.
	 */
	private ArticleSearchPref.SearchCondition state;
	private ArticleSearchPref store;

	private OnConditionListener listener;

	private Context context;

	private View layerView;
	private TextView titleView;

	private static final int CONTAINER_COUNT = 6;
	private static final int ITEMS_PER_ROW = 3;
	private LinearLayout[] containers = new LinearLayout[CONTAINER_COUNT];
	/**
	 * Flat index is row * ITEMS_PER_ROW + column, so row 2 holds items 6 to 8.
	 */
	private TextView[] items = new TextView[CONTAINER_COUNT * ITEMS_PER_ROW];

	private int selectedColor;
	private int selectedBackground;
	private int normalColor;
	private int normalBackground;

	/**
	 * 1 is grade, 2 type, 3 category and 4 word count. It stays 0 until setSelectedTab is called.
	 */
	private int selectedTab;

	/**
	 * Flipped only by toggle. Changing visibility in other ways leaves it unchanged.
	 */
	private boolean expanded;

	public ArticleConditionDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		initViews();
		initState();
	}

	public ArticleConditionDialog(Context context) {
		super(context);
		this.context = context;

		initViews();
		initState();
	}

	private void initViews() {
		View v = LayoutInflater.from(context).inflate(R.layout.yuwen_article_condition_dialog, this, true);
		titleView = (TextView) v.findViewById(R.id.article_condition_title);
		layerView = v.findViewById(R.id.layer);
		
		containers[0] = (LinearLayout) v.findViewById(R.id.article_condition_container_1);
		containers[1] = (LinearLayout) v.findViewById(R.id.article_condition_container_2);
		containers[2] = (LinearLayout) v.findViewById(R.id.article_condition_container_3);
		containers[3] = (LinearLayout) v.findViewById(R.id.article_condition_container_4);
		containers[4] = (LinearLayout) v.findViewById(R.id.article_condition_container_5);
		containers[5] = (LinearLayout) v.findViewById(R.id.article_condition_container_6);
		
		layerView.setOnClickListener(this);

		for(int i = 0; i < CONTAINER_COUNT; i++) {
			for(int j = 0; j < ITEMS_PER_ROW; j++) {
				// Relies on each row container having at least three TextView children in layout
				// order.
				items[i * ITEMS_PER_ROW + j] = (TextView) containers[i].getChildAt(j);
				items[i * ITEMS_PER_ROW + j].setOnClickListener(this);
			}
		}
		// All rows start visible. Each tab's call to updateVisibleItems then hides the ones it
		// doesn't need.
		for(View cV : containers) {
			cV.setVisibility(View.VISIBLE);
		}

		selectedColor = UiUtil.getColor(context, R.color.union_main_green);
		// Backgrounds are kept as drawable resource ids for setBackgroundResource, while the
		// colors are already resolved values for setTextColor.
		selectedBackground = R.drawable.shape_choose_grade_button;
		normalColor =  UiUtil.getColor(context, R.color.text_gray_333333);
		normalBackground = R.drawable.shape_choose_grade_button_bg;
	}

	public void setSelectedTab(int selectedTab) {
		this.selectedTab = selectedTab;
	}

	public void toggle() {
		// Without a tab chosen, nothing is shown and expanded stays unchanged.
		if(selectedTab < 1) {
			Logger2.log("setSelectedTab() not called");
		} else {
			if(expanded) {
				hide();
			} else {
				showTab();
			}
			// Flipped after acting, so the next call does the opposite.
			expanded = !expanded;
		}
	}

	private void initState() {
		if (store == null) {
			// The store is fetched lazily, and state is the condition object it holds at that
			// moment.
			store = ArticleSearchPref.getInstance(context);
		}
		state = store.getSearchCondition();
	}

	/**
	 * A type below 1 is raised to 1. The categories depend on both the type and the current grade.
	 */
	private String[] getCategories(int type) {
		int grade = state.getGrade();
		if (type < 1) {
			type = 1;
		}
		String[] categories = store.loadCategories(type, grade);
		Log.d(TAG, "getSelectedTabCategory, category : " + Arrays.toString(categories));

		return categories;	
	}

	private void showTab() {
		// Categories are loaded on every show, even when the chosen tab doesn't use them.
		String[] category = getCategories(state.getType());
		switch (selectedTab) {
		case 1:
			showGradeTab();
			break;
		case 2:
			showTypeTab();
			break;
		case 3:
			showCategoryTab(category);
			break;
		case 4:
			showWordCountTab();
			break;
		default:
			break;
		}

		setVisibility(View.VISIBLE);
	}

	private void hide() {
		setVisibility(View.GONE);
	}

	private void showGradeTab() {
		titleView.setText(R.string.yuwen_article_condition_title_grade);
		updateVisibleItems(3);
		items[0].setText(R.string.yuwen_article_grade_junior);
		items[1].setText(R.string.yuwen_article_grade_senior);
		items[2].setText(R.string.yuwen_article_grade_senior_high);
		// The stored grade counts from 1 and the items from 0, so grade 2 highlights items[1].
		// Grade 0 highlights nothing.
		int selected = state.getGrade() - 1;
		for (int i = 0; i < 3; i++) {
			if (i == selected) {
				items[i].setTextColor(selectedColor);
				items[i].setBackgroundResource(selectedBackground);
			} else {
				items[i].setTextColor(normalColor);
				items[i].setBackgroundResource(normalBackground);
			}
		}
	}

	private void showTypeTab() {
		titleView.setText(R.string.yuwen_article_condition_title_type);
		updateVisibleItems(2);
		items[0].setText(R.string.yuwen_article_type_demo);
		items[1].setText(R.string.yuwen_article_type_res);
		// Same offset as grades: type 1 highlights items[0].
		int selected = state.getType() - 1;
		for (int i = 0; i < 2; i++) {
			if (i == selected) {
				items[i].setTextColor(selectedColor);
				items[i].setBackgroundResource(selectedBackground);
			} else {
				items[i].setTextColor(normalColor);
				items[i].setBackgroundResource(normalBackground);
			}
		}
	}

	private void showCategoryTab(String[] category) {
		titleView.setText(R.string.yuwen_article_condition_title_category);
		int length = category.length;
		updateVisibleItems(length);
		
		String selectedCate = state.getCategory();
		String categoryName;

		for (int i = 0; i < length; i++) {
			// Quote characters are stripped before the name is displayed and compared. A stored
			// category matches only in its unquoted form.
			categoryName = category[i].replace("\"", "");
			items[i].setText(categoryName);

			if (selectedCate.equals(categoryName)) {
				items[i].setTextColor(selectedColor);
				items[i].setBackgroundResource(selectedBackground);
			} else {
				items[i].setTextColor(normalColor);
				items[i].setBackgroundResource(normalBackground);
			}
		}
	}

	private void showWordCountTab() {
		titleView.setText(R.string.yuwen_article_condition_title_word_count);
		updateVisibleItems(6);
		items[0].setText(R.string.yuwen_article_word_count_unlimited);
		items[1].setText(R.string.yuwen_article_word_count_200);
		items[2].setText(R.string.yuwen_article_word_count_400);
		items[3].setText(R.string.yuwen_article_word_count_800);
		items[4].setText(R.string.yuwen_article_word_count_1000);
		items[5].setText(R.string.yuwen_article_word_count_other);

		// The arrange value is already a 0-based index, so it is compared with i directly.
		int selected = state.getArrange();
		for (int i = 0; i < 6; i++) {
			if (i == selected) {
				items[i].setTextColor(selectedColor);
				items[i].setBackgroundResource(selectedBackground);
			} else {
				items[i].setTextColor(normalColor);
				items[i].setBackgroundResource(normalBackground);
			}
			// The index is stored as the tag so onClick can report a number instead of the label
			// text.
			items[i].setTag(i);
		}
	}

	private void updateVisibleItems(int itemCount) {
		// Visibility is applied when itemCount is at most 18.
		if(items != null && itemCount <= items.length) {
			for(int i = 0; i < items.length; i++) {
				if(i < itemCount) {
					items[i].setVisibility(View.VISIBLE);
				} else {
					items[i].setVisibility(View.INVISIBLE);
				}
			}
		}
		
		// Row count is the item count divided by 3, rounded up. For example, 4 items need 1 + 1 =
		// 2 rows and 6 items need 2. Unused items inside a visible row are INVISIBLE so the row
		// keeps its spacing, while whole unused rows are GONE.
		int containerCount = itemCount / 3;
		if(itemCount % 3 > 0) {
			containerCount ++;
		}
		for(int i = 0; i < containers.length; i++) {
			if(i < containerCount) {
				containers[i].setVisibility(View.VISIBLE);
			} else {
				containers[i].setVisibility(View.GONE);
			}
		}
	}

	public void setOnConditionListener(OnConditionListener listener) {
		this.listener = listener;
	}

	public interface OnConditionListener {
		/**
		 * type is the tab number. value is the option label, or the option index as a string for
		 * tab 4.
		 */
		void onConditionChanged(int type, String value);
	}

	@Override
	public void onClick(View v) {
		// The backdrop acts as a close control through toggle. Choosing an option below leaves the
		// panel open and expanded unchanged.
		if(v.equals(layerView)) {
			toggle();
		} else {
			// The visible label is what gets reported and stored for tabs 1 to 3.
			String tag = ((TextView) v).getText().toString();
			int index = 0;
			// the word-count tab reports the item index instead of its label
			if (selectedTab == 4) {
				index = (Integer) v.getTag();
			}
			if(listener == null) {
				Logger2.log("please set OnConditionListener");
			} else {

				if(selectedTab != 4) {
					listener.onConditionChanged(selectedTab, tag);
				} else {
					listener.onConditionChanged(selectedTab,
							String.valueOf(index));
				}
				
				// State is updated only after the listener has been called, and only when a
				// listener is set.
				switch(selectedTab) {
				case 1:
					// The grade label is turned back into its number through
					// ArticleSearchPref.gradeOf.
					state.setGrade(ArticleSearchPref.gradeOf(context, tag));
					break;
				case 2:
					state.setType(ArticleSearchPref.gradeOf(context, tag));
					break;
				case 3:
					state.setCategory(tag);
					break;
				case 4:
					state.setArrange(index);
					break;
				default:
					break;
				}
			}
		}
	}
}
