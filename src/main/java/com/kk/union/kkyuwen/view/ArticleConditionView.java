/*
 * Shows four article-filter conditions (grade, content type, category and word count) as tappable
 * rows and keeps their labels in step with the search settings. On construction it inflates its
 * layout into itself, tags each row with a number from 1 to 4, and fills the labels from the
 * condition stored by ArticleSearchPref. A tap on any row forwards that number to the registered
 * ConditionClickListener. Callers push new selections back in through bindSearchParam. Small
 * lookup helpers turn integer codes into string resources and return an empty string for codes
 * they do not know.
 */
package com.kk.union.kkyuwen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.kkyuwen.support.ArticleSearchPref;
import com.kk.union.util.Logger2;

/**
 * 荐文过滤选择条件
 * 1.年级
 * 2.内容性质
 * 3.文体
 * 4.字数
 */
public class ArticleConditionView extends LinearLayout implements View.OnClickListener {

    private Context context;
    private RelativeLayout gradeContainer;
    private RelativeLayout typeContainer;
    private RelativeLayout categoryContainer;
    private RelativeLayout wordCountContainer;

    private TextView gradeText;
    private TextView typeText;
    private TextView catalogText;
    private TextView wordCountText;

    /**
     * Optional; when it is null, row taps are ignored.
     */
    private ConditionClickListener clickListener;

    /**
     * Set by getSearchParam from ArticleSearchPref.getInstance. It is package-private, so code in
     * the same package can reach it.
     */
    ArticleSearchPref paramManager;

    /**
     * Receives the tag of the tapped row as set in initViews: 1 grade, 2 type, 3 category, 4 word
     * count.
     */
    public interface ConditionClickListener {
        void onConditionClick(int type);
    }

    public ArticleConditionView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ArticleConditionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public void setClickListener(ConditionClickListener listener) {
        clickListener = listener;
    }

    private void initViews() {
        // attachToRoot is true, so the inflated layout becomes this view's children and the
        // returned rootView is this view itself.
        View rootView = LayoutInflater.from(context).inflate(R.layout.yuwen_article_condition_view, this, true);
        gradeContainer = (RelativeLayout) rootView.findViewById(R.id.grade_container);
        typeContainer = (RelativeLayout) rootView.findViewById(R.id.type_container);
        categoryContainer = (RelativeLayout) rootView.findViewById(R.id.category_container);
        wordCountContainer = (RelativeLayout) rootView.findViewById(R.id.word_count_container);

        gradeText = (TextView) rootView.findViewById(R.id.tv_grade);
        typeText = (TextView) rootView.findViewById(R.id.tv_type);
        catalogText = (TextView) rootView.findViewById(R.id.tv_catalog);
        wordCountText = (TextView) rootView.findViewById(R.id.tv_word_count);

        gradeContainer.setOnClickListener(this);
        typeContainer.setOnClickListener(this);
        categoryContainer.setOnClickListener(this);
        wordCountContainer.setOnClickListener(this);

        // These tags are the only link between a row and the code passed to onConditionClick.
        // onClick unboxes them as Integer, so every view using this listener must carry one.
        gradeContainer.setTag(1);
        typeContainer.setTag(2);
        categoryContainer.setTag(3);
        wordCountContainer.setTag(4);

        // Runs last because it writes into the text views looked up above.
        getSearchParam();
    }

    private void getSearchParam() {
        if (paramManager == null) {
            paramManager = ArticleSearchPref.getInstance(context);
        }

        ArticleSearchPref.SearchCondition condition = paramManager.getSearchCondition();
        gradeText.setText(getGradeName(condition.getGrade()));
        typeText.setText(getTypeName(condition.getType()));
        catalogText.setText(condition.getCategory());
        // The stored condition holds the word-count bounds themselves, so they are matched by
        // min/max pair here, not by index as in bindSearchParam.
        wordCountText.setText(getWordCountRange(condition.getMin(), condition.getMax()));
    }

