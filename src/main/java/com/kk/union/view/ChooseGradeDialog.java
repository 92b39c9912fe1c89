/*
 * Overlay panel for picking a school grade from 1 to 12. toggle shows it by re-inflating the
 * layout, restoring the last choice, and running a slide on the panel together with a fade on the
 * whole content. A second toggle, or a tap on the backdrop layer, slides it out.
 * AnimationStateListener watches only the slide animations: it blocks toggles while one runs,
 * flips the shown flag when it ends, and removes all child views after hiding. A tap on a grade
 * button reports the grade to GradeSelectionListener and re-highlights the buttons.
 */
package com.kk.union.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.util.GradeUtils;
import com.kk.union.util.UiUtil;

/**
 * 选择年级的悬浮对话框
 */
public class ChooseGradeDialog extends FrameLayout implements View.OnClickListener {

    /**
     * 动画持续时间
     */
    private static final int ANIMATION_DURATION = 500;

    /**
     * Inflating with attachToRoot true returns the root, which is this view itself, so animations
     * started on it cover the whole dialog.
     */
    private View contentView;
    private View layer;// 底部阴影部分
    private View panelView;// 弹出面板
    // 各个对应年级的按钮，分属不同布局，在初始化方法中添加
    private TextView gradeButton1, gradeButton2, gradeButton3, gradeButton4, gradeButton5,
            gradeButton6, gradeButton7, gradeButton8, gradeButton9, gradeButton10, gradeButton11,
            gradeButton12;
    /**
     * Rows that hold the grade buttons; highlightGroup casts every child of these rows to
     * TextView.
     */
    private ViewGroup primaryContainer1, primaryContainer2, juniorContainer, highContainer;

    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    // 动画是否正在进行
    private boolean animating;
    // 是否显示完毕
    private boolean showAfterAnimation;

    // 选择年级的回调接口
    private GradeSelectionListener gradeListener;
    /**
     * Recreated by bindListeners on every initViews and set on both slide animations, replacing
     * the earlier instance.
     */
    private AnimationStateListener animationListener;

    /**
     * 当前选择的年级，1-12
     */
    private int selectedGrade = -1;
    // 当前选中年级Button的样式
    private int selectedBackground;
    // 正常年级Button的样式
    private int normalBackground;
    // 选中年级的文字颜色
    private int selectedTextColor;
    // 正常年级的文字颜色
    private int normalTextColor;

    public ChooseGradeDialog(Context context) {
        this(context, null);
    }

