/*
 * Lets the user pick an identity from four buttons and delivers the choice according to the flag
 * the caller passes. Every click saves the choice in IdentityPrefs. With flag 1 or 2 it also
 * updates the stored user info and starts UserIdentityUpdater when logged in; flag 1 then
 * broadcasts the value and flag 2 returns it as a result, while flag 3 only returns it as a
 * result.
 */
package com.kk.union.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.kk.union.R;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.login.UserManager;
import com.kk.union.user.IdentityPrefs;
import com.kk.union.user.UserIdentityUpdater;

public class MineInfoEditIdentityActivity extends BaseActivity implements View.OnClickListener {

    private View studentButton;

    private View parentButton;

    private View teacherButton;

    private View otherButton;

    /**
     * The caller's flag, 0 when absent; with 0 a click only saves the choice locally and finishes.
     */
    private int sourceFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_info_edit_identity);
        sourceFlag = getIntent().getIntExtra("param_user_identity_flag", 0);

        studentButton = findViewById(R.id.student_btn);
        parentButton = findViewById(R.id.parent_btn);
        teacherButton = findViewById(R.id.teacher_btn);
        otherButton = findViewById(R.id.other_btn);

        studentButton.setOnClickListener(this);
        parentButton.setOnClickListener(this);
        teacherButton.setOnClickListener(this);
        otherButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.onEvent(this, "user_identity_resume");
    }

    @Override
    public void onClick(View v) {
        // Student is 1, parent 2, teacher 3 and other 0; a click on any other view keeps -1.
        int identity = -1;
        if (v.equals(studentButton)) {
            identity = 1;
            ErrorReporter.onEvent(this, "user_identity_student_click");
        } else if (v.equals(parentButton)) {
            identity = 2;
            ErrorReporter.onEvent(this, "user_identity_parent_click");
        } else if (v.equals(teacherButton)) { //老师角色
            identity = 3;
            ErrorReporter.onEvent(this, "user_identity_teacher_click");
        } else if (v.equals(otherButton)) { //无，即：其他
            identity = 0;
            ErrorReporter.onEvent(this, "user_identity_other_click");
        }
        IdentityPrefs.saveIdentity(MineInfoEditIdentityActivity.this, identity);//保存本地
        if (sourceFlag == 1 || sourceFlag == 2) {
            if (UserManager.isLogined()) { // 如果已经登录，则发接口更新角色
                UserManager.getInstance(this).getUserInfo().setIdentity(identity);
                UserManager.getInstance(this).getUserInfo().saveUserInfo();
                Intent intent = new Intent(MineInfoEditIdentityActivity.this, UserIdentityUpdater.class);
                intent.putExtra("param_user_identity", identity);
                startService(intent);
            }
            if (sourceFlag ==  1) {
                Intent intent = new Intent("com.kk.union.action.broadcast_update_user_info_identity");
                intent.putExtra("param_user_identity", identity);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                setResult(RESULT_OK, new Intent().putExtra("param_user_identity", identity));
            }
        } else if (sourceFlag == 3) {
            // This caller sends the value to the server itself, so nothing else is updated here.
            setResult(RESULT_OK, new Intent().putExtra("param_user_identity", identity));
        }

        finish();
    }

}
