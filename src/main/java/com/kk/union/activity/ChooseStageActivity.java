/*
 * Lists the three school stages and forwards the picked stage to ChooseGradeActivity, carrying
 * along the subject and user-class flag this screen was started with. onCreate reads those extras,
 * then builds views, wires listeners and fills the stage list, in that order. The activity itself
 * handles the back and feedback buttons, while an item listener handles list taps. Like the grade
 * screen, it is added to ActivityStack on creation and removed on destroy.
 */
package com.kk.union.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.ActivityStack;
import com.kk.union.util.MessageManager;

import java.util.ArrayList;
import java.util.List;

public class ChooseStageActivity extends BaseActivity implements View.OnClickListener {

    private View backButton;
    private ListView stageList;
    private List<StageItem> stages;
    private View tellUsButton;
    /**
     * Passed unchanged to ChooseGradeActivity; this screen does not branch on it.
     */
    private boolean userClassFlag;
    /**
     * Also only forwarded, and -1 when absent.
     */
    private int subjectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_stage);

        userClassFlag = getIntent().getBooleanExtra("param_user_class_flag", false);
        subjectId = getIntent().getIntExtra("subject_id", -1);

        initViews();
        setListeners();
        loadStages();
        ActivityStack.getInstance().addActivity(this);
    }

    /**
     * The stage ids 0, 1 and 2 are the codes that ChooseGradeActivity.loadGrades maps to grades
     * 1–6, 7–9 and 10–12; the order here is the display order.
     */
    private void loadStages(){
        stages = new ArrayList<StageItem>();
        stages.add(new StageItem(0, R.string.choose_study_stage_primary));
        stages.add(new StageItem(1, R.string.choose_study_stage_junior));
        stages.add(new StageItem(2, R.string.choose_study_stage_high));

        stageList.setAdapter(new StageAdapter());
    }

    private void setListeners(){
        backButton.setOnClickListener(this);
        tellUsButton.setOnClickListener(this);
        stageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes stages directly; this holds while the ListView has no header
                // views, since onItemClick positions count headers.
                StageItem item = stages.get(position);
                Intent i = new Intent(ChooseStageActivity.this,ChooseGradeActivity.class);
                i.putExtra("stage_id", item.stageId);
                i.putExtra("param_user_class_flag", userClassFlag);
                i.putExtra("subject_id", subjectId);
                startActivity(i);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Shared handler for both buttons registered in setListeners; any other view is ignored.
        if(v.equals(backButton)){
            finish();
        } else if(v.equals(tellUsButton)){
            MessageManager.openFeedback();
            ErrorReporter.report(this,"choose_stage_tell_us_click");
        }
    }

    private void initViews(){
        tellUsButton = findViewById(R.id.tv_tell_us);
        backButton = findViewById(R.id.image_back);
        TextView titleText = (TextView) findViewById(R.id.title_text);
        stageList = (ListView) findViewById(R.id.lv_choose_study_stage);

        titleText.setText(R.string.choose_study_stage);
    }


    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.report(this,"choose_stage_resume");
    }

    @Override
    protected void onDestroy() {
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * Row model pairing a stage code with the string resource of its label.
     */
    private class StageItem{
        public int stageId;
        public int nameResId;

        public StageItem(int stageId, int nameResId) {
            this.stageId = stageId;
            this.nameResId = nameResId;
        }
    }


    private class StageAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return stages.size();
        }

        @Override
        public Object getItem(int position) {
            return stages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StageViewHolder holder;
            // A new row gets a StageViewHolder stored as its tag, so later binds skip the
            // findViewById lookups; recycled rows reuse the holder read back on the next line.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.view_item_choose_book, null);
                holder = new StageViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                holder.cutLine = convertView.findViewById(R.id.iv_cut_line);
                holder.cutLineFull = convertView.findViewById(R.id.iv_cut_line_full);
                convertView.setTag(holder);
            }

            holder = (StageViewHolder) convertView.getTag();

            StageItem item = stages.get(position);
            holder.nameText.setText(item.nameResId);

            // The last row gets the full divider and the others the short one; both views are set
            // on every bind because recycled rows may carry the other state.
            if(position == getCount() - 1){
                holder.cutLine.setVisibility(View.GONE);
                holder.cutLineFull.setVisibility(View.VISIBLE);
            } else{
                holder.cutLine.setVisibility(View.VISIBLE);
                holder.cutLineFull.setVisibility(View.GONE);
            }
            return convertView;
        }

        class StageViewHolder {
            public TextView nameText;
            public View cutLine;
            public View cutLineFull;
        }
    }
}
