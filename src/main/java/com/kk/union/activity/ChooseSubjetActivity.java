/*
 * Deprecated screen that lists two subjects for an already known grade and opens the matching
 * press chooser, with an in-page dialog for changing the grade first. onCreate reads stage_id and
 * grade_id before initViews, because initViews shows the grade name and preselects it in
 * ChooseGradeDialog. gradeId and stageId are shared state: the dialog listener rewrites both, and
 * onSubjectClicked reads them to pick the target and fill its extras. The grade button toggles the
 * dialog, whose onShowing and onHidden callbacks flip the arrow icon, and the back key closes an
 * open dialog before leaving the screen.
 */
package com.kk.union.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.ActivityStack;
import com.kk.union.util.GradeUtils;
import com.kk.union.util.Logger2;
import com.kk.union.view.ChooseGradeDialog;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ChooseSubjetActivity extends BaseActivity implements View.OnClickListener {

    private View backButton;
    private ListView subjectList;
    private List<SubjectItem> subjects;
    private TextView gradeText;
    private ImageView arrowImage;
    private View gradeButton;
    private ChooseGradeDialog gradeDialog;
    /**
     * Set from stageForGrade(gradeId) whenever the dialog changes the grade; the starting value
     * comes straight from the intent.
     */
    private int stageId;
    private int gradeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_subjet);
        Intent intent = getIntent();
        stageId = intent.getIntExtra("stage_id", -1);
        gradeId = intent.getIntExtra("grade_id", -1);
        // A missing extra is only logged; the screen still opens with -1, which initViews then
        // passes to GradeUtils and to the dialog.
        if(stageId == -1 || gradeId == -1){
            Logger2.error();
        }
        // Must follow the extra reads above, since initViews uses gradeId.
        initViews();
        setListeners();
        loadSubjects();
        ActivityStack.getInstance().addActivity(this);
    }

    /**
     * Subject ids 1 and 2 are the codes that onSubjectClicked and ChooseGradeActivity branch on
     * for the Chinese and English choosers.
     */
    private void loadSubjects(){
        subjects = new ArrayList<SubjectItem>();
        subjects.add(new SubjectItem(1, R.string.subject_chinese));
        subjects.add(new SubjectItem(2,R.string.subject_english));
        subjectList.setAdapter(new SubjectAdapter());
    }

    private void setListeners(){
        backButton.setOnClickListener(this);
        subjectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSubjectClicked(position);
            }
        });

        gradeButton.setOnClickListener(this);

        gradeDialog.setOnGradeSelectedListener(new ChooseGradeDialog.GradeSelectionListener() {
            @Override
            public void onGradeSelected(int grade) {
                // Picking the current grade does nothing, so the dialog stays open. A different
                // grade closes it, updates gradeId, recomputes stageId and relabels the button;
                // for example, switching to grade 8 sets stageId to 1.
                if(gradeId != grade){
                    gradeDialog.toggle();
                    gradeId = grade;
                    stageId = stageForGrade(gradeId);
                    gradeText.setText(GradeUtils.getGradeName(getApplicationContext(), gradeId));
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

    /**
     * Reads the current gradeId and stageId, so a grade chosen in the dialog applies to the next
     * tap. English at grade 7 or above goes to NoPressActivity and subject 1 goes to the Chinese
     * chooser. Any other case, including subject 2 at grade 6 or below, goes to the English
     * chooser with the same three extras.
     */
    private void onSubjectClicked(int position){
        SubjectItem item = subjects.get(position);
        if(item.subjectId ==  2 && gradeId > 6){///小学才有英语
            Intent i =new Intent(ChooseSubjetActivity.this,NoPressActivity.class);
            startActivity(i);
        }else{
            Intent i = new Intent();
            if (item.subjectId == 1) {
                i.setClass(ChooseSubjetActivity.this,ChooseYuwenPressActivity.class);
                i.putExtra("subject_id", item.subjectId);
                i.putExtra("grade_id", gradeId);
                i.putExtra("stage_id", stageId);
                startActivity(i);
            } else {
                i.setClass(ChooseSubjetActivity.this,ChooseEnglishPressActivity.class);
                i.putExtra("subject_id", item.subjectId);
                i.putExtra("grade_id", gradeId);
                i.putExtra("stage_id", stageId);
                startActivity(i);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.report(this,"choose_subject_resume");
    }

    @Override
    public void onClick(View v) {
        if(v.equals(backButton)){
            finish();
        } else if(v.equals(gradeButton)) {
            // Each tap opens or closes the dialog and reports the click.
            gradeDialog.toggle();
            ErrorReporter.report(this,"choose_grade_dialog_click");
        }
    }

    private void initViews(){
        gradeButton = findViewById(R.id.btn_choose_grade);
        arrowImage = (ImageView) findViewById(R.id.iv_arrow);
        gradeDialog = (ChooseGradeDialog) findViewById(R.id.view_choose_grade_dialog);
        gradeText = (TextView) findViewById(R.id.tv_change_grade);
        backButton = findViewById(R.id.image_back);
        TextView titleText = (TextView) findViewById(R.id.title_text);
        subjectList = (ListView)findViewById(R.id.lv_choose_subject);
        titleText.setText(R.string.choose_subject);
        gradeText.setText(GradeUtils.getGradeName(getApplicationContext(), gradeId));
        gradeDialog.setSelectedView(gradeId);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open dialog instead of finishing the activity.
        if(gradeDialog.isDialogShown()){
            gradeDialog.toggle();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    private class SubjectItem {
        public int subjectId;
        public int nameResId;
        public SubjectItem(int subjectId, int nameResId) {
            this.subjectId = subjectId;
            this.nameResId = nameResId;
        }
    }


    private class SubjectAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return subjects.size();
        }

        @Override
        public Object getItem(int position) {
            return subjects.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SubjectViewHolder holder;
            // The holder caches only the name view; the divider views below are looked up on every
            // bind.
            if(convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.view_item_choose_book, null);
                holder = new SubjectViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            }
            holder = (SubjectViewHolder) convertView.getTag();
            SubjectItem item = subjects.get(position);
            holder.nameText.setText(item.nameResId);

            View cutLine = convertView.findViewById(R.id.iv_cut_line);
            View cutLineFull = convertView.findViewById(R.id.iv_cut_line_full);
            // The last row gets the full divider and the others the short one; both are set on
            // each bind because rows are recycled.
            if(position == getCount() - 1){
                cutLine.setVisibility(View.GONE);
                cutLineFull.setVisibility(View.VISIBLE);
            } else{
                cutLine.setVisibility(View.VISIBLE);
                cutLineFull.setVisibility(View.GONE);
            }
            return convertView;
        }

        class SubjectViewHolder {
            public TextView nameText;

        }
    }

    /**
     * Maps a grade to the stage code used across these screens: below 7 gives 0, 7 to 9 gives 1,
     * and 10 and above gives 2. For example, grade 6 gives 0, grade 9 gives 1 and grade 12 gives
     * 2, while an out-of-range value such as -1 falls into 0.
     */
    private int stageForGrade(int grade){
        if(grade < 7){
            return 0;
        }
        else if(grade < 10){
            return 1;
        }
        else{
            return 2;
        }
    }
}
