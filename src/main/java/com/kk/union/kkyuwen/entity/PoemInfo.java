/*
 * Groups a poem's name and text, int start and end values, WordRule spans keyed by integer, and
 * the view that shows it.
 */
package com.kk.union.kkyuwen.entity;

import android.util.SparseArray;

import com.kk.union.kkyuwen.view.ClickerPoemTextView;

public class PoemInfo {
	public String name;
	public String text;
	public int start;
	public int end;
	public SparseArray<WordRule> spans = new SparseArray<WordRule>();

	public ClickerPoemTextView textView;
}
