/*
 * Shows a static page titled choose_book whose only control is a back button that closes it.
 */
package com.kk.union.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.kk.union.R;

public class NoPressActivity extends BaseActivity implements View.OnClickListener {

    private View backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_press);
        initViews();
        bindListeners();
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
    }

    /**
     * initViews must run before bindListeners, which uses the backButton set here.
     */
    private void initViews() {
        TextView titleView = (TextView) findViewById(R.id.title_text);
        titleView.setText(R.string.choose_book);
        backButton = findViewById(R.id.image_back);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        }

    }


}
