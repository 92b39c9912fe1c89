/*
 * Supplies the Chinese-subject parts of BaseChoosePressActivity. It fetches the press list for a
 * stage over Volley, labels each row with the press name, and opens ChooseYuwenBookActivity with
 * the chosen press plus the inherited grade, stage, from and switch values. Only the latest
 * request is held, and every request carries one tag so onDestroy can cancel by it.
 */
package com.kk.union.activity;

import android.content.Intent;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.kkyuwen.activity.ChooseYuwenBookActivity;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.YuwenPressListRequest;

public class ChooseYuwenPressActivity extends BaseChoosePressActivity<YuwenPressListRequest.PressInfo.Press> {

    private YuwenPressListRequest pressRequest;
    /**
     * One tag per activity instance, attached to every press request so onDestroy can cancel by
     * tag.
     */
    private final Object requestTag = new Object();

    @Override
    protected void loadPressList() {
        // Cancelling the earlier request before replacing it stops its response from being
        // delivered over the new load.
        if (pressRequest != null) {
            pressRequest.cancel();
        }
        // The request is given stageId + 1, so stage code 0 is sent as 1, 1 as 2 and 2 as 3. On
        // success the response's data goes to showPressList; on failure the error message goes to
        // showLoadError.
        pressRequest = new YuwenPressListRequest(stageId + 1, new Response.Listener<YuwenPressListRequest.PressInfo>() {
            @Override
            public void onResponse(YuwenPressListRequest.PressInfo pressInfo) {
                showPressList(pressInfo.data);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showLoadError(volleyError.getMessage());
            }
        });
        pressRequest.setTag(requestTag);
        VolleyQueues.getExistingQueue().add(pressRequest);
    }

    @Override
    protected void onPressSelected(YuwenPressListRequest.PressInfo.Press press) {
        {
            Intent i = new Intent(this, ChooseYuwenBookActivity.class);
            i.putExtra("press_name", press.name);
            i.putExtra("press_id", press.id);
            i.putExtra("grade_id", gradeId);
            i.putExtra("stage_id", stageId);
            i.putExtra("from_id", fromId);
            i.putExtra("is_switch", isSwitch);
            startActivity(i);
        }
    }

    @Override
    protected void bindItemView(ViewHolder holder, YuwenPressListRequest.PressInfo.Press press) {
        holder.nameText.setText(press.name);
    }

    @Override
    protected void onDestroy() {
        // The held request is cancelled directly, and anything tagged with requestTag on the disk
        // queue is cancelled as well, before the base class is destroyed; getDiskQueue may return
        // null, so that case is checked.
        if (pressRequest != null) {
            pressRequest.cancel();
        }
        RequestQueue disk = VolleyQueues.getDiskQueue(this);
        if (disk != null) {
            disk.cancelAll(requestTag);
        }
        super.onDestroy();
    }

    @Override
    protected int getCoverImageRes() {
        return R.drawable.yuwen_choose_press_prompt_image;
    }

    @Override
    protected int getTipsTextRes() {
        return R.string.choose_yuwen_subject_tips;
    }
}