    public ChooseGradeDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChooseGradeDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Animations and colors must exist before initViews runs, because bindListeners attaches
        // the listener to the slide animations and a restored selection uses the colors.
        initAnimations(context);
        initViews(context);
    }

    private void initAnimations(Context context) {
        slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.trans_choose_book_dialog_down);
        // Fill-after keeps each animation's end state, so the panel stays where it slid to and the
        // content stays at its final alpha.
        slideInAnimation.setFillAfter(true);
        slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.trans_choose_book_dialog_up);
        slideOutAnimation.setFillAfter(true);
        fadeInAnimation = new AlphaAnimation(0f, 1f);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setDuration(ANIMATION_DURATION);
        fadeOutAnimation = new AlphaAnimation(1f, 0f);
        fadeOutAnimation.setFillAfter(true);
        fadeOutAnimation.setDuration(ANIMATION_DURATION);

        selectedBackground = R.drawable.shape_choose_grade_button;
        normalBackground = R.drawable.shape_choose_grade_button_bg;
        selectedTextColor = UiUtil.getColor(context, R.color.union_main_green);
        normalTextColor = UiUtil.getColor(context, R.color.text_gray_333333);
    }

    /**
     * True only from the end of a slide-in until the end of the following slide-out.
     */
    public boolean isDialogShown() {
        return showAfterAnimation;
    }

    private void initViews(Context context) {
        // 每次都重新初始化
        removeAllViews();
        // Stays GONE until toggle makes it visible after the fresh inflate.
        setVisibility(View.GONE);

        contentView = LayoutInflater.from(context).inflate(R.layout.view_dialog_choose_grade, this, true);
        layer = contentView.findViewById(R.id.layer);
        panelView = contentView.findViewById(R.id.ll_panel);
        // 年级Button
        gradeButton1 = (TextView) contentView.findViewById(R.id.btn_grade1);
        // Each tag carries the grade number that onClick reads back; highlighting matches by text
        // and does not use these tags.
        gradeButton1.setTag(1);
        gradeButton2 = (TextView) contentView.findViewById(R.id.btn_grade2);
        gradeButton2.setTag(2);
        gradeButton3 = (TextView) contentView.findViewById(R.id.btn_grade3);
        gradeButton3.setTag(3);
        gradeButton4 = (TextView) contentView.findViewById(R.id.btn_grade4);
        gradeButton4.setTag(4);
        gradeButton5 = (TextView) contentView.findViewById(R.id.btn_grade5);
        gradeButton5.setTag(5);
        gradeButton6 = (TextView) contentView.findViewById(R.id.btn_grade6);
        gradeButton6.setTag(6);
        gradeButton7 = (TextView) contentView.findViewById(R.id.btn_grade7);
        gradeButton7.setTag(7);
        gradeButton8 = (TextView) contentView.findViewById(R.id.btn_grade8);
        gradeButton8.setTag(8);
        gradeButton9 = (TextView) contentView.findViewById(R.id.btn_grade9);
        gradeButton9.setTag(9);
        gradeButton10 = (TextView) contentView.findViewById(R.id.btn_grade10);
        gradeButton10.setTag(10);
        gradeButton11 = (TextView) contentView.findViewById(R.id.btn_grade11);
        gradeButton11.setTag(11);
        gradeButton12 = (TextView) contentView.findViewById(R.id.btn_grade12);
        gradeButton12.setTag(12);
        primaryContainer1 = (ViewGroup) contentView.findViewById(R.id.ll_primary_container1);
        primaryContainer2 = (ViewGroup) contentView.findViewById(R.id.ll_primary_container2);
        juniorContainer = (ViewGroup) contentView.findViewById(R.id.ll_junior_container);
        highContainer = (ViewGroup) contentView.findViewById(R.id.ll_high_container);
        // 进行属性的配置
        bindListeners();
        // 恢复之前选中的年级
        if (selectedGrade != -1) {
            // selectedGrade survives re-inflation, so the new buttons show the last choice
            // highlighted.
            setSelectedView(selectedGrade);
        }
    }

    /**
     * 进行属性的配置
     */
    private void bindListeners() {
        animationListener = new AnimationStateListener();
        slideInAnimation.setAnimationListener(animationListener);
        slideOutAnimation.setAnimationListener(animationListener);
        gradeButton1.setOnClickListener(this);
        gradeButton2.setOnClickListener(this);
        gradeButton3.setOnClickListener(this);
        gradeButton4.setOnClickListener(this);
        gradeButton5.setOnClickListener(this);
        gradeButton6.setOnClickListener(this);
        gradeButton7.setOnClickListener(this);
        gradeButton8.setOnClickListener(this);
        gradeButton9.setOnClickListener(this);
        gradeButton10.setOnClickListener(this);
        gradeButton11.setOnClickListener(this);
        gradeButton12.setOnClickListener(this);
        layer.setOnClickListener(this);
    }

    /**
     * 设置选中哪个年级
     *
     * @param grade 年级，1-12
     */
    public void setSelectedView(int grade) {
        // The grade is stored first so a later re-inflation can restore it. All four groups are
        // scanned because only one holds the matching button, and the buttons in the others are
        // reset to normal.
        selectedGrade = grade;
        highlightGroup(primaryContainer1, grade);
        highlightGroup(primaryContainer2, grade);
        highlightGroup(juniorContainer, grade);
        highlightGroup(highContainer, grade);
    }

    /**
     * 设置不同分组布局里面哪个是高亮的
     *
     * @param container 分组，例如初中布局，小学布局
     * @param grade     选中的哪个是高亮的
     */
    private void highlightGroup(ViewGroup container, int grade) {
        int count = container.getChildCount();
        // 选中的文字
        String selectedText = GradeUtils.getGradeName(getContext(), grade);
        for (int i = 0; i < count; i++) {
            TextView childText = (TextView) container.getChildAt(i);
            if (childText == null) {
                continue;
            }

            if (selectedText.equals(childText.getText().toString())) {
                // 设置选中年级高亮
                childText.setTextColor(selectedTextColor);
                childText.setBackgroundResource(selectedBackground);
            } else {
                // 非选中部分复原成默认色彩
                childText.setTextColor(normalTextColor);
                childText.setBackgroundResource(normalBackground);
            }
        }
    }

    /**
     * 切换年级对话框状态，显示或者隐藏<br/>
     * 动画进行中时不响应
     */
    public void toggle() {
        // Ignored while a slide is running, so a quick second tap cannot start the opposite
        // animation halfway through.
        if (animating) {
            return;
        }

        if (!showAfterAnimation) {
            // 隐藏的前提下
            initViews(getContext());
            setVisibility(View.VISIBLE);
            panelView.startAnimation(slideInAnimation);
            contentView.startAnimation(fadeInAnimation);
        } else {
            // The views are removed only when this slide-out ends, in AnimationStateListener.
            panelView.startAnimation(slideOutAnimation);
            contentView.startAnimation(fadeOutAnimation);
        }
    }

    public void setOnGradeSelectedListener(GradeSelectionListener listener) {
        this.gradeListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(layer)) {
            // 在透明层中点击，等同于切换按钮
            toggle();
        } else {
            // 点击了某个年级
            int grade = ((Integer) v.getTag()).intValue();
            if (gradeListener != null) {
                gradeListener.onGradeSelected(grade);
            }
            // Picking a grade keeps the dialog open; only the layer or toggle closes it.
            setSelectedView(grade);
        }
    }

    /**
     * 动画状态监听器
     *
     */
    private class AnimationStateListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            // Fires only for the slide animations, because the fade animations have no listener.
            animating = true;

            // onShowing is called when the slide-in starts, before the panel is fully in view.
            if (animation == slideInAnimation && gradeListener != null) {
                gradeListener.onShowing();
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animating = false;
            if (animation == slideInAnimation) {
                // 显示出来了
                showAfterAnimation = true;
            } else {
                // 隐藏了
                showAfterAnimation = false;
                if (gradeListener != null) {
                    gradeListener.onHidden();
                }
                // Clears the inflated views once hidden; the next toggle inflates them again.
                removeAllViews();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * 选择年级以及对话框显示、隐藏的回调接口
     */
    public static interface GradeSelectionListener {

        public void onGradeSelected(int grade);

        public void onShowing();

        public void onHidden();
    }
}
