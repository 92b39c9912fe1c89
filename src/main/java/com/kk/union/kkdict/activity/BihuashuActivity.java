/*
 * Shows a grid of stroke-count keys taken from KeyLayout.KEYS and, when a cell is tapped, opens
 * BihuashuResultActivity with that key's code and label as extras. The grid adapter reads the key
 * list by position and widens the 32nd cell into a separately styled button. It tags each cell's
 * button and line with its KeyItem, so one stateless click listener class can recover which key
 * was chosen. The title button closes the screen.
 */
package com.kk.union.kkdict.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.kkdict.utils.KeyLayout;
import com.kk.union.log.ErrorReporter;

public class BihuashuActivity extends BaseActivity implements View.OnClickListener {
	public static final String EXTRA_NUMBER = "number";
	public static final String EXTRA_TEXT = "text";
	private ImageView backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dict_ac_bihuashu);
		backButton = (ImageView) findViewById(R.id.dict_bihuashu_button_title);
		GridView gridView = (GridView) findViewById(R.id.dict_bihuashu_gridview_id);
		gridView.setAdapter(new NumberGridAdapter());
		backButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ErrorReporter.report(this, "dict_bihuashu_resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(backButton)) {
			finish();
		}
	}

	/**
	 * Reads the KeyItem that getView stored as the view's tag, so it works for both the button and
	 * the line of a cell.
	 */
	private class ResultClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			KeyLayout.KeyItem key = (KeyLayout.KeyItem) v.getTag();
			Intent intent = new Intent(BihuashuActivity.this, BihuashuResultActivity.class);
			intent.putExtra(BihuashuResultActivity.EXTRA_NUMBER, key.code);
			intent.putExtra(BihuashuResultActivity.EXTRA_NUMBER_WORD, key.label);
			startActivity(intent);
		}
	}

	private class NumberGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return KeyLayout.KEYS.size();
		}

		@Override
		public Object getItem(int position) {
			return KeyLayout.KEYS.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused when available, except a cell that was shaped as the wider
			// "more" button. Text, tag and listeners are reset for every position.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Only the widened cell ever gets a tag on its root view, so a non-null tag means the
			// button's layout params were changed and a fresh view must be inflated.
			if (convertView == null || convertView.getTag() != null) {
				convertView = (LinearLayout) inflater.inflate(R.layout.
						dict_view_item_bihuashu_number_gridview, null);
			}
			View line = convertView.findViewById(R.id.dict_bihuashu_gridview_item_line_id);
			Button button = (Button) convertView.findViewById(R.id.dict_bihuashu_gridview_item_button_id);
			button.setText(KeyLayout.KEYS.get(position).label);
			// the 32nd cell is the wider "more" button
			if (position == 31) {
				int width = getResources().getDimensionPixelSize(R.dimen.dimens_bihuashu_more_button_width);
				int margin = getResources().getDimensionPixelSize(R.dimen.margin);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						width,
						LinearLayout.LayoutParams.MATCH_PARENT);
				layoutParams.setMargins(margin, margin, margin, margin);
				button.setLayoutParams(layoutParams);
				button.setBackgroundResource(R.drawable.dict_bihaushu_more_button_selector);
				convertView.setTag(Boolean.TRUE);
			}
			// Both the button and the surrounding line carry the key, so a tap on either opens the
			// same result.
			button.setTag(KeyLayout.KEYS.get(position));
			line.setTag(KeyLayout.KEYS.get(position));
			// A new listener is attached on each bind; it holds no state because the key comes
			// from the tag.
			button.setOnClickListener(new ResultClickListener());
			line.setOnClickListener(new ResultClickListener());
			return convertView;
		}
	}
}
