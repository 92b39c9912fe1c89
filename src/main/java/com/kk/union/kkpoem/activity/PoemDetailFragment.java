/*
 * Shows one aspect of a poem: the original text, annotation, translation, appreciation or author
 * introduction, chosen by a type string from the fragment arguments. onCreateView picks the
 * source. When the matching local database is present, it starts an asynchronous loader whose
 * result comes back through onResult, keyed by an integer cookie. Otherwise it requests the detail
 * over the network, and it also does so when the local original-text row has no positive id. Both
 * paths end in one of the show*Data methods, which fill the shared content view; the original-text
 * path also notifies the host activity. A ViewFlipper switches between content, loading and failed
 * pages, and tapping the failed page reruns the network request.
 */
package com.kk.union.kkpoem.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.database.DbWorker;
import com.kk.union.kkpoem.query.PoemBatchLoader;
import com.kk.union.kkpoem.query.PoemLoader;
import com.kk.union.kkpoem.query.PoemNoteLoader;
import com.kk.union.kkpoem.query.PoemSectionLoader;
import com.kk.union.kkpoem.query.PoemTagLoader;
import com.kk.union.kkpoem.query.detail.PoemDataSource;
import com.kk.union.kkpoem.query.detail.PoemTable;
import com.kk.union.kkpoem.catalog.PoemDatabase;
import com.kk.union.kkpoem.catalog.PoemEntities;
import com.kk.union.kkpoem.shangxi.ShangxiDatabase;
import com.kk.union.kkpoem.shangxi.ShangxiQuery;
import com.kk.union.kkpoem.yiwen.YiwenDatabase;
import com.kk.union.kkpoem.yiwen.YiwenQuery;
import com.kk.union.kkpoem.zhujie.ZhujieDatabase;
import com.kk.union.kkpoem.zhujie.ZhujieQuery;
import com.kk.union.kkpoem.view.ClickerTextView;
import com.kk.union.kkyuwen.view.HanziDialog;
import com.kk.union.net.netbean.PoemDetailRet;
import com.kk.union.net.request.PoemDetailInfoRequest;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.ToastFacade;
import com.kk.union.util.UiUtil;
import com.kk.union.util.UrlUtil;

/**
 * Implements DbWorker.ResultCallback so the local loaders can hand their results to onResult, and
 * OnClickListener so the retry view on the failed page can restart loading.
 */
public class PoemDetailFragment extends Fragment implements View.OnClickListener, DbWorker.ResultCallback {
    /**
     * Appended to the API host in loadPoemDetail to build the detail request URL.
     */
    private static final String POEM_DETAIL_PATH = "/api/poem/get.do";

    /**
     * Bundle keys written by newInstance and read back by onCreate; both must stay in step.
     */
    private static final String ARG_POEM_ID = "poem_id";
    private static final String ARG_POEM_TYPE = "poem_type";

    // view state
    private static final int STATE_CONTENT = 1;
    /**
     * Each state maps to a fixed ViewFlipper child index in showState (content 0, loading 1,
     * failed 2), so the layout's child order must match these.
     */
    private static final int STATE_LOADING = 2;
    private static final int STATE_FAILED = 3;

    private ViewFlipper contentFlipper;

    private ClickerTextView poemNameView;
    private ClickerTextView poemAuthorView;
    private ClickerTextView poemContentView;

    /**
     * -1 means no id came in the arguments; onCreateView then starts no load and only logs the
     * value.
     */
    private int poemId = -1;
    /**
     * Expected values are "read_type_wen", "read_type_zhu", "read_type_yi", "read_type_shang" and
     * "read_type_zuo". Any other value starts no load in onCreateView and adds no flag in
     * loadPoemDetail.
     */
    private String poemType;
    /**
     * Set through setTag and attached to the network request only when non-null.
     */
    private Object requestTag;
    /**
     * Kept so that a name given through setPoemName before the view exists can be applied once
     * onCreateView runs.
     */
    private String poemName;
    /**
     * Author name for the author page. If it is empty when the view is created, onResult fills it
     * from the poem line loaded with cookie 3006, then looks up the author.
     */
    private String zuoPoemId;

    // poem data
    private PoemEntities.PoemLine poemWen;
    /**
     * Each of these fields is assigned only when its show method receives non-empty content; an
     * empty or null result leaves the previous value in place.
     */
    private ZhujieQuery.ZhujieRecord zhujieData;
    private YiwenQuery.YiwenRecord yiwenData;
    private ShangxiQuery.ShangxiRow shangxiData;
    private PoemTable.Poem zuozheData;

