/*
 * Inflates a title bar with a back button and a title text into this LinearLayout and passes
 * back-button clicks on to an optional OnBackClickListener.
 */
package com.kk.union.kkdict.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.union.R;

public class HeaderView extends LinearLayout implements View.OnClickListener {
    private ImageView backButton;
    private TextView titleView;

    private OnBackClickListener backListener;

    private Context context;

    private int baseId;
    private int nextId;

    public interface OnBackClickListener {
        void onBackClick();
    }

    public HeaderView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public HeaderView(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        initView();
    }

    /**
     * Passing null turns back clicks into no-ops.
     */
    public void setOnBackClickListener(OnBackClickListener backListener) {
        this.backListener = backListener;
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dict_view_header, this);

        backButton = (ImageView) findViewById(R.id.dict_header_back_button_id);
        titleView = (TextView) findViewById(R.id.dict_header_title_textview_id);
        
        // This view handles the click itself, and onClick checks the source view so that only the
        // back button acts.
        backButton.setOnClickListener(this);
        baseId = hashCode();
        nextId = baseId + 1;
        initExtras();

    }

    private void initExtras() {
    }

    public void reset() {
        
    }

    @Override
    public void onClick(View view) {
        if (view.equals(backButton)) {
            // Without a listener the click is ignored.
            if (backListener != null) {
                backListener.onBackClick();
            }
        }
    }

    /**
     * Takes a string resource id, not a literal string.
     */
    public void setTitleText(int resId) {
        titleView.setText(resId);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }
}
