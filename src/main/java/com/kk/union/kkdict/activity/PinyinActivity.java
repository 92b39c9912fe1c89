/*
 * Shows 23 syllable entries, split into five letter-range groups, and lets the user open one group
 * to list the strings PinyinUtils.getCharsForSyllable returns for the tapped syllable. A tap on a
 * syllable's frame or button goes through SyllableClickListener: updateSelection highlights the
 * matching frame/button pair, the other four groups collapse, the owning ExpandButtonView is
 * filled via showTexts, and scrollToGroup scrolls that group into view. A tap on a group view goes
 * through SyllableResultLauncher, which starts PinyinResultActivity with that view's tag as the
 * "py" extra. The chosen syllable and the measured group tops are static, so they outlive this
 * instance. onResume re-opens the stored syllable's group, and onStop clears the stored syllable
 * when nothing is expanded.
 */
package com.kk.union.kkdict.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.kkdict.utils.PinyinUtils;
import com.kk.union.kkdict.view.ExpandButtonView;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.DisplayUtils;

/**
 * 拼音查询列表界面
 */
public class PinyinActivity extends BaseActivity implements View.OnClickListener {

	private ImageView backButton;
    private ScrollView scrollView;
	
	/**
	 * Parallel arrays in PinyinUtils.syllables order: slot i of each holds the frame and the
	 * button for the same syllable. updateSelection and the toggle branch rely on this pairing to
	 * select or clear both together.
	 */
	private FrameLayout[] syllableFrames;
	private Button[] syllableButtons;
	
	private ExpandButtonView expandViewAbcde;
	private ExpandButtonView expandViewFghjk;
	private ExpandButtonView expandViewLmnop;
	private ExpandButtonView expandViewQrstw;
	private ExpandButtonView expandViewXyz;
    /**
     * Containers for the five groups; only their on-screen top edges are used, read by the
     * get*GroupTop methods.
     */
    private LinearLayout layoutAbcde;
    private LinearLayout layoutFghjk;
    private LinearLayout layoutLmnop;
    private LinearLayout layoutQrstw;
    private LinearLayout layoutXyz;
	