    @Override
    public void onClick(View v) {
        // Only the four containers register this listener, so the tag is always one of the
        // Integers set in initViews.
        int id= (Integer)v.getTag();
        if (clickListener != null) {
            clickListener.onConditionClick(id);
        }
    }

    /**
     * Refreshes all four labels from param, taking word count from its index (getArrange) rather
     * than from min/max. A null param only logs a trace and leaves the current labels in place.
     */
    public void bindSearchParam(int type, ArticleSearchPref.SearchCondition param) {
        if (param == null) {
            Logger2.trace();
        } else {
            gradeText.setText(getGradeName(param.getGrade()));
            typeText.setText(getTypeName(param.getType()));
            String catalog = param.getCategory();
            // Double quotes are removed before display, so "essay" with quotes is shown as essay.
            catalog = catalog.replace("\"","");
            catalogText.setText(catalog);
            wordCountText.setText(getWordCountRangeByIndex(param.getArrange()));
        }
    }

    /**
     * Grade codes 1, 2 and 3 each map to a string resource; any other code gives an empty label.
     */
    private String getGradeName(int id) {
        String name = "";
        switch (id) {
            case 1:
                name = context.getResources().getString(R.string.yuwen_article_grade_junior);
                break;
            case 2:
                name = context.getResources().getString(R.string.yuwen_article_grade_senior);
                break;
            case 3:
                name = context.getResources().getString(R.string.yuwen_article_grade_senior_high);
                break;
        }
        return name;
    }

    /**
     * Code 1 or 2 selects a type label; any other value leaves the label blank.
     */
    private String getTypeName(int id) {
        String name = "";
        switch (id) {
            case 1:
                name = context.getResources().getString(R.string.yuwen_article_type_demo);
                break;
            case 2:
                name = context.getResources().getString(R.string.yuwen_article_type_res);
                break;
        }
        return name;
    }

    /**
     * Only six exact bound pairs are recognised. For example, min 200 with max 400 gives the
     * 200~400 label and -1/-1 gives unlimited, while a pair such as 200/500 falls through to an
     * empty string.
     */
    private String getWordCountRange(int min, int max) {
        String range = "";
        if (min == -1 && max == 200) {
            // <200
            range = context.getResources().getString(R.string.yuwen_article_word_count_200);
        } else if (min == 200 && max == 400) {
            // 200~400
            range = context.getResources().getString(R.string.yuwen_article_word_count_400);
        } else if (min == 400 && max == 800) {
            // 400~800
            range = context.getResources().getString(R.string.yuwen_article_word_count_800);
        } else if (min == 800 && max == 1000) {
            // 800~1000
            range = context.getResources().getString(R.string.yuwen_article_word_count_1000);
        } else if (min == 1000 && max == 9999) {
            // >1000
            range = context.getResources().getString(R.string.yuwen_article_word_count_other);
        } else if (min == -1 && max == -1) {
            //unlimited
            range = context.getResources().getString(R.string.yuwen_article_word_count_unlimited);
        }
        return range;
    }

    /**
     * Index 0 means unlimited, and 1 to 5 follow the same ranges in ascending order as
     * getWordCountRange. Any other index gives an empty string.
     */
    private String getWordCountRangeByIndex(int index) {
        String range = "";
        if (index == 0) {
            range = context.getResources().getString(R.string.yuwen_article_word_count_unlimited);
        } else if (index == 1) {
            range = context.getResources().getString(R.string.yuwen_article_word_count_200);
        } else if (index == 2) {
            range = context.getResources().getString(R.string.yuwen_article_word_count_400);
        } else if (index == 3) {
            range = context.getResources().getString(R.string.yuwen_article_word_count_800);
        } else if (index == 4) {
            range = context.getResources().getString(R.string.yuwen_article_word_count_1000);
        } else if (index == 5) {
            range = context.getResources().getString(R.string.yuwen_article_word_count_other);
        }
        return range;
    }
}
