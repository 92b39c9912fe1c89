/*
 * Generic screen for picking a press for a subject and grade; subclasses supply the loading, row
 * binding, images and what a selection does. onCreate reads the stage, grade and subject extras,
 * builds the views and wires listeners. It then calls showLoadingState, which shows the spinner
 * and calls the subclass's loadPressList; the subclass answers with showPressList or
 * showLoadError. The grade dialog can change gradeId, which recomputes stageId and reloads the
 * list. Each row's ViewHolder keeps its item, so the shared row click listener can pass it to
 * onPressSelected.
 */
package com.kk.union.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.util.ActivityStack;
import com.kk.union.util.GradeUtils;
import com.kk.union.util.Logger2;
import com.kk.union.view.ChooseGradeDialog;

import java.util.List;

public abstract class BaseChoosePressActivity<T> extends BaseActivity
        implements View.OnClickListener {
    /**
     * stageId is recomputed from gradeId by gradeToStage whenever the grade is known, so the two
     * stay consistent; subclasses read these fields when building requests.
     */
    protected int stageId;
    protected int gradeId;
    protected int subjectId;
    protected int fromId;
    protected boolean isSwitch;

    private View backButton;
    private TextView tipsText;
    private ImageView coverImage;
    private ListView listView;
    /**
     * Set only by showPressList; the adapter reads it directly, so it must be non-null before an
     * adapter is attached.
     */
    private List<T> pressList;
    private PressListAdapter adapter;
    private View loadingFailedView;
    private View contentPanel;
    protected View loadingView;
    private View chooseGradeButton;
    private ChooseGradeDialog gradeDialog;
    private TextView changeGradeText;
    private ImageView arrowImage;
    private View noSubjectTips;

    /**
     * Implementations must end in showPressList or showLoadError, otherwise the loading view stays
     * visible.
     */
    protected abstract void loadPressList();
    protected abstract void onPressSelected(T presss);
    protected abstract void bindItemView(ViewHolder holder, T press);
    protected abstract int getCoverImageRes();
    protected abstract int getTipsTextRes();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before initViews, which uses gradeId for the grade label and dialog
        // selection. initViews must in turn run before bindListeners and showLoadingState, because
        // both use the view fields it fills.
        readIntentExtras();
        setContentView(R.layout.activity_base_choose_press);
        initViews();
        bindListeners();
        showLoadingState();
        // Registered here and removed again in onDestroy.
        ActivityStack.getInstance().addActivity(this);
    }
    
    /**
     * Called at start, after a grade change and when the failure view is tapped, so each retry
     * resets the panels and asks the subclass for a fresh load.
     */
    private void showLoadingState() {
        loadingFailedView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        contentPanel.setVisibility(View.GONE);
        loadPressList();
    }

    private class PressListAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return pressList.size();
        }

        @Override
        public Object getItem(int position) {
            return pressList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply the positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row gets its holder and click listener once, and reused
            // rows are only rebound below.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(),
                        R.layout.view_item_choose_book, null);
                ViewHolder holder = new ViewHolder();
                holder.nameText = (TextView) convertView
                        .findViewById(R.id.tv_name);
                holder.fullCutLine = convertView
                        .findViewById(R.id.iv_cut_line_full);
                holder.cutLine = convertView.findViewById(R.id.iv_cut_line);
                convertView.setTag(holder);
                convertView.setOnClickListener(this);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // Only the last row shows the full-width separator; with 3 presses, positions 0 and 1
            // show the short line and position 2 shows the full one.
            if (position != getCount() - 1) {
                holder.fullCutLine.setVisibility(View.GONE);
                holder.cutLine.setVisibility(View.VISIBLE);
            } else {
                holder.fullCutLine.setVisibility(View.VISIBLE);
                holder.cutLine.setVisibility(View.GONE);
            }
            T press = pressList.get(position);
            // Storing the item in the holder ties a click to whatever press the row currently
            // shows, even after the row is recycled.
            holder.item = press;
            bindItemView(holder, press);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The row view carries its ViewHolder as its tag; clicks on a row without a holder or
            // an item are ignored.
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder != null) {
                if (holder.item != null) {
                    onPressSelected(holder.item);
                }
            }
        }
    }

    private void bindListeners() {
        loadingFailedView.setOnClickListener(this);
        chooseGradeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        gradeDialog.setOnGradeSelectedListener(new ChooseGradeDialog.GradeSelectionListener() {

                @Override
                public void onGradeSelected(int gradeId) {
                    // Closes the dialog first, then applies the choice; picking grade 8 sets
                    // stageId to 1 and relabels the button before reloading.
                    gradeDialog.toggle();
                    BaseChoosePressActivity.this.gradeId = gradeId;
                    stageId  = gradeToStage(gradeId);
                    changeGradeText.setText(GradeUtils.getGradeName(getApplicationContext(),
                            BaseChoosePressActivity.this.gradeId));
                    // English (subject 2) has no presses above grade 6
                    if (subjectId == 2 && BaseChoosePressActivity.this.gradeId > 6) {
                        // No request is made in this branch; the content panel shows only the tip,
                        // with the list hidden.
                        noSubjectTips.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        loadingFailedView.setVisibility(View.GONE);
                        loadingView.setVisibility(View.GONE);
                        contentPanel.setVisibility(View.VISIBLE);
                    } else {
                        noSubjectTips.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        showLoadingState();
                    }
                }

                @Override
                public void onShowing() {
                    arrowImage.setImageResource(R.drawable.union_arrow_up_white);
                }

                @Override
                public void onHidden() {
                    arrowImage.setImageResource(R.drawable.union_arrow_down_white);
                }
            });
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.lv_choose_press);
        // The list gets a header so the cover and tips scroll with the rows; adapter positions
        // still index pressList only.
        View headerView = View.inflate(this, R.layout.view_choose_press_header, null);
        listView.addHeaderView(headerView);
        loadingFailedView = findViewById(R.id.view_loading_failed);
        loadingFailedView.setVisibility(View.GONE);
        contentPanel = findViewById(R.id.rl_content_panel);
        loadingView = findViewById(R.id.view_loading);
        chooseGradeButton = findViewById(R.id.btn_choose_grade);
        arrowImage = (ImageView) findViewById(R.id.iv_arrow);
        noSubjectTips = findViewById(R.id.tv_no_subject_tips);
        changeGradeText = (TextView) findViewById(R.id.tv_change_grade);
        gradeDialog = (ChooseGradeDialog) findViewById(R.id.view_choose_grade_dialog);
        coverImage = (ImageView) findViewById(R.id.iv_cover);
        backButton = findViewById(R.id.image_back);
        ((TextView) findViewById(R.id.title_text)).setText(R.string.choose_book);
        tipsText = (TextView) findViewById(R.id.tv_tips);
        tipsText.setText(getTipsTextRes());
        coverImage.setImageResource(getCoverImageRes());
        changeGradeText.setText(GradeUtils.getGradeName(getApplicationContext(), gradeId));
        // The initial grade label and dialog selection come from the intent's grade_id.
        gradeDialog.setSelectedView(gradeId);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Missing extras default to -1, from_id to 1 and is_switch to false; if any of the three
        // ids is missing, Logger2.assertFailed is called.
        stageId = intent.getIntExtra("stage_id", -1);
        gradeId = intent.getIntExtra("grade_id", -1);
        subjectId = intent.getIntExtra("subject_id", -1);
        fromId = intent.getIntExtra("from_id", 1);
        isSwitch = intent.getBooleanExtra("is_switch", false);
        
        if (stageId == -1 || gradeId == -1 || subjectId == -1) {
            Logger2.assertFailed();
        }
        // An intent with stage_id 0 and grade_id 9 ends up with stageId 1; a grade of 0 or less
        // keeps the stage from the intent.
        if (gradeId > 0) stageId = gradeToStage(gradeId); // the stage follows the grade
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(chooseGradeButton)) {
            gradeDialog.toggle();
        } else if (v.equals(loadingFailedView)) {
            showLoadingState();
        }
    }

    /**
     * A null list leaves every view unchanged, so the loading view keeps showing; each non-null
     * list gets a new adapter.
     */
    protected void showPressList(List<T> list) {
        pressList = list;
        if (pressList != null) {
            loadingView.setVisibility(View.GONE);
            loadingFailedView.setVisibility(View.GONE);
            contentPanel.setVisibility(View.VISIBLE);
            adapter = new PressListAdapter();
            listView.setAdapter(adapter);
        }
    }

    /**
     * Only swaps the loading view for the tappable failure view; the content panel keeps whatever
     * visibility it had.
     */
    protected void showLoadError(String msg) {
        loadingView.setVisibility(View.GONE);
        loadingFailedView.setVisibility(View.VISIBLE);
    }

    protected class ViewHolder {
        public TextView nameText;
        public View fullCutLine;
        public View cutLine;
        /**
         * Private to the outer class but reachable by its adapter; subclasses only fill the public
         * text and separator views.
         */
        private T item;
    }
    
    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        // Back first closes an open grade dialog, and only a second press leaves the screen.
        if (gradeDialog.isDialogShown()) {
            gradeDialog.toggle();
        } else {
            super.onBackPressed();
        }
    }
    
    // grades 1-6 are stage 0, 7-9 stage 1, the rest stage 2
    private int gradeToStage(int gradeId) {
        // Any value below 7, including 0 and -1, yields stage 0.
        int stageId = 0;
        if (gradeId < 7) {
            stageId = 0;
        } else if (gradeId < 10) {
            stageId = 1;
        } else {
            stageId = 2;
        }
        return stageId;
    }
}