	private SyllableClickListener syllableClickListener;
	private SyllableResultLauncher resultLauncher;
	/**
	 * Static, so the last tapped syllable survives this activity being destroyed and recreated.
	 * onResume reads it to restore the open group, and onStop clears it only when no group is
	 * expanded.
	 */
	private static String selectedPinyin;
    /**
     * Screen Y of each group's container, shared across instances, where 0 marks a value not yet
     * measured. Only their differences from firstGroupTop are used, as scroll offsets.
     */
    private static int firstGroupTop = 0;
    private static int secondGroupTop = 0;
    private static int thirdGroupTop = 0;
    private static int fourthGroupTop = 0;
    private static int fifthGroupTop = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dict_ac_pinyin);

		resultLauncher = new SyllableResultLauncher();
		syllableClickListener = new SyllableClickListener();
		// Reset here so that the next tap measures the positions again for this instance's fresh
		// layout instead of reusing values from an earlier one.
		firstGroupTop = 0;
		secondGroupTop = 0;
		thirdGroupTop = 0;
		fourthGroupTop = 0;
		fifthGroupTop = 0;
		
		backButton = (ImageView) findViewById(R.id.dict_pinyin_button_back);
        scrollView = (ScrollView) findViewById(R.id.dict_pinyin_syllable_scrollview_id);
		backButton.setOnClickListener(this);
		
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A syllable stored by an earlier tap, in this or a previous instance, is selected again
		// and its group re-opened; a null or empty value skips this.
		if (!TextUtils.isEmpty(selectedPinyin)) {
			// syllableIndex maps the stored text back to its slot in the parallel arrays; the
			// result is auto-unboxed, so the text has to be a key of that map.
			int index = PinyinUtils.syllableIndex.get(selectedPinyin);
            Button button = syllableButtons[index];
			updateSelection(button);
            // Uses the static tops as they stand: right after onCreate they are all 0, so the
            // scroll offset is 0 - 0 = 0 and the view scrolls to the top.
            expandGroupForSyllable(button);
		}
		
		ErrorReporter.logEvent(this, "dict_pinyin_resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
    
	@Override
    protected void onStop() {
        super.onStop();
        // Keeps the selection for the next onResume only while a group is still open; otherwise
        // the stored syllable is emptied and a later resume restores nothing.
        if (!isAnyGroupExpanded()) {
			selectedPinyin = "";
        }
    }
	
	@Override
	public void onClick(View view) {
		if (view.equals(backButton)) {
			finish();
		}
	}
	
	/**
	 * 初始化
	 */
	private void initViews() {
		// Slot order must match PinyinUtils.syllables, because the loop below gives each slot the
		// tag and label of the entry at the same index; the 23 slots skip i, u and v.
		syllableFrames = new FrameLayout[23];
		syllableFrames[0] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_a);
		syllableFrames[1] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_b);
		syllableFrames[2] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_c);
		syllableFrames[3] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_d);
		syllableFrames[4] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_e);
		syllableFrames[5] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_f);
		syllableFrames[6] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_g);
		syllableFrames[7] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_h);
		syllableFrames[8] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_j);
		syllableFrames[9] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_k);
		syllableFrames[10] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_l);
		syllableFrames[11] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_m);
		syllableFrames[12] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_n);
		syllableFrames[13] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_o);
		syllableFrames[14] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_p);
		syllableFrames[15] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_q);
		syllableFrames[16] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_r);
		syllableFrames[17] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_s);
		syllableFrames[18] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_t);
		syllableFrames[19] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_w);
		syllableFrames[20] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_x);
		syllableFrames[21] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_y);
		syllableFrames[22] = (FrameLayout) findViewById(R.id.dict_pinyin_frame_syllable_z);
		
		syllableButtons = new Button[23];
		syllableButtons[0] = (Button) findViewById(R.id.dict_pinyin_button_syllable_a);
		syllableButtons[1] = (Button) findViewById(R.id.dict_pinyin_button_syllable_b);
		syllableButtons[2] = (Button) findViewById(R.id.dict_pinyin_button_syllable_c);
		syllableButtons[3] = (Button) findViewById(R.id.dict_pinyin_button_syllable_d);
		syllableButtons[4] = (Button) findViewById(R.id.dict_pinyin_button_syllable_e);
		syllableButtons[5] = (Button) findViewById(R.id.dict_pinyin_button_syllable_f);
		syllableButtons[6] = (Button) findViewById(R.id.dict_pinyin_button_syllable_g);
		syllableButtons[7] = (Button) findViewById(R.id.dict_pinyin_button_syllable_h);
		syllableButtons[8] = (Button) findViewById(R.id.dict_pinyin_button_syllable_j);
		syllableButtons[9] = (Button) findViewById(R.id.dict_pinyin_button_syllable_k);
		syllableButtons[10] = (Button) findViewById(R.id.dict_pinyin_button_syllable_l);
		syllableButtons[11] = (Button) findViewById(R.id.dict_pinyin_button_syllable_m);
		syllableButtons[12] = (Button) findViewById(R.id.dict_pinyin_button_syllable_n);
		syllableButtons[13] = (Button) findViewById(R.id.dict_pinyin_button_syllable_o);
		syllableButtons[14] = (Button) findViewById(R.id.dict_pinyin_button_syllable_p);
		syllableButtons[15] = (Button) findViewById(R.id.dict_pinyin_button_syllable_q);
		syllableButtons[16] = (Button) findViewById(R.id.dict_pinyin_button_syllable_r);
		syllableButtons[17] = (Button) findViewById(R.id.dict_pinyin_button_syllable_s);
		syllableButtons[18] = (Button) findViewById(R.id.dict_pinyin_button_syllable_t);
		syllableButtons[19] = (Button) findViewById(R.id.dict_pinyin_button_syllable_w);
		syllableButtons[20] = (Button) findViewById(R.id.dict_pinyin_button_syllable_x);
		syllableButtons[21] = (Button) findViewById(R.id.dict_pinyin_button_syllable_y);
		syllableButtons[22] = (Button) findViewById(R.id.dict_pinyin_button_syllable_z);
		
		expandViewAbcde = (ExpandButtonView) findViewById(R.id.dict_pinyin_expand_view_abcde);
		expandViewFghjk = (ExpandButtonView) findViewById(R.id.dict_pinyin_expand_view_fghjk);
		expandViewLmnop = (ExpandButtonView) findViewById(R.id.dict_pinyin_expand_view_lmnop);
		expandViewQrstw = (ExpandButtonView) findViewById(R.id.dict_pinyin_expand_view_qrstw);
		expandViewXyz = (ExpandButtonView) findViewById(R.id.dict_pinyin_expand_view_xyz);
        layoutAbcde = (LinearLayout) findViewById(R.id.dict_pinyin_syllable_linearlayout_abcde);
        layoutFghjk = (LinearLayout) findViewById(R.id.dict_pinyin_syllable_linearlayout_fghjk);
        layoutLmnop = (LinearLayout) findViewById(R.id.dict_pinyin_syllable_linearlayout_lmnop);
        layoutQrstw = (LinearLayout) findViewById(R.id.dict_pinyin_syllable_linearlayout_qrstw);
        layoutXyz = (LinearLayout) findViewById(R.id.dict_pinyin_syllable_linearlayout_xyz);
		
		// The frame and the button get the same tag, so a tap on either reaches
		// SyllableClickListener with the same syllable text.
		for (int i = 0; i < 23; i++) {
			FrameLayout frameLayout = syllableFrames[i];
			frameLayout.setTag(PinyinUtils.syllables.get(i).text);
			frameLayout.setOnClickListener(syllableClickListener);
			
			Button button = syllableButtons[i];
			button.setText(PinyinUtils.syllables.get(i).text);
			button.setTag(PinyinUtils.syllables.get(i).text);
			button.setOnClickListener(syllableClickListener);
		}

		// The group views, not the syllables, open the result screen; SyllableResultLauncher reads
		// their tags.
		expandViewAbcde.setOnClickListener(resultLauncher);
		expandViewFghjk.setOnClickListener(resultLauncher);
		expandViewLmnop.setOnClickListener(resultLauncher);
		expandViewQrstw.setOnClickListener(resultLauncher);
		expandViewXyz.setOnClickListener(resultLauncher);
	}
	
	/**
	 * 更新选中状态
	 */
	private void updateSelection(final View view) {
		// Views of any other type leave the selection unchanged. On a match, both members of the
		// pair at that index are selected and every other pair is cleared, so at most one pair
		// stays highlighted.
		if (view instanceof Button
				|| view instanceof FrameLayout) {
			for (int i = 0; i < syllableFrames.length; i++) {
				if (syllableFrames[i].equals(view)
						|| syllableButtons[i].equals(view)) {
					syllableFrames[i].setSelected(true);
					syllableButtons[i].setSelected(true);
				} else {
					syllableFrames[i].setSelected(false);
					syllableButtons[i].setSelected(false);
				}
			}
		}
	}
	
	/**
	 * 是否有任何一组字膨胀起来了
	 */
	private boolean isAnyGroupExpanded() {
		// SyllableClickListener calls this to detect a repeat tap, and onStop calls it to decide
		// whether the stored syllable is kept.
		if (expandViewAbcde.isExpanded()) {
			return true;
		}
		
		if (expandViewFghjk.isExpanded()) {
			return true;
		}
		
		if (expandViewLmnop.isExpanded()) {
			return true;
		}
		
		if (expandViewQrstw.isExpanded()) {
			return true;
		}
		
		if (expandViewXyz.isExpanded()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * 收起其他所有的组
	 */
	private void collapseOtherGroups(final ExpandButtonView exceptView) {
		// A null argument collapses all five groups; the toggle branch uses this to close
		// everything.
		if (exceptView == null) {
			expandViewAbcde.collapse();
			expandViewFghjk.collapse();
			expandViewLmnop.collapse();
			expandViewQrstw.collapse();
			expandViewXyz.collapse();
		} else {
			if (!expandViewAbcde.equals(exceptView)) {
				expandViewAbcde.collapse();
			}
			
			if (!expandViewFghjk.equals(exceptView)) {
				expandViewFghjk.collapse();
			}
			
			if (!expandViewLmnop.equals(exceptView)) {
				expandViewLmnop.collapse();
			}
			
			if (!expandViewQrstw.equals(exceptView)) {
				expandViewQrstw.collapse();
			}
			
			if (!expandViewXyz.equals(exceptView)) {
				expandViewXyz.collapse();
			}
		}
	}
    
    private void scrollToGroup(final ExpandButtonView groupView, final int groupTop) {
        // Posted so that it runs after the pending layout pass, when the freshly expanded group
        // has its final position and height.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                groupView.getLocationOnScreen(location);
                // The group's bottom edge on screen, minus the status bar height, so y is measured
                // from just below the status bar.
                int y = location[1] + groupView.getHeight() - DisplayUtils.getStatusBarHeight(PinyinActivity.this);
                // Both tops are screen coordinates inside the same scroll content, so their
                // difference is the content distance from the first group to this one, whatever
                // the current scroll. Example: first group at 300 and fourth group at 900 give
                // smoothScrollTo(0, 600), which brings the fourth group to the top.
                int offset = groupTop - firstGroupTop;
                // The scroll happens only when the group's bottom lies below the status bar line.
                if(y>0) {
                    scrollView.smoothScrollTo(0, offset);
                }
            }
        });
    }
    
    /**
     * A value of 0 means "not yet measured". The cached screen Y is cleared in onCreate, so these
     * getters read the position once per layout.
     */
    private int getFirstGroupTop() {
        if (firstGroupTop ==0) {
            int[] locations = new int[2];
            layoutAbcde.getLocationOnScreen(locations);
            firstGroupTop = locations[1];
        }
        return firstGroupTop;
    }
    
    private int getSecondGroupTop() {
        if( secondGroupTop ==0){
            int[] locations = new int[2];
            layoutFghjk.getLocationOnScreen(locations);
            secondGroupTop = locations[1];
        }
        return secondGroupTop;
    }
    
    private int getThirdGroupTop() {
        if(thirdGroupTop == 0){
            int[] locations = new int[2];
            layoutLmnop.getLocationOnScreen(locations);
            thirdGroupTop = locations[1];
        }
        return thirdGroupTop;
    }
    
    private int getFourthGroupTop() {
        if(fourthGroupTop == 0){
            int[] locations = new int[2];
            layoutQrstw.getLocationOnScreen(locations);
            fourthGroupTop = locations[1];
        }
        return fourthGroupTop;
    }
    
    private int getFifthGroupTop() {
        if (fifthGroupTop==0) {
            int[] locations = new int[2];
            layoutXyz.getLocationOnScreen(locations);
            fifthGroupTop = locations[1];
        }
        return fifthGroupTop;
    }

    /**
     * 恢复当前选中拼音所在组的展开状态
     */
    private void expandGroupForSyllable(View view) {
        // Mirrors the expand branch of SyllableClickListener, but uses showTextsDeferred and takes
        // the cached tops as they are instead of measuring them again.
        String[] texts = PinyinUtils.getCharsForSyllable(selectedPinyin);
        char firstChar = selectedPinyin.charAt(0);
        // The defaults cover the a–e range, which therefore needs no assignment below.
        ExpandButtonView groupView = expandViewAbcde;
        int groupTop = firstGroupTop;
        // The first letter picks the group: a–e, f–k, l–p and q–w, with anything else falling to
        // x–z. For example, a syllable starting with 'm' goes to the l–p group.
        if (firstChar >= 'a' && firstChar <= 'e') {
            collapseOtherGroups(expandViewAbcde);
            expandViewAbcde.showTextsDeferred(view, texts);
        } else if (firstChar >= 'f' && firstChar <= 'k') {
            collapseOtherGroups(expandViewFghjk);
            expandViewFghjk.showTextsDeferred(view, texts);
            groupView = expandViewFghjk;
            groupTop = secondGroupTop;
        } else if (firstChar >= 'l' && firstChar <= 'p') {
            collapseOtherGroups(expandViewLmnop);
            expandViewLmnop.showTextsDeferred(view, texts);
            groupView = expandViewLmnop;
            groupTop = thirdGroupTop;
        } else if (firstChar >= 'q' && firstChar <= 'w') {
            collapseOtherGroups(expandViewQrstw);
            expandViewQrstw.showTextsDeferred(view, texts);
            groupView = expandViewQrstw;
            groupTop = fourthGroupTop;
        } else {
            collapseOtherGroups(expandViewXyz);
            expandViewXyz.showTextsDeferred(view, texts);
            groupView = expandViewXyz;
            groupTop = fifthGroupTop;
        }
        scrollToGroup(groupView, groupTop);
    }
	
	private class SyllableClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			updateSelection(view);
			
			// Frames and buttons both carry the syllable text as their tag, set in initViews.
			String tag = (String) view.getTag();
			// Tapping the syllable that is already selected while a group is open acts as a
			// toggle. The tapped syllable's frame and button are deselected and all groups collapse.
			if (isAnyGroupExpanded()
					&& tag.equals(selectedPinyin)) {
				// updateSelection has just selected this pair, so it is cleared again here; only
				// the pair at the tapped view's index is touched.
				if (view instanceof Button) {
					for (int i = 0; i < syllableButtons.length; i++) {
						if (syllableButtons[i].equals(view)) {
							syllableButtons[i].setSelected(false);
							syllableFrames[i].setSelected(false);
						}
					}
				}
				
				if (view instanceof FrameLayout) {
					for (int i = 0; i < syllableFrames.length; i++) {
						if (syllableFrames[i].equals(view)) {
							syllableFrames[i].setSelected(false);
							syllableButtons[i].setSelected(false);
						}
					}
				}
			    
				collapseOtherGroups(null);
			} else {
				// Stored before the group expands, so that onResume and the toggle check on the
				// next tap can see it.
				selectedPinyin = tag;
                // Requested before the group tops are read. The getters measure only while a top
                // is still 0, so once cached the tops stay fixed for this instance.
                scrollView.smoothScrollTo(0, 0);
                firstGroupTop = getFirstGroupTop();
                secondGroupTop = getSecondGroupTop();
                thirdGroupTop = getThirdGroupTop();
                fourthGroupTop = getFourthGroupTop();
                fifthGroupTop = getFifthGroupTop();
                ExpandButtonView groupView = expandViewAbcde;
                int groupTop = firstGroupTop;
				// 展开
				String[] texts = PinyinUtils.getCharsForSyllable(selectedPinyin);
				char firstChar = selectedPinyin.charAt(0);
				if (firstChar >= 'a' && firstChar <= 'e') {
					collapseOtherGroups(expandViewAbcde);
					expandViewAbcde.showTexts(view, texts);
				} else if (firstChar >= 'f' && firstChar <= 'k') {
					collapseOtherGroups(expandViewFghjk);
					expandViewFghjk.showTexts(view, texts);
                    groupView = expandViewFghjk;
                    groupTop = secondGroupTop;
				} else if (firstChar >= 'l' && firstChar <= 'p') {
					collapseOtherGroups(expandViewLmnop);
					expandViewLmnop.showTexts(view, texts);
                    groupView = expandViewLmnop;
                    groupTop = thirdGroupTop;
				} else if (firstChar >= 'q' && firstChar <= 'w') {
					collapseOtherGroups(expandViewQrstw);
					expandViewQrstw.showTexts(view, texts);
                    groupView = expandViewQrstw;
                    groupTop = fourthGroupTop;
				} else {
					collapseOtherGroups(expandViewXyz);
					expandViewXyz.showTexts(view, texts);
                    groupView = expandViewXyz;
                    groupTop = fifthGroupTop;
				}
                scrollToGroup(groupView, groupTop);
			}
		}
	}
	
	private class SyllableResultLauncher implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// This is the group view's own tag, not a syllable's. It becomes the "py" extra, which
			// PinyinResultActivity requires to be non-empty.
			String tag = (String) view.getTag();
			Intent intent = new Intent(PinyinActivity.this, PinyinResultActivity.class);
			intent.putExtra("py", tag);
			startActivity(intent);
		}
	}

    @Override
    public void onBackPressed() {
        // Finishes directly, so a back press always closes this screen.
        finish();
    }
}
