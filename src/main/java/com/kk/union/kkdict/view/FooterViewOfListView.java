/*
 * List footer that inflates its layout, stays visible, and works out a footer state (STATE_NORMAL,
 * STATE_LOADING or STATE_ERROR) from character counts and the default mode in DictPrefs.
 * computeState takes the counts from a CharStats, while computeStateByName takes them from a
 * "#"-separated string through resolveState. Both store the outcome in the state field and return
 * it. setFooterHeight sizes the footer as a child of an AbsListView.
 */
package com.kk.union.kkdict.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.kk.union.R;
import com.kk.union.kkdict.charlookup.CharStats;
import com.kk.union.kkdict.data2.DictPrefs;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;

/**
 * 汉语字词典列表页面使用到的Footer控件
 */
public class FooterViewOfListView extends LinearLayout implements View.OnClickListener {
    private Context context;

    private static final double HEIGHT_RATIO = 0.25;

    //初始页面状态设为正在loading
    private static final int DEFAULT_STATE = 1;
    //界面状态有三种：隐藏，正在loading，固定文字
    final static public int STATE_NORMAL = 0;
    final static public int STATE_LOADING = 1;
    final static public int STATE_ERROR = 2;
    /**
     * Stays 0 (STATE_NORMAL) until computeState or computeStateByName runs; neither the
     * constructors nor show set it.
     */
    private int state;

    public FooterViewOfListView(Context context) {
        super(context);
        this.context = context;
        initView();
        setFooterVisible(DEFAULT_STATE);
    }

    public FooterViewOfListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
        setFooterVisible(DEFAULT_STATE);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // Inflating with this view as root adds the layout as children of this footer; no child
        // view is kept in a field.
        LinearLayout parent = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(
                R.layout.dict_view_footer_listview, this);
    }

    /**
     * 显示footer，传入的state值不影响显示
     */
    private void setFooterVisible(int state) {
        setVisibility(View.VISIBLE);
    }

    /*----------------------------------对外公开的方法--------------------------*/
    /**
     * 设置Footer控件的高度
     * 
     * @param footerHeight
     *            Footer高度，实际设置的高度会再加5
     */
    public void setFooterHeight(int footerHeight) {
        // A height of 0 or less leaves the layout params unchanged. Otherwise 120, for example,
        // becomes a full-width height of 125, set as AbsListView.LayoutParams for a view placed
        // inside a list.
        if (footerHeight > 0f) {
            int footHeight = footerHeight + 5;
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT, footHeight);
            setLayoutParams(params);
        }
    }

    public void show() {
        setFooterVisible(DEFAULT_STATE);
    }

    /**
     * 根据字词数量统计和当前模式计算footer的状态
     * 
     * @param stats
     *            查询的字词数量
     */
    public int computeState(CharStats stats) {
        // Mode 1 gives STATE_ERROR for a zero common count. A positive count gives STATE_LOADING
        // only when fcCount exceeds 10 and exceeds commonCount by at least 5: 3 and 12 give
        // LOADING (difference 9), while 8 and 12 give ERROR (difference 4). A negative count is
        // logged and gives LOADING. Mode 2 gives ERROR and any other mode NORMAL; only mode 1
        // reads stats.
        int state = STATE_ERROR;
        int modeId = DictPrefs.getDefaultMode(this.context);
        switch (modeId) {
            case 1:
                if (stats.commonCount == 0) {
                    state = STATE_ERROR;
                } else if(stats.commonCount > 0){
                    if (stats.fcCount > 10 && (stats.fcCount - stats.commonCount) >= 5 ) {
                        state = STATE_LOADING;
                    } else {
                        state = STATE_ERROR;
                    }
                } else {
                    Logger2.logWarning();
                    state = STATE_LOADING;
                }

                break;
            case 2:
                state = STATE_ERROR;
                break;
            default:
                state = STATE_NORMAL;
                break;
        }
        this.state = state;
        return state;
    }
    

    public int computeStateByName(String result) {
        // Unlike the static resolveState, this also stores the result in the state field.
        state = resolveState(result, this.context);
        return state;
    }
    
    /**
     * 解析以"#"分隔的字词数量字符串，并根据当前模式计算footer的状态
     */
    public static int resolveState(String result, Context context) {
        // result needs at least two "#" characters. With none, substring(0, -1) throws; with one,
        // the middle substring's start passes its end and throws. The middle and last fields are
        // joined as text with the fields before them, so "3#12#7" yields commSize "3", fcSize
        // "123" and otherFcSize "7123".
        int flag = result.indexOf("#");
        int flag2 = result.lastIndexOf("#");
        String commSize = result.substring(0, flag);
        String fcSize = result.substring(flag + 1, flag2) + commSize;
        String otherFcSize = result.substring(flag2 + 1) + fcSize;
        int commCount = DisplayUtils.parseNumber(commSize);
        int fcCount = DisplayUtils.parseNumber(fcSize);
        DisplayUtils.parseNumber(otherFcSize);
        // STATE_NORMAL is kept when the mode-1 common count or the mode-2 fc count is 300 or more,
        // and for any other mode. This differs from computeState, which starts from STATE_ERROR.
        int state = STATE_NORMAL;
        int modeId = DictPrefs.getDefaultMode(context);
        switch (modeId) {
            case 1:
                // Below 300 this applies the same rule as computeState mode 1, written in inverted
                // form: fcCount of 10 or less, or a gap under 5, gives STATE_ERROR.
                if(commCount < 300) {
                    if (commCount > 0) {
                        if (fcCount <= 10 || ((fcCount - commCount) < 5)) {
                            state = STATE_ERROR;
                        } else {
                            state = STATE_LOADING;
                        }
                    } else if (commCount == 0) {
                        state = STATE_ERROR;
                    } else {
                        Logger2.logWarning();
                        state = STATE_LOADING;
                    }
                }
                break;
            case 2:
                // Below 300 every branch gives STATE_ERROR, so in mode 2 only a count of 300 or
                // more yields STATE_NORMAL.
                if ((fcCount < 300)) {
                    if (fcCount > 0) {
                        state = STATE_ERROR;
                    } else if (fcCount == 0) {
                        state = STATE_ERROR;
                    } else {
                        Logger2.logWarning();
                        state = STATE_ERROR;
                    }
                }
                break;
        }
        return state;
    }

    /*----------------------------------事件处理--------------------------*/

    @Override
    public void onClick(View v) {
    }

    /*---------------------------------- 接口方法--------------------------*/
    public interface OnFooterEventListener {
        void onCode(int code);

        void onMessage(String msg);
    }

}
