/*
 * Shows a dialog pinned to the bottom of the screen that lists dictation results. Each Dictation's
 * own word becomes a header row, and each of its related words becomes an item row beneath it.
 * showResult flattens the input into items through buildItems, wires the dialog's list and three
 * buttons, sizes the window and shows it. ResultAdapter then renders rows from items: headers use
 * a layout with TianZiView cells, item rows use plain TextViews, and each has up to four
 * pinyin/character slots. Tapping a row opens a detail screen, and showResult must run first
 * because it fills items and the view fields that the adapter and onClick read.
 */
package com.kk.union.kkyuwen.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.kkdict.activity.DetailActivity;
import com.kk.union.kkdict.utils.CizuDetailLauncher;
import com.kk.union.kkyuwen.entity.Dictation;
import com.kk.union.kkyuwen.entity.Word;
import com.kk.union.util.Logger2;
import com.kk.union.util.TypefaceCache;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as both the dialog's cancel listener and the click listener for its three bottom buttons;
 * the list rows have their own listener in ResultAdapter.
 */
public class DictationResultDialog implements DialogInterface.OnCancelListener, OnClickListener {
    private Dialog dialog;
    private ListView listView;
    private TextView backButton;
    private TextView continueButton;
    private TextView finishButton;

    /**
     * Flattened rows in display order, rebuilt on every successful showResult; adapter positions
     * index straight into this list.
     */
    private List<ListItem> items;

    private Typeface hanziTypeface;
    private Typeface pinyinTypeface;

    private BackListener backListener;

    /**
     * Set by the row favorite listeners to the ListItem of the most recently tapped add or delete
     * button.
     */
    private ListItem addFavoriteItem = null;
    private ListItem deleteFavoriteItem = null;

    private BaseAdapter adapter;
    private OnCancelListener cancelListener;

    /**
     * Kept index-aligned with items: buildItems adds exactly one Dictation for each header row and
     * each item row, so entry i here belongs to row i.
     */
    private ArrayList<Dictation> dictations;

    private Context context;

    /**
     * Derived from this instance's hashCode at offsets 0, 1 and 2, so a hashCode of 1000 gives
     * 1000, 1001 and 1002, and two dialogs get different values.
     */
    private int typeHeader;
    private int typeZuci;
    private int typeShengzici;

    /**
     * Stored in ListItem.position on item rows to mark the first, last or only word of a group;
     * middle rows keep the default 0.
     */
    private static final int POSITION_FIRST = 1;
    private static final int POSITION_LAST = 2;
    private static final int POSITION_SINGLE = 3;

    private static final int VIEW_TYPE_NONE = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_ITEM = 2;

