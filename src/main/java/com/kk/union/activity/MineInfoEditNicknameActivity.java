/*
 * Edits the nickname in a text field prefilled from the caller's extra and returns it as an
 * activity result. The done button refuses an empty field with a toast. Back closes the screen
 * without setting a result, so the caller receives no new nickname.
 */
package com.kk.union.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.kk.union.R;

public class MineInfoEditNicknameActivity extends BaseActivity implements View.OnClickListener {

    private EditText nicknameEdit;

    private ImageButton clearButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_info_edit_nickname);
        findViewById(R.id.image_back).setOnClickListener(this);
        TextView titleView = (TextView) findViewById(R.id.title_text);
        titleView.setText(R.string.edit_mine_nickname);
        View actionLayout = findViewById(R.id.action_layout);
        actionLayout.setVisibility(View.VISIBLE);
        TextView finishText = (TextView) findViewById(R.id.finish_text);
        finishText.setText(R.string.done);
        finishText.setVisibility(View.VISIBLE);
        finishText.setOnClickListener(this);
        nicknameEdit = (EditText) findViewById(R.id.nickname_edit);
        clearButton = (ImageButton) findViewById(R.id.button_clear_input);
        clearButton.setOnClickListener(this);
        String nickname = getIntent().getStringExtra("param_user_nickname");
        if (!TextUtils.isEmpty(nickname)) {
            nicknameEdit.setText(nickname);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.image_back:
                finish();
                break;
            case R.id.finish_text:
                // Empty text keeps the screen open, so an empty nickname is never returned.
                if (TextUtils.isEmpty(nicknameEdit.getText())) {
                    showToastRes(R.string.edit_nickname_empty);
                } else {
                    saveNickname(nicknameEdit.getText().toString());
                }
                break;
            case R.id.button_clear_input:
                nicknameEdit.setText("");
                break;
        }
    }
    
    /**
     * The extra key matches the one MineInfoEditActivity reads for REQUEST_NICKNAME.
     */
    private void saveNickname(String nickname){
        Intent intent=new Intent();
        intent.putExtra("param_user_nickname", nickname);
        setResult(RESULT_OK, intent);
        finish();
    }
}
