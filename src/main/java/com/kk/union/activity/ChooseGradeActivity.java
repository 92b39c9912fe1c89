/*
 * Shows the grades of one school stage and sends a tapped grade either on to a press chooser or,
 * in user-class mode, out as a broadcast. onCreate reads the stage, subject and mode extras before
 * building views, so loadGrades can pick the grade rows from stageId and the adapter can read
 * them. GradeAdapter draws rows from the shared grades list and stores each grade number as the
 * row view's tag. Its own onClick reads that tag to decide where to go. The activity is added to
 * ActivityStack in onCreate and removed in onDestroy.
 */
package com.kk.union.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.ActivityStack;
import com.kk.union.util.Logger2;
import com.kk.union.util.MessageManager;

import java.util.LinkedList;
import java.util.List;

public class ChooseGradeActivity extends BaseActivity{
    private View backButton;
    private ListView gradeListView;
    private List<GradeItem> grades;
    private View tellUsButton;
    private GradeAdapter adapter;
    /**
     * Stage code from the intent: 0, 1 or 2 select grades 1–6, 7–9 or 10–12 in loadGrades, and -1
     * means the extra was absent.
     */
    private int stageId;
    /**
     * When true, picking a grade broadcasts it instead of opening a press chooser.
     */
    private boolean userClassFlag;
    /**
     * Subject code from the intent; onClick only acts on 1 or 2, and the default is -1.
     */
    private int subjectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_grade);
        // A -1 here means the extra was missing; Logger2.error() is called but creation continues,
        // and loadGrades then adds no rows, leaving the list empty.
        stageId = getIntent().getIntExtra("stage_id", -1);
        subjectId = getIntent().getIntExtra("subject_id", -1);
        if(stageId == -1){
            Logger2.error();
        }
        userClassFlag = getIntent().getBooleanExtra("param_user_class_flag", false);
        // Views must exist before listeners are attached and before loadGrades sets the adapter on
        // gradeListView.
        initViews();
        setListeners();
        loadGrades();
        // Added here and removed in onDestroy; the user-class branch of GradeAdapter.onClick calls
        // finishAll on this same stack.
        ActivityStack.getInstance().addActivity(this);
    }

    private void setListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseGradeActivity.this.finish();
            }
        });

        tellUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageManager.openFeedback();
                ErrorReporter.report(ChooseGradeActivity.this,"choose_stage_tell_us_click");
            }
        });
    }

    public void initViews(){
        backButton = findViewById(R.id.image_back);
        TextView titleText = (TextView) findViewById(R.id.title_text);
        gradeListView = (ListView)findViewById(R.id.choose_grade_lv);
        tellUsButton = findViewById(R.id.tv_tell_us);
        titleText.setText(R.string.choose_grade);
    }

    /**
     * Builds the grade rows for stageId; each GradeItem pairs a label resource with the grade
     * number that onClick later reads from the row tag. The three ifs test distinct values, so at
     * most one block runs, and any other stageId gives an empty list.
     */
    private void loadGrades(){
        grades = new LinkedList<GradeItem>();
        if(stageId == 0) {
            grades.add(new GradeItem(R.string.grade_1, 1));
            grades.add(new GradeItem(R.string.grade_2, 2));
            grades.add(new GradeItem(R.string.grade_3, 3));
            grades.add(new GradeItem(R.string.grade_4, 4));
            grades.add(new GradeItem(R.string.grade_5, 5));
            grades.add(new GradeItem(R.string.grade_6, 6));
        }
        if(stageId == 1) {
            grades.add(new GradeItem(R.string.grade_7_name, 7));
            grades.add(new GradeItem(R.string.grade_8_name, 8));
            grades.add(new GradeItem(R.string.grade_9_name, 9));
        }
        if(stageId == 2) {
            grades.add(new GradeItem(R.string.grade_10_name, 10));
            grades.add(new GradeItem(R.string.grade_11_name, 11));
            grades.add(new GradeItem(R.string.grade_12_name, 12));
        }
        // The adapter reads the grades field directly, so grades must be filled before setAdapter.
        adapter = new GradeAdapter();
        gradeListView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.report(this,"choose_grade_resume");
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * Acts as both the list adapter and the click listener of every row it inflates, so a tap is
     * resolved from the tag set in getView rather than from a list position.
     */
    private class GradeAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return grades.size();
        }

        @Override
        public Object getItem(int position) {
            return grades.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A listener is attached only to freshly inflated rows; recycled rows keep the one set
            // when they were created.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.view_item_choose_book, null);
                convertView.setOnClickListener(this);
            }
            TextView  titleText = (TextView) convertView.findViewById(R.id.tv_name);
            View cutLine = convertView.findViewById(R.id.iv_cut_line);
            View cutLineFull = convertView.findViewById(R.id.iv_cut_line_full);
            // The last row shows the full-width divider and the others the short one; both
            // visibilities are set every time because a recycled row may carry the other state.
            if(position == getCount() - 1){
                cutLine.setVisibility(View.GONE);
                cutLineFull.setVisibility(View.VISIBLE);
            } else {
                cutLine.setVisibility(View.VISIBLE);
                cutLineFull.setVisibility(View.GONE);
            }

            GradeItem item = grades.get(position);
            titleText.setText(item.textResId);
            // The tag is overwritten on every bind, so a recycled row reports the grade it now
            // shows; onClick unboxes it as an Integer.
            convertView.setTag(item.gradeId);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            int gradeid = (Integer)v.getTag();
            if (!userClassFlag){
                Intent i = new Intent();
                // Subject 2 goes to the English press chooser only for grades up to 6, while grade
                // 7 or above opens NoPressActivity and returns. Subject 1 goes to the Chinese
                // press chooser. Any other subjectId, such as the default -1, starts nothing.
                if(subjectId ==  2){
                    if(gradeid > 6){
                        Intent startIntent = new Intent(ChooseGradeActivity.this, NoPressActivity.class);
                        startActivity(startIntent);
                        return;
                    }
                    i.setClass(ChooseGradeActivity.this,ChooseEnglishPressActivity.class);
                    i.putExtra("subject_id", subjectId);
                    i.putExtra("grade_id", gradeid);
                    i.putExtra("stage_id", stageId);
                    startActivity(i);
                } else if (subjectId == 1) {
                    i.setClass(ChooseGradeActivity.this,ChooseYuwenPressActivity.class);
                    i.putExtra("subject_id", subjectId);
                    i.putExtra("grade_id", gradeid);
                    i.putExtra("stage_id", stageId);
                    startActivity(i);
                }

            } else {
                // In user-class mode the grade is sent as a local broadcast under this action with
                // the param_user_class extra, and then finishAll is called on ActivityStack.
                Intent intent = new Intent("com.kk.union.action.broadcast_update_user_info_class");
                intent.putExtra("param_user_class", gradeid);
                LocalBroadcastManager.getInstance(ChooseGradeActivity.this).sendBroadcast(intent);

                ActivityStack.getInstance().finishAll();
            }
        }
    }

    /**
     * Row model: a string resource for the label and the grade number, 1 to 12.
     */
    private class GradeItem {

        public int textResId;
        public int gradeId;

        public GradeItem(int textResId, int id) {
            this.textResId = textResId;
            this.gradeId = id;
        }
    }
}