    /**
     * The failed-page text view; onClick compares against it to recognise a retry tap.
     */
    private View retryView;

    // 母亲包裹层监听
    public interface DetailFgmListener {
        /**
         * 古诗详情内容加载完成
         *
         * @param name
         * @param author
         * @param chaodai
         * @param content
         */
        void onPoemLoaded(String name, String author, String chaodai, String content);

        /**
         * 设置古诗收藏状态
         */
        void setPoemFlag(boolean isFavour);
    }

    /**
     * Stays null when the host activity does not implement the interface; every call site checks
     * for null first.
     */
    private DetailFgmListener mListener;

    private HanziDialog kkyuwenView;

    // empty click listener
    private ClickerTextView.OnTextClickListener emptyClickListener = new ClickerTextView.OnTextClickListener() {
        @Override
        public void onTextClick(View v, String s, int start, int end) {
            // do nothing
        }
    };

    /**
     * Putting the values into the arguments Bundle lets the framework restore them when it
     * recreates the fragment; onCreate reads them back.
     */
    public static PoemDetailFragment newInstance(int poemId, String poemType) {
        PoemDetailFragment fragment = new PoemDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POEM_ID, poemId);
        args.putString(ARG_POEM_TYPE, poemType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement DetailFgmListener is only logged, so the fragment still
        // works without callbacks.
        try {
            mListener = (DetailFgmListener) activity;
        } catch (ClassCastException e) {
            Logger2.error("must implement OnDetailFgmListener");
        }
    }