    /**
     * Inflates the title-less dialog content once and caches the two typefaces used for characters
     * and pinyin, so every row inflated later can reuse them.
     */
    public DictationResultDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.yuwen_dictation_resutl_dialog);

        hanziTypeface = TypefaceCache.getTypeface(context, 1);
        pinyinTypeface = TypefaceCache.getTypeface(context, 2);
        int hashCode = hashCode();
        typeHeader = hashCode + 0;
        typeZuci = hashCode + 1;
        typeShengzici = hashCode + 2;
    }

    /**
     * A null or empty list returns before anything is built or shown, leaving any earlier rows and
     * view fields untouched.
     */
    public void showResult(ArrayList<Dictation> dictations) {
        if (dictations == null || dictations.size() == 0) {
            return;
        }
        buildItems(dictations);

        // Views are looked up and listeners set on every call, so calling showResult again
        // rebuilds the adapter over the new items.
        listView = (ListView) dialog.findViewById(R.id.dictation_result_listview);
        backButton = (TextView) dialog.findViewById(R.id.dictation_result_back_button);
        continueButton = (TextView) dialog.findViewById(R.id.dictation_result_continue);
        finishButton = (TextView) dialog.findViewById(R.id.dictation_result_finish);
        adapter = new ResultAdapter();
        listView.setAdapter(adapter);

        backButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        dialog.setOnCancelListener(this);
        // The window is configured before show() so the first display already has bottom gravity
        // and full width.
        configureWindow();
        dialog.show();
    }

    /**
     * Pins the dialog to the bottom, clears the decor view's padding so the content can reach both
     * screen edges, and makes it full width with a height that wraps its content.
     */
    private void configureWindow() {
        Window win = dialog.getWindow();
        win.setGravity(Gravity.BOTTOM);
        win.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams lp;
        lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);
    }

    /**
     * Example: input [A with words {b, c, d}, E with words null] yields rows: header A, b (FIRST),
     * c (0), d (LAST), header E. A Dictation whose word is null is skipped along with its words.
     */
    private void buildItems(ArrayList<Dictation> dictations) {
        items = new LinkedList<ListItem>();
        this.dictations = new ArrayList<Dictation>();
        for (Dictation item : dictations) {
            if (item.word != null) {
                ListItem e = new ListItem(item.word, VIEW_TYPE_HEADER);
                items.add(e);
                this.dictations.add(item);

                if (item.words != null) {
                    int count = item.words.length;
                    for (int i = 0; i < count; i++) {
                        // Each related word is wrapped in its own Dictation so this.dictations
                        // stays aligned with items.
                        Dictation dic = new Dictation(item.words[i]);
                        ListItem listItem = new ListItem(item.words[i], VIEW_TYPE_ITEM);
                        if (i == 0) {
                            listItem.position = POSITION_FIRST;
                        }

                        if (i == count - 1) {
                            listItem.position = POSITION_LAST;
                        }

                        // This check runs last on purpose: for a one-word group i is both 0 and
                        // count-1, so FIRST and then LAST are assigned, and SINGLE must overwrite
                        // them.
                        if (count == 1) {
                            listItem.position = POSITION_SINGLE;
                        }

                        items.add(listItem);
                        this.dictations.add(dic);
                    }
                }
            }
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setCancelListener(OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setBackListener(BackListener listener) {
        this.backListener = listener;
    }

    /**
     * Forwards to the optional external listener. Android calls this only when the dialog is
     * cancelled, for example by the back key, not when dismiss() is called from the buttons below.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    public void checkState() {
        if (adapter != null && items != null) {
        }
    }

    /**
     * Compares against the button fields set in showResult. The continue branch calls onBack
     * without a null check, so setBackListener must be called before that button can be tapped.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            dismiss();
        } else if (v.equals(continueButton)) {
            backListener.onBack();
            dismiss();
        } else if (v.equals(finishButton)) {
            ((Activity) context).finish();
            dismiss();
        }
    }

    /**
     * Invoked by the continue button just before the dialog is dismissed.
     */
    public interface BackListener {
        void onBack();
    }

    /**
     * One list row; type is VIEW_TYPE_HEADER or VIEW_TYPE_ITEM as set in buildItems, and position
     * is only assigned on item rows.
     */
    public class ListItem {
        public int type;
        public Word word;
        public int position;
        public boolean marked;

        public ListItem(Word word, int type) {
            this.type = type;
            this.word = word;
        }
    }

    /**
     * Reads the outer items list directly, so it reflects whatever the last buildItems produced;
     * getView chooses the row builder from ListItem.type.
     */
    public class ResultAdapter extends BaseAdapter implements OnClickListener {
        private LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Row ids are simply positions, because rows are kept only in the items list.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            LinearLayout container;

            View line0;
            View line1;
            View line2;
            View line3;

            TextView pinyin0;
            TextView pinyin1;
            TextView pinyin2;
            TextView pinyin3;

            TextView hanzi0;
            TextView hanzi1;
            TextView hanzi2;
            TextView hanzi3;

            TianZiView hanziTianzi0;
            TianZiView hanziTianzi1;
            TianZiView hanziTianzi2;
            TianZiView hanziTianzi3;

            View addFavoriteButton;
            View deleteFavoriteButton;
        }

        /**
         * Each builder returns null when the word's pinyin count does not match its character
         * count; otherwise it returns a view whose tag is a ViewHolder.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = items.get(position);

            View view = convertView;
            if (item.type == VIEW_TYPE_HEADER) {
                view = buildShengziView(convertView, position);
            } else if (item.type == VIEW_TYPE_ITEM) {
                view = buildZuciView(convertView, item);
            }

            if (view == null) {
                view = new View(context);
                ((Activity) context).finish();
            } else {
                // Rows are recycled, so every bind hides both favorite buttons, installs new
                // listeners bound to this row's item, and retags the views instead of trusting
                // values left from an earlier position.
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.addFavoriteButton.setVisibility(View.GONE);
                holder.deleteFavoriteButton.setVisibility(View.GONE);

                holder.deleteFavoriteButton.setOnClickListener(new DeleteFavoriteListener(holder.addFavoriteButton, item));
                holder.addFavoriteButton.setOnClickListener(new AddFavoriteListener(holder.deleteFavoriteButton, item));

                holder.container.setOnClickListener(this);
                // The adapter's onClick reads this tag back as an Integer to find the tapped row.
                holder.container.setTag(position);
                // Both favorite buttons carry the row's Word as their tag, and their listeners
                // read it back from the clicked view.
                holder.deleteFavoriteButton.setTag(item.word);
                holder.addFavoriteButton.setTag(item.word);
            }

            return view;
        }

        /**
         * Builds an item row from Word.text and Word.spell. For a two-character text with spell
         * "p1%p2", count is 2 and each pinyin sits above its character. A count of 0 or a count
         * that differs from the text length is logged and yields null.
         */
        private View buildZuciView(View convertView, ListItem item) {
            // spell holds one pinyin per character, separated by '%'
            String[] pinyin = item.word.spell.split("%");

            View view = null;
            String txt = item.word.text;
            int count = pinyin.length;

            if (count == 0 || count != txt.length()) {
                Logger2.log(item.word.text);
            } else {
                // A recycled view is reused only if its root id is the item layout's root id; a
                // header row, whose root has a different id, is never reused here and a new view
                // is inflated instead.
                if (convertView != null && convertView.getId() == R.id.dictation_result_item_zuci_line) {
                    view = convertView;
                } else {
                    // Inflated without a parent, so ListView attaches it later.
                    view = inflater.inflate(R.layout.yuwen_dictation_result_listview_item_zuci, null);

                    // The holder is created once per inflated view and stored as its tag, so
                    // reused views skip every findViewById call.
                    ViewHolder holder = new ViewHolder();
                    holder.container = (LinearLayout) view.findViewById(R.id.dictation_result_item);
                    holder.line0 = view.findViewById(R.id.dictation_result_item_line0);
                    holder.line1 = view.findViewById(R.id.dictation_result_item_line1);
                    holder.line2 = view.findViewById(R.id.dictation_result_item_line2);
                    holder.line3 = view.findViewById(R.id.dictation_result_item_line3);

                    holder.pinyin0 = (TextView) view.findViewById(R.id.dictation_result_item_pinyin0);
                    holder.pinyin1 = (TextView) view.findViewById(R.id.dictation_result_item_pinyin1);
                    holder.pinyin2 = (TextView) view.findViewById(R.id.dictation_result_item_pinyin2);
                    holder.pinyin3 = (TextView) view.findViewById(R.id.dictation_result_item_pinyin3);

                    holder.hanzi0 = (TextView) view.findViewById(R.id.dictation_result_item_hanzi0);
                    holder.hanzi1 = (TextView) view.findViewById(R.id.dictation_result_item_hanzi1);
                    holder.hanzi2 = (TextView) view.findViewById(R.id.dictation_result_item_hanzi2);
                    holder.hanzi3 = (TextView) view.findViewById(R.id.dictation_result_item_hanzi3);

                    holder.addFavoriteButton = view.findViewById(R.id.dictation_result_add_favorite);
                    holder.deleteFavoriteButton = view.findViewById(R.id.dictation_result_delete_favorite);

                    // Typefaces are set only at inflation; they stay on the TextViews when the
                    // view is reused, so a rebind does not need to set them again.
                    holder.hanzi0.setTypeface(hanziTypeface);
                    holder.hanzi1.setTypeface(hanziTypeface);
                    holder.hanzi2.setTypeface(hanziTypeface);
                    holder.hanzi3.setTypeface(hanziTypeface);

                    holder.pinyin0.setTypeface(pinyinTypeface);
                    holder.pinyin1.setTypeface(pinyinTypeface);
                    holder.pinyin2.setTypeface(pinyinTypeface);
                    holder.pinyin3.setTypeface(pinyinTypeface);
                    view.setTag(holder);
                }

                ViewHolder holder = (ViewHolder) view.getTag();

                // The layout has four character slots, so a longer word shows only its first four
                // characters. Slots past the word's length are hidden explicitly, because a
                // recycled row may still show them from a longer word. Slot 0 is always visible.
                switch (count) {
                    case 1:
                        holder.pinyin0.setText(pinyin[0]);
                        holder.hanzi0.setText(txt.subSequence(0, 1));
                        holder.line1.setVisibility(View.GONE);
                        holder.line2.setVisibility(View.GONE);
                        holder.line3.setVisibility(View.GONE);
                        break;
                    case 2:
                        holder.pinyin0.setText(pinyin[0]);
                        holder.hanzi0.setText(txt.subSequence(0, 1));

                        holder.pinyin1.setText(pinyin[1]);
                        holder.hanzi1.setText(txt.subSequence(1, 2));
                        holder.line1.setVisibility(View.VISIBLE);
                        holder.line2.setVisibility(View.GONE);
                        holder.line3.setVisibility(View.GONE);
                        break;
                    case 3:
                        holder.pinyin0.setText(pinyin[0]);
                        holder.hanzi0.setText(txt.subSequence(0, 1));

                        holder.pinyin1.setText(pinyin[1]);
                        holder.hanzi1.setText(txt.subSequence(1, 2));

                        holder.pinyin2.setText(pinyin[2]);
                        holder.hanzi2.setText(txt.subSequence(2, 3));
                        holder.line1.setVisibility(View.VISIBLE);
                        holder.line2.setVisibility(View.VISIBLE);
                        holder.line3.setVisibility(View.GONE);
                        break;
                    case 4:
                    default:
                        holder.pinyin0.setText(pinyin[0]);
                        holder.hanzi0.setText(txt.subSequence(0, 1));

                        holder.pinyin1.setText(pinyin[1]);
                        holder.hanzi1.setText(txt.subSequence(1, 2));

                        holder.pinyin2.setText(pinyin[2]);
                        holder.hanzi2.setText(txt.subSequence(2, 3));

                        holder.pinyin3.setText(pinyin[3]);
                        holder.hanzi3.setText(txt.subSequence(3, 4));
                        holder.line1.setVisibility(View.VISIBLE);
                        holder.line2.setVisibility(View.VISIBLE);
                        holder.line3.setVisibility(View.VISIBLE);
                        break;
                }
            }

            return view;
        }

        /**
         * Records the tapped row's ListItem in the outer deleteFavoriteItem field; the constructor
         * receives that row's add-favorite button and item.
         */
        private class DeleteFavoriteListener implements OnClickListener {
            private View target;
            private ListItem item;

            public DeleteFavoriteListener(View target, ListItem item) {
                this.target = target;
                this.item = item;
            }

            @Override
            public void onClick(View v) {
                Word word = (Word) v.getTag();

                deleteFavoriteItem = item;
            }
        }

        /**
         * Records the tapped row's ListItem in the outer addFavoriteItem field; the constructor
         * receives that row's delete-favorite button and item.
         */
        private class AddFavoriteListener implements OnClickListener {
            private View target;
            private ListItem item;

            public AddFavoriteListener(View target, ListItem item) {
                this.target = target;
                this.item = item;
            }

            @Override
            public void onClick(View v) {
                Word word = (Word) v.getTag();
                addFavoriteItem = item;
            }
        }

        /**
         * Builds a header row in the same way as buildZuciView, but takes the item by position and
         * writes characters into TianZiView cells through setHanziText. The same rule applies: the
         * pinyin count must equal the text length or the result is null.
         */
        private View buildShengziView(View convertView, int position) {
            View view = null;
            ListItem item = items.get(position);
            String txt = item.word.text;
            String[] pinyin = item.word.spell.split("%");
            int count = pinyin.length;
            if (count == 0 || count != txt.length()) {
                Logger2.log(item.word.text);
            } else {
                // Matches the header layout's root id, which differs from the item layout's, so
                // the two row kinds never swap views on reuse.
                if (convertView != null && convertView.getId() == R.id.dictation_result_item_sehengzici_line) {
                    view = convertView;
                } else {
                    view = inflater.inflate(R.layout.yuwen_dictation_result_listview_item_shengzici, null);

                    ViewHolder holder = new ViewHolder();
                    holder.container = (LinearLayout) view.findViewById(R.id.dictation_result_item);
                    holder.line0 = view.findViewById(R.id.dictation_result_item_line0);
                    holder.line1 = view.findViewById(R.id.dictation_result_item_line1);
                    holder.line2 = view.findViewById(R.id.dictation_result_item_line2);
                    holder.line3 = view.findViewById(R.id.dictation_result_item_line3);

                    holder.pinyin0 = (TextView) view.findViewById(R.id.dictation_result_item_pinyin0);
                    holder.pinyin1 = (TextView) view.findViewById(R.id.dictation_result_item_pinyin1);
                    holder.pinyin2 = (TextView) view.findViewById(R.id.dictation_result_item_pinyin2);
                    holder.pinyin3 = (TextView) view.findViewById(R.id.dictation_result_item_pinyin3);

                    holder.hanziTianzi0 = (TianZiView) view.findViewById(R.id.dictation_result_item_hanzi0);
                    holder.hanziTianzi1 = (TianZiView) view.findViewById(R.id.dictation_result_item_hanzi1);
                    holder.hanziTianzi2 = (TianZiView) view.findViewById(R.id.dictation_result_item_hanzi2);
                    holder.hanziTianzi3 = (TianZiView) view.findViewById(R.id.dictation_result_item_hanzi3);

                    holder.addFavoriteButton = view.findViewById(R.id.dictation_result_add_favorite);
                    holder.deleteFavoriteButton = view.findViewById(R.id.dictation_result_delete_favorite);

                    // Only the pinyin TextViews get a typeface here; the character cells are
                    // TianZiView and are filled with setHanziText instead.
                    holder.pinyin0.setTypeface(pinyinTypeface);
                    holder.pinyin1.setTypeface(pinyinTypeface);
                    holder.pinyin2.setTypeface(pinyinTypeface);
                    holder.pinyin3.setTypeface(pinyinTypeface);
                    view.setTag(holder);
                }

                ViewHolder holder = (ViewHolder) view.getTag();

                // Counts 1 to 4 each set their own slots and hide the unused higher lines, so a
                // recycled header that held a longer word does not keep showing stale cells.
                switch (count) {
                    case 1:
                        holder.pinyin0.setText(pinyin[0]);
                        holder.hanziTianzi0.setHanziText(txt.subSequence(0, 1));
                        holder.line1.setVisibility(View.GONE);
                        holder.line2.setVisibility(View.GONE);
                        holder.line3.setVisibility(View.GONE);
                        break;
                    case 2:
                        holder.pinyin0.setText(pinyin[0]);
                        holder.hanziTianzi0.setHanziText(txt.subSequence(0, 1));

                        holder.pinyin1.setText(pinyin[1]);
                        holder.hanziTianzi1.setHanziText(txt.subSequence(1, 2));
                        holder.line1.setVisibility(View.VISIBLE);
                        holder.line2.setVisibility(View.GONE);
                        holder.line3.setVisibility(View.GONE);
                        break;
                    case 3:
                        holder.pinyin0.setText(pinyin[0]);
                        holder.hanziTianzi0.setHanziText(txt.subSequence(0, 1));

                        holder.pinyin1.setText(pinyin[1]);
                        holder.hanziTianzi1.setHanziText(txt.subSequence(1, 2));

                        holder.pinyin2.setText(pinyin[2]);
                        holder.hanziTianzi2.setHanziText(txt.subSequence(2, 3));
                        holder.line1.setVisibility(View.VISIBLE);
                        holder.line2.setVisibility(View.VISIBLE);
                        holder.line3.setVisibility(View.GONE);
                        break;
                    case 4:
                        holder.pinyin0.setText(pinyin[0]);
                        holder.hanziTianzi0.setHanziText(txt.subSequence(0, 1));

                        holder.pinyin1.setText(pinyin[1]);
                        holder.hanziTianzi1.setHanziText(txt.subSequence(1, 2));

                        holder.pinyin2.setText(pinyin[2]);
                        holder.hanziTianzi2.setHanziText(txt.subSequence(2, 3));

                        holder.pinyin3.setText(pinyin[3]);
                        holder.hanziTianzi3.setHanziText(txt.subSequence(3, 4));
                        holder.line1.setVisibility(View.VISIBLE);
                        holder.line2.setVisibility(View.VISIBLE);
                        holder.line3.setVisibility(View.VISIBLE);
                        break;
                }
            }

            return view;
        }

        /**
         * Handles taps on a row container, whose tag is the row position set in getView. Text
         * longer than one char goes to CizuDetailLauncher; a one-char text opens DetailActivity
         * directly.
         */
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            ListItem item = items.get(position);
            Intent intent = new Intent(context, DetailActivity.class);
            if (item.word.text.length() > 1) {
                CizuDetailLauncher launcher = new CizuDetailLauncher(context, new CizuDetailLauncher.OnLaunchListener() {
                    @Override
                    public void onLaunched() {
                    }
                });
                launcher.openDetail(item.word.text, 1, false);
            } else {
                // The extra "id" is the Unicode code point of the first character, as an int,
                // rather than the character itself.
                intent.putExtra("id", item.word.text.codePointAt(0));
                context.startActivity(intent);
            }
        }
    }
}
