/*
 * English version of the press picker. It fetches the press list for the current stage, grade and
 * channel through Volley, shows the press names, and opens the English book chooser for the tapped
 * press. The parent calls loadPressList on start, after a grade change and on retry. Each call
 * cancels the previous request, so only the latest one can reach showPressList or showLoadError.
 */
package com.kk.union.activity;

import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.kkyingyuk.activity.ChooseEnglishBookActivity;
import com.kk.union.kkyingyuk.bean.PressInfo;
import com.kk.union.kkyingyuk.net.EnglishPressListRequest;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.util.DisplayUtils;

public class ChooseEnglishPressActivity extends BaseChoosePressActivity<PressInfo.Press> {
    private EnglishPressListRequest pressListRequest;

    @Override
    protected void loadPressList() {
        if (pressListRequest != null) {
            // Cancelling the old request keeps a slow answer for a previous grade from replacing
            // the newer list.
            pressListRequest.cancel();
        }
        pressListRequest = new EnglishPressListRequest(stageId, gradeId, DisplayUtils.getChannel(this),
                        new Response.Listener<PressInfo>() {
                            @Override
                            public void onResponse(PressInfo response) {
                                // The list inside the response's data is handed over as is; the
                                // parent treats a null list as still loading.
                                showPressList(response.data.presss);
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                showLoadError(error.getMessage());
                            }
                        });
        // Adds the request to the shared queue that already exists rather than creating a new one.
        VolleyQueues.getExistingQueue().add(pressListRequest);
    }

    @Override
    protected void onPressSelected(PressInfo.Press press) {
        Intent intent = new Intent(this, ChooseEnglishBookActivity.class);
        intent.putExtra("press_name", press.name);
        intent.putExtra("grade_id", gradeId);
        intent.putExtra("stage_id", stageId);
        intent.putExtra("subject_id", subjectId);
        // from_book_word is passed on unchanged, and is false when the starting intent lacked it.
        if (getIntent() != null) {
            intent.putExtra("from_book_word", getIntent().getBooleanExtra("from_book_word", false));
        }
        startActivity(intent);
    }

    @Override
    protected void bindItemView(BaseChoosePressActivity<PressInfo.Press>.ViewHolder holder, PressInfo.Press press) {
        holder.nameText.setText(press.name);
    }
    
    @Override
    protected void onDestroy() {
        // Cancelling here keeps a late response from touching this activity's views after it is
        // destroyed.
        if (pressListRequest != null) {
            pressListRequest.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected int getCoverImageRes() {
        return R.drawable.yyk_choose_press_prompt_image;
    }

    @Override
    protected int getTipsTextRes() {
        return R.string.choose_english_subject_tips;
    }
}