    /**
     * Empty values are ignored. This must be called before onCreateView for the author page to
     * look up by name directly instead of loading the poem line first.
     */
    public void setZuoPoemId(String zuoPoemId) {
        if (!TextUtils.isEmpty(zuoPoemId)) {
            this.zuoPoemId = zuoPoemId;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            poemId = args.getInt(ARG_POEM_ID);
            poemType = args.getString(ARG_POEM_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.poem_fragment_detail_layout, container, false);
        contentFlipper = (ViewFlipper) rootView.findViewById(R.id.poem_viewflipper);
        // contentFlipper must be assigned before showState runs, because showState dereferences
        // it.
        showState(STATE_CONTENT);
        poemNameView = (ClickerTextView) rootView.findViewById(R.id.poem_name_tv);
        poemAuthorView = (ClickerTextView) rootView.findViewById(R.id.poem_author_tv);
        poemContentView = (ClickerTextView) rootView.findViewById(R.id.poem_content_tv);
        // Each branch checks its own local data store first; the cookie passed to the loader
        // selects the matching case in onResult.
        if (poemId != -1) {
            if ("read_type_wen".equals(poemType)) {// 原文读取，优先读取本地数据库
                poemAuthorView.setVisibility(View.VISIBLE);
                // For the original text, a missing local database file sends the request straight
                // to the network.
                boolean opened = PoemDatabase.getInstance().isDatabaseFilePresent();
                if (opened) {
                    PoemBatchLoader.getInstance().loadOneLine(3001, poemId, 24615L, this);
                } else {
                    loadPoemDetail(poemId);// 加载详情
                }
            } else if ("read_type_zhu".equals(poemType)) {
                if (ZhujieDatabase.getInstance().isDatabaseExists()) {
                    PoemTagLoader.getInstance().loadTag(3003, poemId, 2L, this);
                } else {
                    loadPoemDetail(poemId);
                }
            } else if ("read_type_yi".equals(poemType)) {
                if (YiwenDatabase.getInstance().isDatabaseExists()) {
                    PoemNoteLoader.getInstance().loadNote(3002, poemId, 2L, this);
                } else {// 加载详情
                    loadPoemDetail(poemId);
                }
            } else if ("read_type_shang".equals(poemType)) {
                if (ShangxiDatabase.getInstance().isDbPresent()) {
                    PoemSectionLoader.getInstance().loadSection(3004, poemId, 2L, this);
                } else {// 加载详情
                    loadPoemDetail(poemId);
                }
            } else if ("read_type_zuo".equals(poemType)) {
                // Author page: with a known author name it loads the author record (cookie 3005);
                // without one it first loads the poem line (cookie 3006) to get the author name.
                if (PoemDataSource.getInstance().isDataReady()) {
                    if (!TextUtils.isEmpty(zuoPoemId)) {// 加载作者
                        PoemLoader.getInstance().loadPoemByName(3005, zuoPoemId, 67L, this);
                    } else {// 加载作者名
                        PoemBatchLoader.getInstance().loadOneLine(3006,
                                poemId, 5L, this);
                    }
                } else {// 加载详情
                    loadPoemDetail(poemId);
                }
            }
        } else {
            Logger2.error("poemId:" + poemId);
        }

        // name set before
        if (!TextUtils.isEmpty(poemName)) {
            poemNameView.setText(poemName);
        }
        retryView = rootView.findViewById(R.id.failed_txt);
        retryView.setOnClickListener(this);
        return rootView;
    }

    public void setTag(Object requestTag) {
        this.requestTag = requestTag;
    }

    /**
     * Unknown states are only logged and leave the current child shown.
     */
    private void showState(int state) {
        switch (state) {
            case STATE_CONTENT:
                contentFlipper.setDisplayedChild(0);
                break;
            case STATE_LOADING:
                contentFlipper.setDisplayedChild(1);
                break;
            case STATE_FAILED:
                contentFlipper.setDisplayedChild(2);
                break;
            default:
                Logger2.unexpected();
                break;
        }
    }

    /**
     * Empty names are ignored. Before the view exists only the field is set, and onCreateView
     * shows it later.
     */
    public void setPoemName(String poemName) {
        if (!TextUtils.isEmpty(poemName)) {
            this.poemName = poemName;
            if (isActive() && poemNameView != null) {
                poemNameView.setText(poemName);
            }
        }
    }

    /**
     * 显示原文
     */
    private void showWenData(PoemEntities.PoemLine poemLine) {
        // Null lines and callbacks arriving after the fragment has detached are dropped, because
        // getString and the views need an attached activity.
        if (poemLine == null || !isActive()) return;
        poemWen = poemLine;
        poemName = poemLine.name;
        poemNameView.setText(poemLine.name);
        // The author line joins two formatted strings, the dynasty first and then the author.
        poemAuthorView.setText(String.format(getString(R.string.poem_format_chaodai), poemLine.dynasty)
                + String.format(getString(R.string.poem_format_zuozhe), poemLine.author));
        if (!TextUtils.isEmpty(poemLine.content)) {
            // Trailing newlines add blank space below the text; empty content clears the view.
            poemContentView.setText(poemLine.content + "\n\n\n\n\n");
        } else {
            poemContentView.setText("");
        }
        // The original text is centred, while the other page types use left alignment.
        poemContentView.setGravity(Gravity.CENTER);// 居中对齐

        // 通知
        if (mListener != null) {
            mListener.onPoemLoaded(poemName, poemLine.author, poemLine.dynasty, poemLine.content);
            // Only a favorite value of exactly 1 reports the poem as favoured; any other value,
            // including 0, reports it as not favoured.
            mListener.setPoemFlag(poemLine.favorite == 1 ? true : false);// 加载收藏状态
        }
    }

    /**
     * 显示注解
     */
    private void showZhujieData(ZhujieQuery.ZhujieRecord data) {
        // An empty or missing annotation shows a placeholder string instead, and the text gravity
        // is left unchanged in that case.
        if (!isActive()) return;
        if (data != null && !TextUtils.isEmpty(data.content)) {
            zhujieData = data;
            poemContentView.setText(data.content + "\n\n\n\n\n");
            poemContentView.setGravity(Gravity.LEFT);
        } else {// 注解数据为空
            String empty = getString(R.string.poem_empty_zhujie);
            poemContentView.setText(empty);
        }
    }

    /**
     * 显示译文
     */
    private void showYiwenData(YiwenQuery.YiwenRecord data) {
        // Follows the same pattern as the annotation page: non-empty text is stored and shown
        // left-aligned, and anything else shows the translation placeholder.
        if (!isActive()) return;
        if (data != null && !TextUtils.isEmpty(data.content)) {
            yiwenData = data;
            poemContentView.setText(data.content + "\n\n\n\n\n");
            poemContentView.setGravity(Gravity.LEFT);
        } else {// 译文数据为空
            String empty = getString(R.string.poem_empty_yiwen);
            poemContentView.setText(empty);
        }
    }

    /**
     * 显示赏析
     */
    private void showShangxiData(ShangxiQuery.ShangxiRow data) {
        // The appreciation row carries its content in the text field rather than a content field;
        // empty text shows the placeholder.
        if (!isActive()) return;
        if (data != null && !TextUtils.isEmpty(data.text)) {
            shangxiData = data;
            poemContentView.setText(data.text + "\n\n\n\n\n");
            poemContentView.setGravity(Gravity.LEFT);
        } else {// 赏析数据为空
            String empty = getString(R.string.poem_empty_shangxi);
            poemContentView.setText(empty);
        }
    }

    /**
     * 显示作者
     */
    private void showZuozheData(PoemTable.Poem data) {
        // The author record's introduction field is the displayed text; the author name on the
        // record is not shown here.
        if (!isActive()) return;
        if (data != null && !TextUtils.isEmpty(data.introduction)) {
            zuozheData = data;
            poemContentView.setText(data.introduction + "\n\n\n\n\n");
            poemContentView.setGravity(Gravity.LEFT);
        } else {// 作者数据为空
            String empty = getString(R.string.poem_empty_zuozhe);
            poemContentView.setText(empty);
        }
    }

    /**
     * 加载古诗详情
     */
    private void loadPoemDetail(int poemId) {
        // The loading page stays visible until one of the two Volley listeners switches it.
        showState(STATE_LOADING);
        // The sign is the MD5 hex of the decimal id followed by a fixed suffix; the same id always
        // gives the same sign.
        String sign = DisplayUtils.md5Hex((String.valueOf(poemId) + "YOUR_SIGN_SALT").getBytes());

        String url = UrlUtil.setUrlParam("https://api.example" + POEM_DETAIL_PATH, "id", String.valueOf(poemId));
        url = UrlUtil.setUrlParam(url, "sign", sign);
        // The flag picks the detail type: annotation sends 4, translation 8>>2 = 2, appreciation
        // 4>>2 = 1, author 16, and the original text sends none.
        if ("read_type_wen".equals(poemType)) {// 原文不带flag参数
        } else if ("read_type_zhu".equals(poemType)) {// 注解
            url = UrlUtil.setUrlParam(url, "flag", String.valueOf(4));
        } else if ("read_type_yi".equals(poemType)) {// 译文
            url = UrlUtil.setUrlParam(url, "flag", String.valueOf(8 >> 2));
        } else if ("read_type_shang".equals(poemType)) {// 赏析
            url = UrlUtil.setUrlParam(url, "flag", String.valueOf(4 >> 2));
        } else if ("read_type_zuo".equals(poemType)) {// 作者
            url = UrlUtil.setUrlParam(url, "flag", String.valueOf(16));
        }
        PoemDetailInfoRequest request = new PoemDetailInfoRequest(url,
                new Response.Listener<PoemDetailRet>() {
                    @Override
                    public void onResponse(PoemDetailRet poemDetailRet) {
                        // Success requires status 200 and non-null data; otherwise the failed page
                        // replaces the content page shown on the next line.
                        boolean loadSuccess = true;
                        showState(STATE_CONTENT);
                        if (poemDetailRet.getStatus() == 200
                                && poemDetailRet.getData() != null) {
                            PoemDetailRet.PoemDetailInfo detailInfo = poemDetailRet.getData();

                            if (detailInfo != null) {
                                if ("read_type_wen".equals(poemType)) {// 原文读取
                                    PoemEntities.PoemLine poemLine = new PoemEntities.PoemLine();
                                    // The records built from the response take this fragment's
                                    // poemId, not an id from the response.
                                    poemLine.id = PoemDetailFragment.this.poemId;
                                    poemLine.content = detailInfo.getYuanwen();
                                    poemLine.author = detailInfo.getZuozhe();
                                    poemLine.dynasty = detailInfo.getChaodai();
                                    poemLine.name = detailInfo.getMingcheng();
                                    showWenData(poemLine);
                                    // Calls the listener only for non-empty original text;
                                    // showWenData has already notified it for the same line.
                                    if (!TextUtils.isEmpty(detailInfo.getYuanwen())
                                            && "read_type_wen".equals(poemType) && mListener != null) {// 原文
                                        mListener.onPoemLoaded(poemLine.name, poemLine.author, poemLine.dynasty, poemLine.content);
                                    }
                                } else if ("read_type_zhu".equals(poemType)) {// 注解
                                    ZhujieQuery.ZhujieRecord zhujieRecord = new ZhujieQuery.ZhujieRecord();
                                    zhujieRecord.id = PoemDetailFragment.this.poemId;
                                    zhujieRecord.content = detailInfo.getZhujie();
                                    showZhujieData(zhujieRecord);
                                } else if ("read_type_yi".equals(poemType)) {// 译文
                                    YiwenQuery.YiwenRecord yiwenRecord = new YiwenQuery.YiwenRecord();
                                    yiwenRecord.id = PoemDetailFragment.this.poemId;
                                    yiwenRecord.content = detailInfo.getYiwen();
                                    showYiwenData(yiwenRecord);
                                } else if ("read_type_shang".equals(poemType)) {// 赏析
                                    ShangxiQuery.ShangxiRow shangxiRow = new ShangxiQuery.ShangxiRow();
                                    shangxiRow.rowId = PoemDetailFragment.this.poemId;
                                    shangxiRow.text = detailInfo.getShangxi();
                                    showShangxiData(shangxiRow);
                                } else if ("read_type_zuo".equals(poemType)) {// 作者
                                    PoemTable.Poem poem = new PoemTable.Poem();
                                    poem.id = PoemDetailFragment.this.poemId;
                                    // Author pages use getZuozhe for the name and getZhuzheJieshao
                                    // for the introduction text.
                                    poem.name = detailInfo.getZuozhe();
                                    poem.introduction = detailInfo.getZhuzheJieshao();
                                    showZuozheData(poem);
                                }
                            } else {
                                loadSuccess = false;
                            }
                        } else {
                            loadSuccess = false;
                        }

                        // 加载失败
                        if (!loadSuccess) {
                            showState(STATE_FAILED);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The toast and the state change are skipped once the fragment is detached,
                // because both need the activity.
                if (isActive()) {
                    ToastFacade.makeToastFromRes(getActivity(), R.string.network_not_connect,
                            Toast.LENGTH_SHORT).show();
                    showState(STATE_FAILED);
                }
            }
        });
        if (requestTag != null) {
            request.setTag(requestTag);
        }
        // Sets a cache lifetime of seven days for this request.
        request.setCacheExpiresTimeDay(7);
        request.execute();
    }

    /**
     * Used as a guard in every show method and in the error listener, because both loaders and
     * network responses can arrive after the fragment has left its activity.
     */
    private boolean isActive() {
        return isAdded() && getActivity() != null;
    }

    @Override
    public void onResult(int cookie, Object result) {
        // The cookies match those passed in onCreateView: 3001 original, 3002 translation, 3003
        // annotation, 3004 appreciation, 3005 author record, 3006 author name. Null results and
        // results of an unexpected type are ignored, which leaves the content page as it was.
        switch (cookie) {
            case 3001:// 原文加载结果
                if (result != null && result instanceof PoemEntities.PoemLine) {
                    PoemEntities.PoemLine line = (PoemEntities.PoemLine) result;
                    // A line with id 0 or below counts as not found locally. For example, a
                    // returned id of 0 falls back to loadPoemDetail, which shows the loading page
                    // and requests the network.
                    if (line.id > 0) {
                        showWenData(line);
                    } else {
                        loadPoemDetail(poemId);
                    }
                }
                break;
            case 3002:// 译文结果
                if (result != null && result instanceof YiwenQuery.YiwenRecord) {
                    YiwenQuery.YiwenRecord record = (YiwenQuery.YiwenRecord) result;
                    showYiwenData(record);
                }
                break;
            case 3003:// 注解结果
                if (result != null && result instanceof ZhujieQuery.ZhujieRecord) {
                    ZhujieQuery.ZhujieRecord record = (ZhujieQuery.ZhujieRecord) result;
                    showZhujieData(record);
                }
                break;
            case 3004:// 赏析结果
                if (result != null && result instanceof ShangxiQuery.ShangxiRow) {
                    ShangxiQuery.ShangxiRow record = (ShangxiQuery.ShangxiRow) result;
                    showShangxiData(record);
                }
                break;
            case 3005:// 作者介绍
                if (result != null && result instanceof PoemTable.Poem) {
                    PoemTable.Poem record = (PoemTable.Poem) result;
                    showZuozheData(record);
                }
                break;
            case 3006:// 作者名
                if (result != null && result instanceof PoemEntities.PoemLine) {
                    PoemEntities.PoemLine line = (PoemEntities.PoemLine) result;
                    // Two-step chain: the author name from the poem line becomes zuoPoemId, and
                    // the author record is then loaded with cookie 3005. An empty author ends the
                    // chain with no content shown.
                    String author = line.author;
                    if (!TextUtils.isEmpty(author)) {
                        zuoPoemId = author;
                        PoemLoader.getInstance().loadPoemByName(3005,
                                zuoPoemId, 67L, this);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // With no network the toast is shown and the failed page stays; otherwise the same network
        // request is retried for the current poemId and type.
        if (v.equals(retryView)) {
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                UiUtil.showCenteredToast(getActivity(), R.string.network_not_connect);
            } else {// 网络可用
                loadPoemDetail(poemId);
            }
        }
    }
}
