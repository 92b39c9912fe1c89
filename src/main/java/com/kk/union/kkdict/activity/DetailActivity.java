/*
 * Shows the detail page for one Chinese character, given as a code point in the launching intent:
 * the large glyph, pinyin buttons that play audio, the radical, the structure, the stroke counts,
 * and a two-page pager of explanation sections and word lists. Local databases answer through
 * asynchronous query clients that call onResult with an integer tag. When a database is absent,
 * network requests are used instead. Each explanation section is a collapsible toggle (checked
 * means collapsed) whose web content loads once, on first expansion. A broadcast receiver
 * refreshes download footers. When a word list is supplied, horizontal swipes replace this page
 * with a neighbouring entry.
 */
package com.kk.union.kkdict.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.download.DictResourceManager;
import com.kk.union.download.DownloadRequest;
import com.kk.union.kkdict.data.DictExampleClient;
import com.kk.union.kkdict.data.DictPhraseClient;
import com.kk.union.kkdict.data.DictQueryManager;
import com.kk.union.kkdict.data.DictRecordClient;
import com.kk.union.kkdict.data.DictSearchClient;
import com.kk.union.kkdict.data.DictWordQueryClient;
import com.kk.union.kkdict.data.DictationListClient;
import com.kk.union.kkdict.data.ResourcePaths;
import com.kk.union.kkdict.chardb.CharDictDatabase;
import com.kk.union.kkdict.chardb.CiyuGroupQuery;
import com.kk.union.kkdict.chardb.DictWordDetailTable;
import com.kk.union.kkdict.ciku.CikuDatabase;
import com.kk.union.kkdict.ciku.CizuQuery.Word2;
import com.kk.union.kkdict.cikufull.FullCikuDatabase;
import com.kk.union.kkdict.a.guhanyu.GuhanyuDatabase;
import com.kk.union.kkdict.a.guhanyu.GuhanyuQuery;
import com.kk.union.kkdict.charlookup.CharDao;
import com.kk.union.kkdict.a.kangxi.KangxiDatabase;
import com.kk.union.kkdict.a.kangxi.KangxiQuery;
import com.kk.union.kkdict.shuowen.ShuowenDao;
import com.kk.union.kkdict.shuowen.ShuowenDatabase;
import com.kk.union.kkdict.voice.VoiceDatabase;
import com.kk.union.kkdict.xiangjie.XiangjieDatabase;
import com.kk.union.kkdict.xiangjie.XiangjieQuery;
import com.kk.union.kkdict.data2.DictPrefs;
import com.kk.union.kkdict.utils.CizuDetailLauncher;
import com.kk.union.kkdict.utils.Transcoder;
import com.kk.union.kkdict.utils.VoicePlayer;
import com.kk.union.kkdict.view.CizuContentView;
import com.kk.union.kkdict.view.DetailContentView;
import com.kk.union.kkdict.view.FooterViewOfDetail;
import com.kk.union.kkdict.view.HeaderView;
import com.kk.union.kkdict.view.HeaderView.OnBackClickListener;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.netbean.DictWordZhujieWysRet;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.DictCiYuListRequest;
import com.kk.union.net.request.DictWordZhujieWysRequest;
import com.kk.union.util.CjkUtils;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.ToastFacade;
import com.kk.union.util.TypefaceCache;
import com.kk.union.util.UrlUtil;
import com.kk.union.view.CommonAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as its own DbWorker.ResultCallback, so every local query started here reports back through
 * onResult. As DetailContentView.OnLoadFinishedListener it answers shouldRetry for the explanation
 * sections. As the header's back listener it handles the title-bar back button.
 */
public class DetailActivity extends BaseActivity implements OnClickListener,
		DbWorker.ResultCallback, DetailContentView.OnLoadFinishedListener, OnBackClickListener {

	/**
	 * All flags live in one private preferences file. Both keys read as true until something
	 * writes false.
	 */
	private static final String PREFS_NAME = "share_tongyizi";
	private static final String KEY_SHOW_FIRST = "isShowFirst";
	private static final String KEY_BIG_FIRST = "isBigFirst";
	private boolean isShowFirst;

	public static final int STATE_IDLE = 0;
	public static final int STATE_NEED_DOWNLOAD = 1;
	public static final int STATE_NOT_INSTALLED = 2;
	public static final int STATE_DOWNLOADING = 3;
	public static final int STATE_INSTALLED = 4;
	public static final int STATE_GONE = 8;

	private HeaderView header;
	private Typeface typeface;

	private TextView bigWordView, radicalView, structureView, strokeCountView,
			extraStrokeView;

	/**
	 * Capacity of the pinyin row. bindWordInfo fills these buttons by index, one per reading.
	 */
	private static final int MAX_PINYIN_BUTTONS = 8;
	private Button[] pinyinButtons;
	private Button ciyuTab, explanationTab;

	/**
	 * Position of this character in the list it was opened from. Together with wordListSize it
	 * bounds swipe navigation, and it is broadcast back when the page closes.
	 */
	private int wordListIndex;
	private ArrayList<String> wordList;
	/**
	 * Cached in onCreate after a null list has been replaced by an empty one. Zero disables swipe
	 * navigation, neighbour prefetching and the back broadcast.
	 */
	private int wordListSize;
	private boolean isReady = false;
	private boolean isAddHistory;// 是否添加历史记录

	private List<View> pageViews;
	private View thumbView;
	private ViewPager viewPager;
	private Resources resources;

	private LinearLayout explanationContent;

	private ToggleButton zhujieToggle, xiangjieToggle, guhanyuToggle, kangxiToggle,
			shuowenToggle, wysToggle;
	/**
	 * Child positions of each explanation section within explanationContent, taken once the
	 * explanation page is inflated.
	 */
	private int zhujieIndex, xiangjieIndex, guhanyuIndex, kangxiIndex, shuowenIndex, wysIndex;
	private DetailContentView zhujieContent, xiangjieContent, guhanyuContent, kangxiContent,
			shuowenContent, wysContent;

	private LinearLayout zhujieEmptyView;
	private View zhujieDotLine, xiangjieDotLine, guhanyuDotLine, kangxiDotLine,
			shuowenDotLine, wysDotLine;
	private RelativeLayout bigWordFirstView;
	private CizuContentView ciyuContentView, chengyuContentView;
	private View ciyuMoreButton, chengyuMoreButton;
	private ToggleButton ciyuToggle, chengyuToggle;
	private View ciyuDotLine, chengyuDotLine;

	private FooterViewOfDetail xiangjieFooter, guhanyuFooter, kangxiFooter, shuowenFooter;

	private VoiceButtonTouchListener voiceTouchListener;
	private TabClickListener tabClickListener;
	private CiyuTagClickListener ciyuClickListener;
	private ChengyuTagClickListener chengyuClickListener;
	private ToggleCheckedListener toggleCheckedListener;
	private DownloadStateReceiver downloadReceiver;
	/**
	 * Starts as a stub that carries only the id from the intent. It is replaced wholesale by the
	 * record that onResult receives under tag 10002.
	 */
	private CharDao.CharInfo wordInfo;// 汉字实体
	/**
	 * Latest results of the per-section queries or requests. The load methods read them when a
	 * section is expanded.
	 */
	private DictWordDetailTable.ZhujieWysInfo zhujieWysInfo;
	private KangxiQuery.Entry kangxiInfoEntry;
	private ShuowenDao.ShuowenRecord shuowenInfo;
	private XiangjieQuery.XiangjieRow xiangjieInfo;
	private GuhanyuQuery.Entry guhanyuInfo;
	private List<CiyuGroupQuery.CiyuGroupItem> zhujieCiyuGroups;// 词语

	private int themeIndex;

	/**
	 * One shared tag is set on the word-list requests so that onDestroy can cancel all of them
	 * with a single cancelAll call.
	 */
	private Object requestTag = new Object();

	private OnLongClickListener copyLongClickListener = new OnLongClickListener() {

		@Override
		@SuppressLint("NewApi")
		public boolean onLongClick(View v) {
			if (v.equals(bigWordView)) {
				if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager cmb = (ClipboardManager)
							getSystemService(Context.CLIPBOARD_SERVICE);
					// Character.toChars returns two chars for a code point beyond the Basic
					// Multilingual Plane, so rare characters are copied whole rather than as half
					// a surrogate pair.
					cmb.setText(String.valueOf(Character.toChars(wordInfo.id)));
				} else {
					ClipboardManager cmb = (ClipboardManager)
							getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setText(String.valueOf(Character.toChars(wordInfo.id)));
				}
				// Picks one of two toast texts according to DisplayUtils.isPlainCodePoint for the
				// copied code point.
				if (DisplayUtils.isPlainCodePoint(wordInfo.id)) {
					ToastFacade.makeToastFromRes(DetailActivity.this,
							R.string.dict_already_copy_shear_board_rare, Toast.LENGTH_SHORT)
							.show();
				} else {
					ToastFacade.makeToastFromRes(DetailActivity.this,
							R.string.dict_already_copy_shear_board, Toast.LENGTH_SHORT).show();
				}
			}
			// Every long click is consumed, so no ordinary click follows it on the same view.
			return true;
		}

	};
	/**
	 * Set when a word tag opens its detail, and cleared only by the launcher's onLaunched
	 * callback. Taps made in between are dropped.
	 */
	private boolean tagClickInProgress;
	/**
	 * One flag per section. Each load method sets its flag before handing over content, so a
	 * section's web content is set at most once per page, even though expansion and data arrival
	 * both call the loader.
	 */
	private boolean isZhujieLoaded;
	private boolean isXiangjieLoaded;
	private boolean isGuhanyuLoaded;
	private boolean isKangxiLoaded;
	private boolean isShuowenLoaded;
	private boolean isWysLoaded;
	private CizuDetailLauncher tagClickHandler;

	public static final String EXTRA_ID = "id";
	public static final String EXTRA_LIST = "list";
	public static final String EXTRA_INDEX = "index";
	public static final String EXTRA_ADD_HISTORY = "isadd_history";

	/**
	 * True from the player's onStart until its onComplete. shouldShowVolumeDialog reports this
	 * value.
	 */
	private boolean isVoicePlaying;
	/**
	 * Last progress value broadcast for the voice package, shown in the toast while that download
	 * runs. It is reset to 0 when the download pauses or finishes.
	 */
	private int voiceDownloadProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dict_ac_detail);

		resources = getResources();

		wordInfo = new CharDao.CharInfo();
		// The id may arrive as an int extra or as a decimal string. The string is parsed only when
		// the int lookup yields 0; for example, a string extra "22909" gives id 22909. A
		// non-numeric string makes Integer.valueOf throw.
		wordInfo.id = getIntent().getIntExtra(EXTRA_ID, 0);
		if (wordInfo.id == 0) {
			String wordId = getIntent().getStringExtra(EXTRA_ID);
			if (!TextUtils.isEmpty(wordId)) {
				wordInfo.id = Integer.valueOf(wordId);
			}
		}
		// The page closes before any view is built unless the id is a CJK code point. Because of
		// this, later code can assume a valid character.
		if (!CjkUtils.containsCjk(wordInfo.id)) {
			finish();
			return;
		}
		wordList = getIntent().getStringArrayListExtra(EXTRA_LIST);
		wordListIndex = getIntent().getIntExtra(EXTRA_INDEX, 0);
		isAddHistory = getIntent().getBooleanExtra(EXTRA_ADD_HISTORY, false);

		typeface = TypefaceCache.getTypeface(this, 1);

		// initViews must come first: it reads wordInfo.id for the big glyph and finds every view
		// the later steps touch. setupListeners runs before initToggleStates, so every setChecked
		// call there that changes a state already drives updateToggleVisibility.
		initViews();
		setupListeners();
		updateWordBackground();

		// 注册下载广播
		registerDownloadReceiver();
		adjustThumbWidth();
		resetTabs();
		initToggleStates();
		setupFooterViews();

		// Queries start only after the toggle defaults are in place. The section setups below may
		// then override a section's checked state and visibility, for example collapsing kangxi
		// when its database is missing.
		requestWordInfo();

		setupZhujieSection();
		setupXiangjieSection();
		setupKangxiSection();
		setupGuhanyuSection();
		setupShuowenSection();

		themeIndex = DictPrefs.getMode(this);

		isShowFirst = readShowFirstFlag();
		// Empty records fill these fields until onResult stores the real query results.
		xiangjieInfo = new XiangjieQuery.XiangjieRow();
		guhanyuInfo = new GuhanyuQuery.Entry();
		kangxiInfoEntry = new KangxiQuery.Entry();
		shuowenInfo = new ShuowenDao.ShuowenRecord();

		zhujieCiyuGroups = new ArrayList<>(0);
		gestureDetector = new GestureDetector(this,
				new ScrollGestureListener());
		// Twice the platform touch slop; with a slop of 8 px the threshold is 16 px. Both the
		// pager swipe listener and the scroll gesture listener use it.
		swipeThreshold = ViewConfiguration.get(this).getScaledTouchSlop() * 2;
		// The launcher's onLaunched callback reopens word-tag clicks by clearing
		// tagClickInProgress.
		tagClickHandler = new CizuDetailLauncher(this, new CizuDetailLauncher.OnLaunchListener() {
			@Override
			public void onLaunched() {
				tagClickInProgress = false;
			}
		});
		// A missing list becomes empty so later size checks need no null test. A size of 0 then
		// disables navigation.
		if (wordList == null) {
			wordList = new ArrayList<>();
		}
		wordListSize = wordList.size();
		// Must follow the wordListSize assignment, because the prefetch reads it to decide whether
		// any neighbours exist.
		prefetchAdjacentCizu();

		showVolumeDialog();
	}

	@Override
	protected boolean shouldShowVolumeDialog() {
		return isVoicePlaying;
	}

	private void resetTabs() {
		// Starts on the explanation page and marks its tab as the active one.
		viewPager.setCurrentItem(0);
		explanationTab.setTextColor(resources.getColor(R.color.union_main_green));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides the first-use hint once markBigFirstShown has cleared the flag, including when the
		// user returns from the stroke-order page.
		if (!readBigFirstFlag()) {
			bigWordFirstView.setVisibility(View.GONE);
		}
		ErrorReporter.reportEvent(this, "dict_hanzi_detail_resume");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(bigWordView) || v.equals(bigWordFirstView)) {
			// The stroke-order page opens only for characters that have an animation. On the first
			// tap either way, the hint is dismissed and its flag is cleared.
			openStrokeOrderPage();
			if (readBigFirstFlag()) {
				markBigFirstShown();
				bigWordFirstView.setVisibility(View.GONE);
			}
			ErrorReporter.reportEvent(this, "dict_detail_movie_click");
		} else if (v.equals(chengyuMoreButton)) {
			// Both "more" buttons open the full result list for this character. Type 2 is used for
			// the idiom list and type 1 for the word list, the same 1/2 split as wtype in
			// loadCizuLists and the openDetail calls.
			Intent intent = new Intent(this, CizuResultActivity.class);
			intent.putExtra("input", String.valueOf(Character.toChars(wordInfo.id)));
			intent.putExtra("type", 2);
			startActivity(intent);
			ErrorReporter.reportEvent(this, "dict_detail_chengyu_more_click");
		} else if (v.equals(ciyuMoreButton)) {
			Intent intent = new Intent(this, CizuResultActivity.class);
			intent.putExtra("input", String.valueOf(Character.toChars(wordInfo.id)));
			intent.putExtra("type", 1);
			startActivity(intent);
			ErrorReporter.reportEvent(this, "dict_detail_ciyu_more_click");
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver is registered only after the non-CJK early return in onCreate. When that
		// return was taken, the receiver is still null here.
		if (downloadReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
		}
		// 删除请求
		RequestQueue queries = VolleyQueues.getExistingQueue();
		// The null test skips cancellation when no existing queue is returned.
		if (queries != null) {
			queries.cancelAll(requestTag);
		}
		super.onDestroy();
	}

	@Override
	public void onResult(int tag, Object param) {
		// Each asynchronous query names its result by the tag it was started with. 10002 is the
		// character record and 10004 the word groups. 10005 to 10008 are the xiangjie, guhanyu,
		// shuowen and kangxi entries, and 10011 is the zhujie/wys record. 10009 and 10025 are the
		// next and previous list neighbours. Unknown tags are only logged.
		switch (tag) {
			case 10002:
				wordInfo = (CharDao.CharInfo) param;
				// An id of 0 in the delivered record means the character was not found, and the
				// page closes.
				if (wordInfo.id == 0) {
					Logger2.logMissingData();
					finish();
				} else {
					bindWordInfo();
					updateWordBackground();
				}
				break;

			case 10004:
				zhujieCiyuGroups = (List<CiyuGroupQuery.CiyuGroupItem>) param;
				bindCiyuGroups();
				break;

			case 10005:
				xiangjieInfo = (XiangjieQuery.XiangjieRow) param;
				bindXiangjieInfo();
				break;

			case 10006:
				guhanyuInfo = (GuhanyuQuery.Entry) param;
				bindGuhanyuInfo();
				break;

			case 10007:
				shuowenInfo = (ShuowenDao.ShuowenRecord) param;
				bindShuowenInfo();
				break;

			case 10008:
				kangxiInfoEntry = (KangxiQuery.Entry) param;
				bindKangxiInfo();
				break;

			case 10009:
				// Neighbour records are only stored here. navigateToIndex reads them when a swipe
				// leaves this page.
				nextCizuItem = (Word2) param;
				break;

			case 10011:
				zhujieWysInfo = (DictWordDetailTable.ZhujieWysInfo) param;
				// One record feeds two sections. Zhujie is applied first because applyWysInfo may
				// expand the zhujie section when there is no wys text.
				applyZhujieInfo(zhujieWysInfo);
				applyWysInfo(zhujieWysInfo);
				break;

			case 10025:
				prevCizuItem = (Word2) param;
				break;

			default:
				Logger2.logUnknownWhat(tag);
				break;
		}
	}

	private boolean readShowFirstFlag() {
		SharedPreferences sprfs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Reads true until setPoemFlag stores something else.
		return sprfs.getBoolean(KEY_SHOW_FIRST, true);
	}

	/**
	 * Writes with commit, which is synchronous, so a read right afterwards sees the new value.
	 */
	private void setPoemFlag(boolean isShowFirst) {
		SharedPreferences sharepfs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor eit = sharepfs.edit();
		eit.putBoolean(KEY_SHOW_FIRST, isShowFirst);
		eit.commit();
	}

	@Override
	public boolean shouldRetry(DetailContentView view) {
		// Collapsed sections, and views not listed here, always answer true. An expanded section
		// answers true only when isContentReady holds for it.
		if (view.equals(zhujieContent)) {
			if (!zhujieToggle.isChecked()) {
				return isContentReady(view);
			}
		} else if (view.equals(xiangjieContent)) {
			if (!xiangjieToggle.isChecked()) {
				return isContentReady(view);
			}
		} else if (view.equals(guhanyuContent)) {
			if (!guhanyuToggle.isChecked()) {
				return isContentReady(view);
			}
		} else if (view.equals(kangxiContent)) {
			if (!kangxiToggle.isChecked()) {
				return isContentReady(view);
			}
		} else if (view.equals(shuowenContent)) {
			if (!shuowenToggle.isChecked()) {
				return isContentReady(view);
			}
		} else if (view.equals(wysContent)) {
			if (!wysToggle.isChecked()) {
				return isContentReady(view);
			}
		}
		return true;
	}

	/**
	 * Inflates the explanation page and the word-list page without a parent and stores them in
	 * pageViews in pager order. Index 0 is the explanation page and index 1 the word lists.
	 */
	private void initViews() {
		header = (HeaderView) findViewById(R.id.dict_detail_header_id);
		bigWordFirstView = (RelativeLayout) findViewById(R.id.dict_detail_text_big_word_first);
		header.setTitleText(R.string.dict_detail_page);

		bigWordView = (TextView) findViewById(R.id.dict_detail_text_big_word);
		// Shows the glyph immediately from the intent id, before the full record arrives.
		bigWordView.setText(String.valueOf(Character.toChars(wordInfo.id)));
		bigWordView.setTypeface(typeface);

		pinyinButtons = new Button[MAX_PINYIN_BUTTONS];
		// Each button is looked up by its fixed id, so index i always holds the i-th reading.
		pinyinButtons[0] = (Button) findViewById(R.id.dict_detail_button_pinyin_0);
		pinyinButtons[1] = (Button) findViewById(R.id.dict_detail_button_pinyin_1);
		pinyinButtons[2] = (Button) findViewById(R.id.dict_detail_button_pinyin_2);
		pinyinButtons[3] = (Button) findViewById(R.id.dict_detail_button_pinyin_3);
		pinyinButtons[4] = (Button) findViewById(R.id.dict_detail_button_pinyin_4);
		pinyinButtons[5] = (Button) findViewById(R.id.dict_detail_button_pinyin_5);
		pinyinButtons[6] = (Button) findViewById(R.id.dict_detail_button_pinyin_6);
		pinyinButtons[7] = (Button) findViewById(R.id.dict_detail_button_pinyin_7);

		radicalView = (TextView) findViewById(R.id.dict_detail_text_bushou);
		structureView = (TextView) findViewById(R.id.dict_detail_text_jiegou);
		strokeCountView = (TextView) findViewById(R.id.dict_detail_text_bihua);
		extraStrokeView = (TextView) findViewById(R.id.dict_detail_text_buwai);

		ciyuTab = (Button) findViewById(R.id.dict_detail_button_ciyu);
		explanationTab = (Button) findViewById(R.id.dict_detail_button_shiyi);
		thumbView = findViewById(R.id.dict_detail_thumb_id);
		viewPager = (ViewPager) findViewById(R.id.dict_detail_viewpager_id);

		pageViews = new LinkedList<View>();// for view pager

		// page 1: shi yi
		View explanationPager = getLayoutInflater().inflate(
				R.layout.dict_view_detail_shiyi, null);
		explanationContent = (LinearLayout) explanationPager
				.findViewById(R.id.dict_detail_shiyi_linear_content);

		zhujieToggle = (ToggleButton) explanationPager
				.findViewById(R.id.dict_detail_shiyi_togglebutton_header_zhujie_id);
		xiangjieToggle = (ToggleButton) explanationPager
				.findViewById(R.id.dict_detail_shiyi_togglebutton_header_xiangjie_id);
		guhanyuToggle = (ToggleButton) explanationPager
				.findViewById(R.id.dict_detail_shiyi_togglebutton_header_guhanyu_id);
		kangxiToggle = (ToggleButton) explanationPager
				.findViewById(R.id.dict_detail_shiyi_togglebutton_header_kangxi_id);
		shuowenToggle = (ToggleButton) explanationPager
				.findViewById(R.id.dict_detail_shiyi_togglebutton_header_shuowen_id);
		wysToggle = (ToggleButton) explanationPager
				.findViewById(R.id.dict_detail_shiyi_togglebutton_header_wys_id);

		zhujieDotLine = explanationPager
				.findViewById(R.id.dict_detail_shiyi_line_dot_zhujie_id);
		zhujieEmptyView = (LinearLayout) explanationPager
				.findViewById(R.id.dict_detail_shiyi_zhujie_content_null);
		xiangjieDotLine = explanationPager
				.findViewById(R.id.dict_detail_shiyi_line_dot_xiangjie_id);
		guhanyuDotLine = explanationPager
				.findViewById(R.id.dict_detail_shiyi_line_dot_guhanyu_id);
		kangxiDotLine = explanationPager
				.findViewById(R.id.dict_detail_shiyi_line_dot_kangxi_id);
		shuowenDotLine = explanationPager
				.findViewById(R.id.dict_detail_shiyi_line_dot_shuowen_id);
		wysDotLine = explanationPager.findViewById(R.id.dict_detail_shiyi_line_dot_wys_id);

		zhujieContent = (DetailContentView) explanationPager
				.findViewById(R.id.dict_detail_shiyi_detail_zhujie_id);
		xiangjieContent = (DetailContentView) explanationPager
				.findViewById(R.id.dict_detail_shiyi_detail_xiangjie);
		guhanyuContent = (DetailContentView) explanationPager
				.findViewById(R.id.dict_detail_shiyi_detail_guhanyu);
		kangxiContent = (DetailContentView) explanationPager
				.findViewById(R.id.dict_detail_shiyi_detail_kangxi);
		shuowenContent = (DetailContentView) explanationPager
				.findViewById(R.id.dict_detail_shiyi_detail_shuowen);
		wysContent = (DetailContentView) explanationPager
				.findViewById(R.id.dict_detail_shiyi_detail_wys_id);

		xiangjieFooter = (FooterViewOfDetail) explanationPager
				.findViewById(R.id.dict_detail_shiyi_frame_padding_xiangjie_id);
		guhanyuFooter = (FooterViewOfDetail) explanationPager
				.findViewById(R.id.dict_detail_shiyi_frame_padding_guhanyu_id);
		kangxiFooter = (FooterViewOfDetail) explanationPager
				.findViewById(R.id.dict_detail_shiyi_frame_padding_kangxi_id);
		shuowenFooter = (FooterViewOfDetail) explanationPager
				.findViewById(R.id.dict_detail_shiyi_frame_padding_shuowen_id);

		// indexOfChild returns -1 for a view that is not a direct child of explanationContent.
		zhujieIndex = explanationContent.indexOfChild(zhujieContent);
		xiangjieIndex = explanationContent.indexOfChild(xiangjieContent);
		guhanyuIndex = explanationContent.indexOfChild(guhanyuContent);
		kangxiIndex = explanationContent.indexOfChild(kangxiContent);
		shuowenIndex = explanationContent.indexOfChild(shuowenContent);
		wysIndex = explanationContent.indexOfChild(wysContent);

		pageViews.add(explanationPager);

		// page 2: ci yu page
		View ciyuPager = getLayoutInflater().inflate(R.layout.dict_detail_ciyu, null);
		ciyuContentView = (CizuContentView) ciyuPager.findViewById(R.id.dict_detail_ciyu_cizu_ciyu);
		ciyuMoreButton = ciyuPager.findViewById(R.id.dict_detail_ciyu_more_ciyu_button_id);
		chengyuContentView = (CizuContentView) ciyuPager.findViewById(R.id.dict_detail_cizu_chengyu);
		chengyuMoreButton = ciyuPager.findViewById(R.id.dict_detail_ciyu_more_chengyu_button_id);

		ciyuToggle = (ToggleButton) ciyuPager
				.findViewById(R.id.dict_detail_ciyu_togglebutton_header_ciyu_id);
		chengyuToggle = (ToggleButton) ciyuPager
				.findViewById(R.id.dict_detail_ciyu_togglebutton_header_chengyu_id);
		ciyuDotLine = ciyuPager.findViewById(R.id.dict_detail_ciyu_line_dot_ciyu_id);
		chengyuDotLine = ciyuPager.findViewById(R.id.dict_detail_ciyu_line_dot_chengyu_id);

		pageViews.add(ciyuPager);

		ContentPagerAdapter viewpagerAdapter = new ContentPagerAdapter();
		// The adapter serves the two pages stored above.
		viewPager.setAdapter(viewpagerAdapter);
	}

	private void setupFooterViews() {
		// Each footer learns the package name it downloads, and DownloadStateReceiver matches
		// broadcasts against the same strings. Each footer also gets its prompt resources. Kangxi
		// and shuowen pass 0 where xiangjie and guhanyu pass a download prompt.
		xiangjieFooter.setNeedDownloadFunctionPackageType("kkunion_xiangjie");
		xiangjieFooter.configure(
				R.string.dict_mobiledata_download_xiangjie_package,
				R.string.dict_mobiledata_upgrade_xiangjie_package,
				R.string.dict_xiangjie_function_package_download_prompt,
				R.string.dict_download_xiangjie_prompt,
				R.string.dict_upgrade_xiangjie_prompt,
				0);
		guhanyuFooter.setNeedDownloadFunctionPackageType("kkunion_guhanyu");
		guhanyuFooter.configure(
				R.string.dict_mobiledata_download_guhanyu_package,
				R.string.dict_mobiledata_upgrade_guhanyu_package,
				R.string.dict_guhanyu_function_package_download_prompt,
				R.string.dict_download_guhanyu_prompt,
				R.string.dict_upgrade_guhanyu_prompt,
				0);
		kangxiFooter.setNeedDownloadFunctionPackageType("kkunion_kangxi");
		kangxiFooter.configure(
				R.string.dict_mobiledata_download_kangxi_package,
				R.string.dict_mobiledata_upgrade_kangxi_package,
				R.string.dict_kangxi_function_package_download_prompt,
				0,
				R.string.dict_upgrade_kangxi_prompt,
				0);
		shuowenFooter.setNeedDownloadFunctionPackageType("kkunion_shuowen");
		shuowenFooter.configure(
				R.string.dict_mobiledata_download_shuowen_package,
				R.string.dict_mobiledata_upgrade_shuowen_package,
				R.string.dict_shuowen_function_package_download_prompt,
				0,
				R.string.dict_upgrade_shuowen_prompt,
				0);
	}

	private void adjustThumbWidth() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbView.getLayoutParams();
		// With two tabs, the indicator takes half the screen width, for example 540 px on a 1080
		// px screen. A RELATIVE_TO_SELF shift of 1.0 then moves it onto the second tab.
		params.width = DisplayUtils.getScreenWidth(this) / 2;
		thumbView.setLayoutParams(params);
	}

	// 内容为空或已有高度时视为已加载
	private boolean isContentReady(DetailContentView view) {
		return view.isBlankContent() || view.getHeight() != 0;
	}

	private void setupListeners() {
		// The toggle listener is shared by all sections, and updateToggleVisibility tells the
		// sections apart by identity.
		voiceTouchListener = new VoiceButtonTouchListener();
		tabClickListener = new TabClickListener();
		ciyuClickListener = new CiyuTagClickListener();
		chengyuClickListener = new ChengyuTagClickListener();

		toggleCheckedListener = new ToggleCheckedListener();

		header.setOnBackClickListener(this);

		bigWordView.setOnClickListener(this);
		bigWordView.setOnLongClickListener(copyLongClickListener);
		bigWordFirstView.setOnClickListener(this);
		// Every pinyin button gets the touch listener, including those hidden because the
		// character has fewer readings.
		for (Button button : pinyinButtons) {
			button.setOnTouchListener(voiceTouchListener);
		}

		explanationTab.setOnClickListener(tabClickListener);
		ciyuTab.setOnClickListener(tabClickListener);

		ciyuMoreButton.setOnClickListener(this);
		chengyuMoreButton.setOnClickListener(this);

		zhujieToggle.setOnCheckedChangeListener(toggleCheckedListener);
		wysToggle.setOnCheckedChangeListener(toggleCheckedListener);
		kangxiToggle.setOnCheckedChangeListener(toggleCheckedListener);
		shuowenToggle.setOnCheckedChangeListener(toggleCheckedListener);
		xiangjieToggle.setOnCheckedChangeListener(toggleCheckedListener);
		guhanyuToggle.setOnCheckedChangeListener(toggleCheckedListener);
		ciyuToggle.setOnCheckedChangeListener(toggleCheckedListener);
		chengyuToggle.setOnCheckedChangeListener(toggleCheckedListener);

		ciyuContentView.setOnButtonClickListener(ciyuClickListener);
		chengyuContentView.setOnButtonClickListener(chengyuClickListener);

		viewPager.setOnPageChangeListener(new PageChangeListener());
		// This listener sees touches before the pager does. Returning true from it keeps a
		// navigation swipe from also scrolling the pager.
		viewPager.setOnTouchListener(new SwipeTouchListener());
	}

	private void updateWordBackground() {
		// Runs twice: in onCreate with the stub record, then after the real record arrives. The
		// play-style background therefore appears only once isMovie is known.
		if (wordInfo.isMovie) {
			if (!readBigFirstFlag()) {
				bigWordFirstView.setVisibility(View.GONE);
			}
			bigWordView.setBackgroundResource(R.drawable.dict_detail_word_play_selector);
		} else {
			bigWordView.setBackgroundResource(R.drawable.dict_detail_word_bg);
		}
	}

	private void registerDownloadReceiver() {
		// Listens for five download actions through LocalBroadcastManager, so only senders in the
		// same process reach it. onDestroy unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.union.action.broadcast_download_start");
		filter.addAction("com.kk.union.action.broadcast_download_step");
		filter.addAction("com.kk.union.action.broadcast_download_paused");
		filter.addAction("com.kk.union.action.broadcast_download_finished");
		filter.addAction("com.kk.union.action.broadcast_delete_finished");
		downloadReceiver = new DownloadStateReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, filter);
	}

	private void requestWordInfo() {
		// The record comes back through onResult under tag 10002.
		DictQueryManager.getInstance().queryItemByTime(
				10002, wordInfo.id, 4018L,
				this, this);
	}

	private void setupXiangjieSection() {
		// There are three outcomes. An up-to-date database is queried (tag 10005) and the footer
		// hidden. A database that needs upgrading shows the upgrade footer. A missing database
		// shows the download footer. DownloadStateReceiver reruns this after a successful
		// download, so the footer state is set from scratch each time.
		XiangjieDatabase db = XiangjieDatabase.getInstance();
		if (db.databaseExists()) {
			if (!db.needsUpgrade()) {
				DictSearchClient.getInstance().querySearchById(
						10005, wordInfo.id,
						5L, this);
				xiangjieFooter.setState(FooterViewOfDetail.STATE_HIDDEN);
			} else {
				xiangjieFooter.setState(FooterViewOfDetail.STATE_UPGRADE);
			}
		} else {
			xiangjieFooter.setState(FooterViewOfDetail.STATE_DOWNLOAD);
		}
		// Content stays hidden until bindXiangjieInfo decides what to show.
		xiangjieContent.setShow(DetailContentView.SHOW_GONE);
	}

	private void setupGuhanyuSection() {
		// Same three-way decision as setupXiangjieSection. Here isUninitialized takes the place of
		// needsUpgrade, and results arrive under tag 10006.
		GuhanyuDatabase db = GuhanyuDatabase.getInstance();
		if (db.isDbExists()) {
			if (!db.isUninitialized()) {
				DictPhraseClient.getInstance().queryPhraseById(
						10006, wordInfo.id,
						5L, this);
				guhanyuFooter.setState(FooterViewOfDetail.STATE_HIDDEN);
			} else {
				guhanyuFooter.setState(FooterViewOfDetail.STATE_UPGRADE);
			}
		} else {
			guhanyuFooter.setState(FooterViewOfDetail.STATE_DOWNLOAD);
		}
		guhanyuContent.setShow(DetailContentView.SHOW_GONE);
	}

	private void setupKangxiSection() {
		KangxiDatabase kangxiDb = KangxiDatabase.getInstance();
		// Unlike xiangjie and guhanyu, a missing kangxi database offers no download footer: the
		// toggle and dot line are hidden and the section is collapsed. When the database needs
		// initialising, the toggle is kept visible so the upgrade footer can be reached.
		// updateToggleVisibility then applies the toggle's current checked state.
		if (kangxiDb.isDbExists()) {
			if (!kangxiDb.isUninitialized()) {
				DictExampleClient.getInstance().queryExampleById(
						10008, wordInfo.id,
						5L, this);
				kangxiFooter.setState(FooterViewOfDetail.STATE_HIDDEN);
			} else {
				kangxiFooter.setState(FooterViewOfDetail.STATE_UPGRADE);
				kangxiToggle.setVisibility(View.VISIBLE);
				updateToggleVisibility(kangxiToggle);
			}
		} else {
			kangxiToggle.setVisibility(View.GONE);
			kangxiToggle.setChecked(true);
			kangxiFooter.setState(FooterViewOfDetail.STATE_HIDDEN);
			kangxiDotLine.setVisibility(View.GONE);
		}
		kangxiContent.setShow(DetailContentView.SHOW_GONE);
	}

	private void setupShuowenSection() {
		// Same flow as setupKangxiSection, using the shuowen database's exists and needsInit
		// checks. Results arrive under tag 10007.
		ShuowenDatabase shuowenDb = ShuowenDatabase.getInstance();
		if (shuowenDb.exists()) {
			if (!shuowenDb.needsInit()) {
				DictRecordClient.getInstance().queryRecordById(
						10007, wordInfo.id,
						5L, this);
				shuowenFooter.setState(FooterViewOfDetail.STATE_HIDDEN);
			} else {
				shuowenFooter.setState(FooterViewOfDetail.STATE_UPGRADE);
				shuowenToggle.setVisibility(View.VISIBLE);
				updateToggleVisibility(shuowenToggle);
			}
		} else {
			shuowenToggle.setVisibility(View.GONE);
			shuowenToggle.setChecked(true);
			shuowenFooter.setState(FooterViewOfDetail.STATE_HIDDEN);
			shuowenDotLine.setVisibility(View.GONE);
		}
		shuowenContent.setShow(DetailContentView.SHOW_GONE);
	}

	private void setupZhujieSection() {
		CharDictDatabase charDb = CharDictDatabase.getInstance();
		// With a usable local character database, the zhujie/wys record (tag 10011) and the word
		// groups (tag 10004) are queried. Both explanation sections stay hidden until the record
		// arrives. Otherwise both toggles are hidden and collapsed, and the content comes from the
		// network instead.
		if (charDb.dbFileExists() && !charDb.isDatabaseEmpty()) {
			// 本地词典库：查询注解、书写释义和词语
			String word = String.valueOf(Character.toChars(wordInfo.id));
			DictationListClient.getInstance().queryDictationById(
					10011, wordInfo.id, 13L,
					this);
			zhujieContent.setShow(DetailContentView.SHOW_GONE);
			wysContent.setShow(DetailContentView.SHOW_GONE);

			DictationListClient.getInstance().queryDictationList(
					10004, word,
					6L,
					this);
		} else {
			// 无本地词典库时从网络获取
			zhujieToggle.setVisibility(View.GONE);
			zhujieToggle.setChecked(true);
			zhujieDotLine.setVisibility(View.GONE);
			wysToggle.setVisibility(View.GONE);
			wysToggle.setChecked(true);
			wysDotLine.setVisibility(View.GONE);

			requestZhujieWys();
			loadCizuLists();
		}
	}

	private void loadCizuLists() {
		// Sends two list requests that differ only in wtype. wtype 1 fills the word list through
		// showCiyuGroups, and wtype 2 fills the idiom list through showChengyuGroups. Each asks
		// for page 1 of 20 items from position 0. Each is signed with an MD5 hex token of the
		// character joined to a fixed string.
		String token = DisplayUtils.md5Hex(
				(DisplayUtils.codePointToString(wordInfo.id)
						+ "1200YOUR_API_SECRET").getBytes());

		String url = "https://dict.example/cizu/list.do?";
		url = UrlUtil.setUrlParam(url, "word", DisplayUtils.codePointToString(wordInfo.id));
		url = UrlUtil.setUrlParam(url, "pos", String.valueOf(0));
		url = UrlUtil.setUrlParam(url, "page", String.valueOf(1));
		url = UrlUtil.setUrlParam(url, "size", String.valueOf(20));
		url = UrlUtil.setUrlParam(url, "token", token);
		url = UrlUtil.setUrlParam(url, "wtype", String.valueOf(1));

		DictCiYuListRequest getCiyuRequest = new DictCiYuListRequest(url,
				new Response.Listener<DictCiYuListRequest.CizuList>() {
					@Override
					public void onResponse(DictCiYuListRequest.CizuList response) {
						showCiyuGroups(response.data);
					}
				}, new Response.ErrorListener() {
			// Errors are ignored, so on failure the matching list simply stays empty.
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});
		// Tagged so that onDestroy can cancel this request along with the idiom request.
		getCiyuRequest.setTag(requestTag);
		getCiyuRequest.execute();

		token = DisplayUtils.md5Hex(
				(DisplayUtils.codePointToString(wordInfo.id)
						+ "1200YOUR_API_SECRET").getBytes());

		url = "https://dict.example/cizu/list.do?";
		url = UrlUtil.setUrlParam(url, "word", DisplayUtils.codePointToString(wordInfo.id));
		url = UrlUtil.setUrlParam(url, "pos", String.valueOf(0));
		url = UrlUtil.setUrlParam(url, "page", String.valueOf(1));
		url = UrlUtil.setUrlParam(url, "size", String.valueOf(20));
		url = UrlUtil.setUrlParam(url, "token", token);
		url = UrlUtil.setUrlParam(url, "wtype", String.valueOf(2));

		DictCiYuListRequest getChengyuRequest = new DictCiYuListRequest(url,
				new Response.Listener<DictCiYuListRequest.CizuList>() {
					@Override
					public void onResponse(DictCiYuListRequest.CizuList response) {

						showChengyuGroups(response.data);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});
		getChengyuRequest.setTag(requestTag);
		getChengyuRequest.execute();
	}

	private void bindWordInfo() {
		// Readings are separated by '#'. For example, "hǎo#hào" gives buttons labelled "[hǎo]" and
		// "[hào]", whose tags keep the bare readings for the voice lookup. Buttons past the last
		// reading keep their layout visibility.
		if (!TextUtils.isEmpty(wordInfo.pinyinList)) {
			String[] pinyinArray = wordInfo.pinyinList.split("#");
			for (int i = 0; i < pinyinArray.length; i++) {
				String pinyinLabel = "[" + pinyinArray[i] + "]";
				pinyinButtons[i].setTag(pinyinArray[i]);
				pinyinButtons[i].setText(pinyinLabel);
				pinyinButtons[i].setVisibility(View.VISIBLE);
			}
		}
		radicalView.setText(wordInfo.radical);
		structureView.setText(getStructureText(wordInfo.structure));
		// Radicals for which DisplayUtils.startsWithPlainChar holds switch to a different cached
		// typeface from TypefaceCache.
		if (DisplayUtils.startsWithPlainChar(wordInfo.radical)) {
			radicalView.setTypeface(TypefaceCache.getTypeface(this, 3));
		}
		String bihua = resources.getString(R.string.dict_bihua);
		// Both counts are formatted with the same dict_bihua format resource.
		strokeCountView.setText(String.format(bihua, wordInfo.totalStrokes));
		extraStrokeView.setText(String.format(bihua, wordInfo.outsideStrokes));
	}

	private void bindXiangjieInfo() {
		// An id of 0 means there is no entry: the toggle is hidden and forced to collapsed.
		// Otherwise the footer is hidden, and content loads only if the section is already
		// expanded. Either way, updateToggleVisibility then applies the toggle's checked state.
		xiangjieContent.setOnWebViewLoadFinishedListener(this);
		if (xiangjieInfo.id == 0) {
			xiangjieToggle.setVisibility(View.GONE);
			xiangjieToggle.setChecked(true);
			xiangjieContent.setShow(DetailContentView.SHOW_GONE);
		} else {
			xiangjieToggle.setVisibility(View.VISIBLE);
			xiangjieFooter.setState(FooterViewOfDetail.STATE_HIDDEN);
			loadXiangjieContent();
		}
		updateToggleVisibility(xiangjieToggle);
	}

	private void bindGuhanyuInfo() {
		// Same decision as bindXiangjieInfo, keyed on rowId.
		guhanyuContent.setOnWebViewLoadFinishedListener(this);
		if (guhanyuInfo.rowId == 0) {
			guhanyuToggle.setVisibility(View.GONE);
			guhanyuToggle.setChecked(true);
			guhanyuContent.setShow(DetailContentView.SHOW_GONE);
		} else {
			guhanyuToggle.setVisibility(View.VISIBLE);
			guhanyuFooter.setState(FooterViewOfDetail.STATE_HIDDEN);
			loadGuhanyuContent();
		}
		updateToggleVisibility(guhanyuToggle);
	}

	private void bindKangxiInfo() {
		// Same decision as bindXiangjieInfo, keyed on rowId.
		kangxiContent.setOnWebViewLoadFinishedListener(this);
		if (kangxiInfoEntry.rowId == 0) {
			kangxiToggle.setVisibility(View.GONE);
			kangxiToggle.setChecked(true);
			kangxiContent.setShow(DetailContentView.SHOW_GONE);
		} else {
			kangxiToggle.setVisibility(View.VISIBLE);
			kangxiFooter.setState(FooterViewOfDetail.STATE_HIDDEN);
			loadKangxiContent();
		}
		updateToggleVisibility(kangxiToggle);
	}

	private void applyZhujieInfo(DictWordDetailTable.ZhujieWysInfo zhujieWysInfo) {
		// Called both for the local query and for the network response. With no zhujie text, the
		// toggle stays visible and the empty-state view is shown in place of content. With text,
		// the empty view's children are removed and the content loads if the section is expanded.
		zhujieContent.setOnWebViewLoadFinishedListener(this);
		if (zhujieWysInfo == null || TextUtils.isEmpty(zhujieWysInfo.zhujie)) {
			zhujieToggle.setVisibility(View.VISIBLE);
			zhujieContent.setShow(DetailContentView.SHOW_GONE);
			zhujieEmptyView.setVisibility(View.VISIBLE);
		} else {
			zhujieToggle.setVisibility(View.VISIBLE);
			zhujieEmptyView.removeAllViews();
			loadZhujieContent();
		}
		updateToggleVisibility(zhujieToggle);
	}

	private void applyWysInfo(DictWordDetailTable.ZhujieWysInfo wysInfo) {
		// Without wys text, the wys section is hidden and collapsed. The zhujie, xiangjie and
		// guhanyu sections are then expanded wherever their toggles are visible, so the page opens
		// on other explanations. With text, wys is shown expanded.
		wysContent.setOnWebViewLoadFinishedListener(this);
		if (wysInfo == null || TextUtils.isEmpty(wysInfo.wys)) {
			wysToggle.setVisibility(View.GONE);
			wysToggle.setChecked(true);
			wysContent.setShow(DetailContentView.SHOW_GONE);
			if (zhujieToggle.getVisibility() == View.VISIBLE) {
				zhujieToggle.setChecked(false);
			}
			if (xiangjieToggle.getVisibility() == View.VISIBLE) {
				xiangjieToggle.setChecked(false);
			}
			if (guhanyuToggle.getVisibility() == View.VISIBLE) {
				guhanyuToggle.setChecked(false);
			}
		} else {
			wysToggle.setVisibility(View.VISIBLE);
			// setChecked(false) can itself fire updateToggleVisibility, which calls
			// loadWysContent. The loaded flag keeps the explicit call below from loading a second
			// time.
			wysToggle.setChecked(false);
			loadWysContent();
		}
		updateToggleVisibility(wysToggle);
	}

	private void bindShuowenInfo() {
		shuowenContent.setOnWebViewLoadFinishedListener(this);
		if (shuowenInfo.rowId == 0) {
			shuowenToggle.setVisibility(View.GONE);
			shuowenToggle.setChecked(true);
			shuowenContent.setShow(DetailContentView.SHOW_GONE);
		} else {
			shuowenToggle.setVisibility(View.VISIBLE);
			shuowenFooter.setState(FooterViewOfDetail.STATE_HIDDEN);
			loadShuowenContent();
		}
		updateToggleVisibility(shuowenToggle);
	}

	// 各段内容只在展开时加载一次
	private void loadWysContent() {
		if (!isWysLoaded && zhujieWysInfo != null && !TextUtils.isEmpty(zhujieWysInfo.wys)
				&& !wysToggle.isChecked()) {
			isWysLoaded = true;
			// The markup handed over is the ResourcePaths result for the text followed by the text
			// itself. Each section uses its own ResourcePaths method.
			String html = ResourcePaths.getWordDbPath(this, zhujieWysInfo.wys) + zhujieWysInfo.wys;
			wysContent.setWebContent(html);
			wysContent.setShow(DetailContentView.SHOW_VISIBLE);
		}
	}

	private void loadZhujieContent() {
		// Same guard as loadWysContent, applied to the zhujie text.
		if (!isZhujieLoaded && zhujieWysInfo != null && !TextUtils.isEmpty(zhujieWysInfo.zhujie)
				&& !zhujieToggle.isChecked()) {
			isZhujieLoaded = true;
			String html = ResourcePaths.getWordDbPath(this, zhujieWysInfo.zhujie) + zhujieWysInfo.zhujie;
			zhujieContent.setWebContent(html);
			zhujieContent.setShow(DetailContentView.SHOW_VISIBLE);
		}
	}

	private void loadXiangjieContent() {
		// Same guard, applied to the xiangjie record's zhujie field and built with getSoundDbPath.
		if (!isXiangjieLoaded && xiangjieInfo != null && !TextUtils.isEmpty(xiangjieInfo.zhujie)
				&& !xiangjieToggle.isChecked()) {
			isXiangjieLoaded = true;
			String html = ResourcePaths.getSoundDbPath(this, xiangjieInfo.zhujie) + xiangjieInfo.zhujie;
			xiangjieContent.setWebContent(html);
			xiangjieContent.setShow(DetailContentView.SHOW_VISIBLE);
		}
	}

	private void loadGuhanyuContent() {
		// Same guard, applied to the guhanyu annotation and built with getSentenceDbPath.
		if (!isGuhanyuLoaded && guhanyuInfo != null && !TextUtils.isEmpty(guhanyuInfo.annotation)
				&& !guhanyuToggle.isChecked()) {
			isGuhanyuLoaded = true;
			String html = ResourcePaths.getSentenceDbPath(this, guhanyuInfo.annotation) + guhanyuInfo.annotation;
			guhanyuContent.setWebContent(html);
			guhanyuContent.setShow(DetailContentView.SHOW_VISIBLE);
		}
	}

	private void loadKangxiContent() {
		// Same guard, applied to the kangxi annotation and built with getStyleDbPath.
		if (!isKangxiLoaded && kangxiInfoEntry != null && !TextUtils.isEmpty(kangxiInfoEntry.annotation)
				&& !kangxiToggle.isChecked()) {
			isKangxiLoaded = true;
			String html = ResourcePaths.getStyleDbPath(this, kangxiInfoEntry.annotation) + kangxiInfoEntry.annotation;
			kangxiContent.setWebContent(html);
			kangxiContent.setShow(DetailContentView.SHOW_VISIBLE);
		}
	}

	private void loadShuowenContent() {
		// Same guard, applied to the shuowen annotation and built with getGrammarDbPath.
		if (!isShuowenLoaded && shuowenInfo != null && !TextUtils.isEmpty(shuowenInfo.annotation)
				&& !shuowenToggle.isChecked()) {
			isShuowenLoaded = true;
			String html = ResourcePaths.getGrammarDbPath(this, shuowenInfo.annotation) + shuowenInfo.annotation;
			shuowenContent.setWebContent(html);
			shuowenContent.setShow(DetailContentView.SHOW_VISIBLE);
		}
	}

	private void showChengyuGroups(List<String> cizuGroups) {
		// Sorts the response in place by code-point count, shortest first. It then keeps only
		// entries that start with '@' and are longer than four code points, with the '@' stripped.
		// For example, ["@一心一意", "天下", "@三个"] sorts to "天下", "@三个", "@一心一意" and yields only
		// "一心一意", because "@三个" has three code points.
		if (cizuGroups != null && cizuGroups.size() > 0) {
			List<CizuContentView.CiInfo> cizuInfos = new ArrayList<>();
			// Collections.sort is stable, so entries of equal length keep the order in which the
			// server sent them.
			Collections.sort(cizuGroups, new Comparator() {

				@Override
				public int compare(Object lhs, Object rhs) {
					return compareWords((String) lhs, (String) rhs);
				}

				private int compareWords(String lhs, String rhs) {
					int res = 0;
					int lhsCnt = DisplayUtils.countCodePoints(lhs);
					int rhsCnt = DisplayUtils.countCodePoints(rhs);
					if (lhsCnt == rhsCnt) {
						res = 0;
					} else if (lhsCnt > rhsCnt) {
						res = 1;
					} else {
						res = -1;
					}
					return res;
				}
			});
			CizuContentView.CiInfo ciInfo = new CizuContentView.CiInfo();
			ciInfo.words = new ArrayList<>();
			for (String word : cizuGroups) {
				if (word.startsWith("@")) {
					if (DisplayUtils.countCodePoints(word) > 4) {
						ciInfo.words.add(word.substring(1));
					}
				}
			}
			// Everything goes into a single CiInfo group.
			cizuInfos.add(ciInfo);
			chengyuContentView.setCiInfo(cizuInfos);
		}
	}

	private void showCiyuGroups(List<String> cizuGroups) {
		// Same ordering as showChengyuGroups, but every entry is kept unchanged, any '@' prefix
		// included, in a single group.
		if (cizuGroups != null && cizuGroups.size() > 0) {
			List<CizuContentView.CiInfo> cizuInfos = new ArrayList<>();
			Collections.sort(cizuGroups, new Comparator() {

				@Override
				public int compare(Object lhs, Object rhs) {
					return compareWords((String) lhs, (String) rhs);
				}

				private int compareWords(String lhs, String rhs) {
					int res = 0;
					int lhsCnt = DisplayUtils.countCodePoints(lhs);
					int rhsCnt = DisplayUtils.countCodePoints(rhs);
					if (lhsCnt == rhsCnt) {
						res = 0;
					} else if (lhsCnt > rhsCnt) {
						res = 1;
					} else {
						res = -1;
					}
					return res;
				}
			});
			CizuContentView.CiInfo ciInfo = new CizuContentView.CiInfo();
			ciInfo.words = new ArrayList<>();
			for (String word : cizuGroups) {
				ciInfo.words.add(word);
			}
			cizuInfos.add(ciInfo);
			ciyuContentView.setCiInfo(cizuInfos);
		}
	}

	private void bindCiyuGroups() {
		// Splits each local group into words and idioms. An entry starting with '@' and longer
		// than four code points becomes an idiom without the prefix. Shorter '@' entries are
		// dropped, and all other entries are words. Each non-empty group adds one CiInfo to each
		// list at the same position, so the two views stay aligned group by group even when one
		// side ends up empty.
		if (zhujieCiyuGroups.size() > 0) {
			List<CizuContentView.CiInfo> ciyuInfos = new ArrayList<>();
			List<CizuContentView.CiInfo> chengyuInfos = new ArrayList<>();
			for (CiyuGroupQuery.CiyuGroupItem ciyuGroupItem : zhujieCiyuGroups) {
				Collections.sort(ciyuGroupItem.words, new Comparator() {

					@Override
					public int compare(Object lhs, Object rhs) {
						return compareWords((String) lhs, (String) rhs);
					}

					private int compareWords(String lhs, String rhs) {
						int res = 0;
						int lhsCnt = DisplayUtils.countCodePoints(lhs);
						int rhsCnt = DisplayUtils.countCodePoints(rhs);
						if (lhsCnt == rhsCnt) {
							res = 0;
						} else if (lhsCnt > rhsCnt) {
							res = 1;
						} else {
							res = -1;
						}
						return res;
					}
				});
				if (ciyuGroupItem.words != null && ciyuGroupItem.words.size() > 0) {
					CizuContentView.CiInfo ciyuInfo = new CizuContentView.CiInfo();
					CizuContentView.CiInfo chengyuInfo = new CizuContentView.CiInfo();
					chengyuInfo.words = new ArrayList<>();
					ciyuInfo.words = new ArrayList<>();
					for (String word : ciyuGroupItem.words) {
						// 以 @ 开头的是成语
						if (word.startsWith("@")) {
							if (DisplayUtils.countCodePoints(word) > 4) {
								chengyuInfo.words.add(word.substring(1));
							}
						} else {
							ciyuInfo.words.add(word);
						}
					}
					ciyuInfos.add(ciyuInfo);
					chengyuInfos.add(chengyuInfo);
				}
			}
			ciyuContentView.setCiInfo(ciyuInfos);
			chengyuContentView.setCiInfo(chengyuInfos);
		}
	}

	private void openStrokeOrderPage() {
		// Does nothing for characters without a stroke animation.
		if (wordInfo.isMovie) {
			Intent intent = new Intent(this, BiShunActivity.class);
			intent.putExtra("id", wordInfo.id);
			startActivity(intent);
		}
	}

	/**
	 * 开始语音包下载
	 */
	private void startVoiceDownload() {
		if (DictResourceManager.isTaskRunning("voice")) {
			// While a voice download runs, the format string receives voiceDownloadProgress and a
			// '%' is appended, so a progress of 42 shows as the message followed by "42%".
			ToastFacade.makeToast(this,
					String.format(getResources().getString(R.string.dict_package_downloading_voice),
							voiceDownloadProgress)
							+ "%", Toast.LENGTH_SHORT)
					.show();
		} else {
			final int titleId;
			// Mobile data is tested before general connectivity, so its title is chosen whenever
			// it applies. With neither connection the user gets a toast and no dialog.
			if (NetworkUtils.isMobileConnected(this)) {
				titleId = R.string.dict_mobiledata_download_voice_package;
			} else if (NetworkUtils.isNetworkConnected(this)) {
				titleId = R.string.dict_wifi_download_voice;
			} else {
				ToastFacade.makeToastFromRes(this, R.string.network_not_connect,
						Toast.LENGTH_SHORT).show();
				return;
			}
			final CommonAlertDialog dialog = new CommonAlertDialog(DetailActivity.this);
			dialog.setTitleRes(titleId);
			dialog.setCancelTextRes(R.string.no);
			dialog.setOkTextRes(R.string.yes);
			dialog.setCancelClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setOkClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The download starts only when DisplayUtils reports enough space. The dialog
					// closes in either case, and nothing is shown when space is short.
					if (DisplayUtils.hasEnoughSpaceToDownload(DetailActivity.this, "voice")) {
						DownloadRequest request = new DownloadRequest();
						request.setResource("voice");
						DictResourceManager.getInstance().startDownload(DetailActivity.this,
								request, false);
						ToastFacade.makeToastFromRes(DetailActivity.this,
								R.string.dict_package_download_start,
								Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * 语音包升级
	 */
	private void startVoiceUpgrade() {
		// Same flow as startVoiceDownload but with upgrade titles. A voice task already running
		// gets a plain toast without progress. Confirming starts the same "voice" download
		// request.
		if (DictResourceManager.isTaskRunning("voice")) {
			ToastFacade.makeToastFromRes(this, R.string.dict_package_downloading_before_dialog,
					Toast.LENGTH_SHORT).show();
		} else {
			final int titleId;
			if (NetworkUtils.isMobileConnected(this)) {
				titleId = R.string.dict_mobiledata_upgrade_voice_package;
			} else if (NetworkUtils.isNetworkConnected(this)) {
				titleId = R.string.dict_wifi_upgrade_voice;
			} else {
				ToastFacade.makeToastFromRes(this, R.string.network_not_connect,
						Toast.LENGTH_SHORT).show();
				return;
			}
			final CommonAlertDialog dialog = new CommonAlertDialog(DetailActivity.this);
			dialog.setTitleRes(titleId);
			dialog.setCancelTextRes(R.string.no);
			dialog.setOkTextRes(R.string.yes);
			dialog.setCancelClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setOkClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (DisplayUtils.hasEnoughSpaceToDownload(DetailActivity.this, "voice")) {
						DownloadRequest request = new DownloadRequest();
						request.setResource("voice");
						DictResourceManager.getInstance().startDownload(DetailActivity.this,
								request, false);
						ToastFacade.makeToastFromRes(DetailActivity.this,
								R.string.dict_package_download_start,
								Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	private String getStructureText(int structure) {
		// Maps structure codes 1 to 9 to labels. Any other value is logged and yields an empty
		// string, which leaves the structure view blank.
		String struct = "";
		switch (structure) {
			case 1:
				struct = getResources().getString(R.string.dict_jiegou_single);
				break;
			case 2:
				struct = getResources().getString(R.string.dict_jiegou_up_down);
				break;
			case 3:
				struct = getResources().getString(R.string.dict_jiegou_up_middle_down);
				break;
			case 4:
				struct = getResources().getString(R.string.dict_jiegou_left_right);
				break;
			case 5:
				struct = getResources().getString(R.string.dict_jiegou_left_and_right);
				break;
			case 6:
				struct = getResources().getString(R.string.dict_jiegou_half_rounded);
				break;
			case 7:
				struct = getResources().getString(R.string.dict_jiegou_all_rounded);
				break;
			case 8:
				struct = getResources().getString(R.string.dict_jiegou_nest);
				break;
			case 9:
				struct = getResources().getString(R.string.dict_jiegou_grade);
				break;
			default:
				Logger2.logUnknownWhat(structure);
				break;
		}
		return struct;
	}

	private void initToggleStates() {
		// Checked means collapsed, so only wys and the two word lists start expanded. The
		// listeners are already attached, so each change of state fires updateToggleVisibility.
		// The loads it triggers do nothing yet, because no query has been started.
		wysToggle.setChecked(false);
		zhujieToggle.setChecked(true);
		xiangjieToggle.setChecked(true);
		guhanyuToggle.setChecked(true);
		kangxiToggle.setChecked(true);
		shuowenToggle.setChecked(true);
		ciyuToggle.setChecked(false);
		chengyuToggle.setChecked(false);
	}

	private void updateToggleVisibility(ToggleButton toggle) {
		// Collapsing hides a section's content, dot line and footer or empty view. Expanding shows
		// them and calls the section's load method, which acts only on the first expansion with
		// data present. The word-list sections just show or hide their views and "more" buttons,
		// since their lists are filled when results arrive.
		if (toggle.isChecked()) { // 收起
			if (toggle.equals(zhujieToggle)) {
				zhujieContent.setVisibility(View.GONE);
				zhujieDotLine.setVisibility(View.GONE);
				zhujieEmptyView.setVisibility(View.GONE);
			} else if (toggle.equals(xiangjieToggle)) {
				xiangjieContent.setVisibility(View.GONE);
				xiangjieDotLine.setVisibility(View.GONE);
				xiangjieFooter.setVisibility(View.GONE);
			} else if (toggle.equals(guhanyuToggle)) {
				guhanyuContent.setVisibility(View.GONE);
				guhanyuDotLine.setVisibility(View.GONE);
				guhanyuFooter.setVisibility(View.GONE);
			} else if (toggle.equals(kangxiToggle)) {
				kangxiContent.setVisibility(View.GONE);
				kangxiDotLine.setVisibility(View.GONE);
				kangxiFooter.setVisibility(View.GONE);
			} else if (toggle.equals(shuowenToggle)) {
				shuowenContent.setVisibility(View.GONE);
				shuowenDotLine.setVisibility(View.GONE);
				shuowenFooter.setVisibility(View.GONE);
			} else if (toggle.equals(wysToggle)) {
				wysContent.setVisibility(View.GONE);
				wysDotLine.setVisibility(View.GONE);
			} else if (toggle.equals(ciyuToggle)) {
				ciyuMoreButton.setVisibility(View.GONE);
				ciyuContentView.setVisibility(View.GONE);
				ciyuDotLine.setVisibility(View.GONE);
			} else if (toggle.equals(chengyuToggle)) {
				chengyuMoreButton.setVisibility(View.GONE);
				chengyuContentView.setVisibility(View.GONE);
				chengyuDotLine.setVisibility(View.GONE);
			}
		} else { // 展开
			if (toggle.equals(zhujieToggle)) {
				zhujieContent.setVisibility(View.VISIBLE);
				zhujieDotLine.setVisibility(View.VISIBLE);
				zhujieEmptyView.setVisibility(View.VISIBLE);
				loadZhujieContent();
			} else if (toggle.equals(xiangjieToggle)) {
				xiangjieContent.setVisibility(View.VISIBLE);
				xiangjieDotLine.setVisibility(View.VISIBLE);
				xiangjieFooter.setVisibility(View.VISIBLE);
				loadXiangjieContent();
			} else if (toggle.equals(guhanyuToggle)) {
				guhanyuContent.setVisibility(View.VISIBLE);
				guhanyuDotLine.setVisibility(View.VISIBLE);
				guhanyuFooter.setVisibility(View.VISIBLE);
				loadGuhanyuContent();
			} else if (toggle.equals(kangxiToggle)) {
				kangxiContent.setVisibility(View.VISIBLE);
				kangxiDotLine.setVisibility(View.VISIBLE);
				kangxiFooter.setVisibility(View.VISIBLE);
				loadKangxiContent();
			} else if (toggle.equals(shuowenToggle)) {
				shuowenContent.setVisibility(View.VISIBLE);
				shuowenDotLine.setVisibility(View.VISIBLE);
				shuowenFooter.setVisibility(View.VISIBLE);
				loadShuowenContent();
			} else if (toggle.equals(wysToggle)) {
				wysContent.setVisibility(View.VISIBLE);
				wysDotLine.setVisibility(View.VISIBLE);
				loadWysContent();
			} else if (toggle.equals(ciyuToggle)) {
				ciyuMoreButton.setVisibility(View.VISIBLE);
				ciyuContentView.setVisibility(View.VISIBLE);
				ciyuDotLine.setVisibility(View.VISIBLE);
			} else if (toggle.equals(chengyuToggle)) {
				chengyuMoreButton.setVisibility(View.VISIBLE);
				chengyuContentView.setVisibility(View.VISIBLE);
				chengyuDotLine.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Tab taps only move the pager. The tab colours and the thumb animation then follow from
	 * PageChangeListener.
	 */
	private class TabClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.equals(explanationTab)) {
				viewPager.setCurrentItem(0);
				ErrorReporter.reportEvent(DetailActivity.this, "dict_detail_shiyi_click");
			} else if (v.equals(ciyuTab)) {
				viewPager.setCurrentItem(1);
				ErrorReporter.reportEvent(DetailActivity.this, "dict_detail_zuci_click");
			}
		}
	}

	/**
	 * Handles pinyin buttons through raw touches. ACTION_DOWN returns true so the button keeps
	 * receiving the gesture, and shows a pressed colour. ACTION_UP restores the colour and acts.
	 */
	private class VoiceButtonTouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.color.dict_gray_f6f6f6);
					return true;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(android.R.color.transparent);
					ErrorReporter.reportEvent(DetailActivity.this, "dict_detail_voice_click");
					// The order matters. A missing voice database offers a download, an outdated
					// one offers an upgrade, and only a current one plays. The button tag holds
					// the reading set in bindWordInfo, which Transcoder converts into the key
					// passed to playVoice.
					if (!VoiceDatabase.getInstance().databaseExists()) {
						startVoiceDownload();
					} else if (VoiceDatabase.getInstance().needsUpgrade()) {
						startVoiceUpgrade();
					} else {
						String pinyinForFilter = Transcoder.translate((String) v.getTag());
						VoicePlayer voicePlayer = new VoicePlayer();
						// isVoicePlaying turns on at start and off at completion, and the volume
						// dialog is dismissed at completion.
						voicePlayer.setListener(new VoicePlayer.PlayListener() {
							@Override
							public void onStart() {
								isVoicePlaying = true;
							}

							@Override
							public void onComplete() {
								isVoicePlaying = false;
								dismissVolumeDialog();
							}
						});
						voicePlayer.playVoice(pinyinForFilter);
						setVolumeDialogEnabled(true);
					}
					break;
				default:
					break;
			}

			return false;
		}

	}


	/**
	 * Serves the two prebuilt pages from pageViews. Because instantiateItem returns the view
	 * itself, isViewFromObject can compare by identity. No adapter state is saved or restored.
	 */
	private class ContentPagerAdapter extends PagerAdapter {

		public ContentPagerAdapter() {
			super();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	private class ToggleCheckedListener implements OnCheckedChangeListener {
		/**
		 * Every toggle change, from the user or from code, goes through updateToggleVisibility.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ToggleButton toggleButton = (ToggleButton) buttonView;
			updateToggleVisibility(toggleButton);
		}

	}

	/**
	 * Keeps the section footers in step with package downloads. Start, step and pause events are
	 * acted on only when param_download_background is explicitly false; a missing extra counts as
	 * background. Finish events are handled whatever that extra says.
	 */
	private class DownloadStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.kk.union.action.broadcast_delete_finished")) {
				// 删除完成时无需刷新
			} else if (action.equals("com.kk.union.action.broadcast_download_start")) {
				// A start resets progress to 0 and shows the downloading state for the matching
				// package name. The names are the ones given in setupFooterViews.
				final boolean isBackground = intent.getBooleanExtra("param_download_background", true);
				if (!isBackground) {
					final String resName = intent.getStringExtra("param_download_resname");
					if (resName.equals("kkunion_xiangjie")) {
						xiangjieFooter.setDownloadProgress(0);
						xiangjieFooter.setState(FooterViewOfDetail.STATE_DOWNLOADING);
					} else if (resName.equals("kkunion_guhanyu")) {
						guhanyuFooter.setDownloadProgress(0);
						guhanyuFooter.setState(FooterViewOfDetail.STATE_DOWNLOADING);
					} else if (resName.equals("kkunion_kangxi")) {
						kangxiFooter.setDownloadProgress(0);
						kangxiFooter.setState(FooterViewOfDetail.STATE_DOWNLOADING);
					} else if (resName.equals("kkunion_shuowen")) {
						shuowenFooter.setDownloadProgress(0);
						shuowenFooter.setState(FooterViewOfDetail.STATE_DOWNLOADING);
					}
				}
			} else if (action.equals("com.kk.union.action.broadcast_download_step")) {
				final boolean isBackground = intent.getBooleanExtra("param_download_background", true);
				if (!isBackground) {
					// Step events carry a progress value that is shown directly. For the voice
					// package it is only stored, for the toast in startVoiceDownload.
					final int downloadSize = intent.getIntExtra("param_download_step", 0);
					final String resName = intent.getStringExtra("param_download_resname");
					if (resName.equals("kkunion_xiangjie")) {
						xiangjieFooter.setDownloadProgress(downloadSize);
						xiangjieFooter.setState(FooterViewOfDetail.STATE_DOWNLOADING);
					} else if (resName.equals("kkunion_guhanyu")) {
						guhanyuFooter.setDownloadProgress(downloadSize);
						guhanyuFooter.setState(FooterViewOfDetail.STATE_DOWNLOADING);
					} else if (resName.equals("kkunion_kangxi")) {
						kangxiFooter.setDownloadProgress(downloadSize);
						kangxiFooter.setState(FooterViewOfDetail.STATE_DOWNLOADING);
					} else if (resName.equals("kkunion_shuowen")) {
						shuowenFooter.setDownloadProgress(downloadSize);
						shuowenFooter.setState(FooterViewOfDetail.STATE_DOWNLOADING);
					} else if (resName.equals("voice")) {
						voiceDownloadProgress = downloadSize;
					}
				}
			} else if (action.equals("com.kk.union.action.broadcast_download_paused")) {
				final boolean isBackground = intent.getBooleanExtra("param_download_background", true);
				if (!isBackground) {
					final String resName = intent.getStringExtra("param_download_resname");
					if (resName.equals("kkunion_xiangjie")) {
						// After a pause, the footer goes back to upgrade if a database file is
						// present, otherwise to download.
						xiangjieFooter.setDownloadProgress(0);
						if (XiangjieDatabase.getInstance().databaseExists()) {
							xiangjieFooter.setState(FooterViewOfDetail.STATE_UPGRADE);
						} else {
							xiangjieFooter.setState(FooterViewOfDetail.STATE_DOWNLOAD);
						}
					} else if (resName.equals("kkunion_guhanyu")) {
						guhanyuFooter.setDownloadProgress(0);
						if (GuhanyuDatabase.getInstance().isDbExists()) {
							guhanyuFooter.setState(FooterViewOfDetail.STATE_UPGRADE);
						} else {
							guhanyuFooter.setState(FooterViewOfDetail.STATE_DOWNLOAD);
						}
					} else if (resName.equals("kkunion_kangxi")) {
						kangxiFooter.setDownloadProgress(0);
						if (KangxiDatabase.getInstance().isDbExists()) {
							kangxiFooter.setState(FooterViewOfDetail.STATE_UPGRADE);
						} else {
							kangxiFooter.setState(FooterViewOfDetail.STATE_DOWNLOAD);
						}
					} else if (resName.equals("kkunion_shuowen")) {
						shuowenFooter.setDownloadProgress(0);
						if (ShuowenDatabase.getInstance().exists()) {
							shuowenFooter.setState(FooterViewOfDetail.STATE_UPGRADE);
						} else {
							shuowenFooter.setState(FooterViewOfDetail.STATE_DOWNLOAD);
						}
					} else if (resName.equals("voice")) {
						voiceDownloadProgress = 0;
					}
				}
			} else if (action.equals("com.kk.union.action.broadcast_download_finished")) {
				final boolean isSuccess = intent.getBooleanExtra("param_download_result", false);
				final String resName = intent.getStringExtra("param_download_resname");
				if (resName.equals("kkunion_xiangjie")) {
					// On success, the section is expanded and its setup rerun, which queries the
					// new database and hides the footer. On failure, progress resets and the
					// footer goes back to upgrade or download.
					if (isSuccess) {
						xiangjieToggle.setChecked(false);
						setupXiangjieSection();
					} else {
						xiangjieFooter.setDownloadProgress(0);
						if (XiangjieDatabase.getInstance().databaseExists()) {
							xiangjieFooter.setState(FooterViewOfDetail.STATE_UPGRADE);
						} else {
							xiangjieFooter.setState(FooterViewOfDetail.STATE_DOWNLOAD);
						}
					}
				} else if (resName.equals("kkunion_guhanyu")) {
					if (isSuccess) {
						guhanyuToggle.setChecked(false);
						setupGuhanyuSection();
					} else {
						guhanyuFooter.setDownloadProgress(0);
						if (GuhanyuDatabase.getInstance().isDbExists()) {
							guhanyuFooter.setState(FooterViewOfDetail.STATE_UPGRADE);
						} else {
							guhanyuFooter.setState(FooterViewOfDetail.STATE_DOWNLOAD);
						}
					}
				} else if (resName.equals("kkunion_kangxi")) {
					if (isSuccess) {
						kangxiToggle.setChecked(false);
						setupKangxiSection();
					} else {
						// For kangxi and shuowen, a failed download changes the footer only when
						// the database exists.
						kangxiFooter.setDownloadProgress(0);
						if (KangxiDatabase.getInstance().isDbExists()) {
							kangxiFooter.setState(FooterViewOfDetail.STATE_UPGRADE);
						}
					}
				} else if (resName.equals("kkunion_shuowen")) {
					if (isSuccess) {
						shuowenToggle.setChecked(false);
						setupShuowenSection();
					} else {
						shuowenFooter.setDownloadProgress(0);
						if (ShuowenDatabase.getInstance().exists()) {
							shuowenFooter.setState(FooterViewOfDetail.STATE_UPGRADE);
						}
					}
				} else if (resName.equals("voice")) {
					voiceDownloadProgress = 0;
				}
			}
		}
	}

	private class ChengyuTagClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Opens the tapped idiom through the launcher with type 2. tagClickInProgress drops
			// further taps until onLaunched clears it, and empty tags are ignored.
			String ci = (String) v.getTag();
			if (!TextUtils.isEmpty(ci) && !tagClickInProgress) {
				tagClickInProgress = true;
				tagClickHandler.openDetail(ci, 2, true);
				ErrorReporter.reportEvent(DetailActivity.this, "dict_detail_chengyu_btn_click");
			}
		}

	}

	private class CiyuTagClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Opens the tapped word through the launcher with type 1, under the same single-launch
			// guard as the idiom listener.
			String ci = (String) v.getTag();
			if (!TextUtils.isEmpty(ci) && !tagClickInProgress) {
				tagClickInProgress = true;
				tagClickHandler.openDetail(ci, 1, true);
				ErrorReporter.reportEvent(DetailActivity.this, "dict_detail_ciyu_btn_click");
			}
		}

	}

	@Override
	public void onBackPressed() {
		// When the page was opened from a list, it broadcasts the current index and word globally
		// before closing. wordList.get requires wordListIndex to lie within the list.
		if (wordListSize > 0) {
			Intent intent = new Intent("com.kk.union.action.broadcast_detail_listitem_info");
			intent.putExtra("param_detail_listitem_index", wordListIndex);
			intent.putExtra("param_detail_listitem_words", wordList.get(wordListIndex));
			sendBroadcast(intent);
		}
		super.onBackPressed();
	}

	/**
	 * Set when the first swipe navigation starts and never cleared, because the activity finishes
	 * shortly afterwards.
	 */
	private boolean isNavigating;
	private GestureDetector gestureDetector;
	private int swipeThreshold;
	private Word2 nextCizuItem;
	private Word2 prevCizuItem;

	/**
	 * Detects list-navigation swipes on the pager itself, except on the word-list page. The start
	 * point is taken from the first ACTION_MOVE, since ACTION_DOWN records nothing. A coordinate
	 * of 0 means unset, and any action other than DOWN or MOVE clears both coordinates.
	 */
	private class SwipeTouchListener implements OnTouchListener {

		private float downX = 0, downY = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean consumed = false;
			if (wordListSize > 0) {
				int currentItem = viewPager.getCurrentItem();
				if (currentItem != 1) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							break;
						case MotionEvent.ACTION_MOVE:
							float currentX = event.getX();
							float currentY = event.getY();

							if (downX == 0) {
								downX = event.getX();
							}
							if (downY == 0) {
								downY = event.getY();
							}

							float offsetX = currentX - downX;
							float offsetY = currentY - downY;

							// Only drags that are mostly horizontal count. On the explanation
							// page, a rightward drag beyond swipeThreshold opens the previous
							// entry. With a threshold of 16, a move from x=100 to x=120 gives
							// offsetX 20 and navigates when wordListIndex > 0.
							if (Math.abs(offsetX) > Math.abs(offsetY)) {
								if (currentItem == 0) {
									if (offsetX > swipeThreshold && wordListIndex > 0) {
										navigateToIndex(wordListIndex - 1);
										downX = 0;
										downY = 0;
										consumed = true;
									}
								} else if (currentItem == 2) {
									if (offsetX < -swipeThreshold && wordListIndex < wordList.size() - 1) {
										navigateToIndex(wordListIndex + 1);
										downX = 0;
										downY = 0;
										consumed = true;
									}
								}
							}

							break;
						default:
							downX = 0;
							downY = 0;
							break;
					}
				}
			}
			// Returning true keeps a navigation move from also scrolling the pager.
			return consumed;
		}
	}

	/**
	 * Receives activity-level touches through onTouchEvent. distanceX is positive while the finger
	 * moves left, so the running offset grows during a leftward swipe. A change of direction
	 * restarts the sum.
	 */
	private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
		private float scrollOffset;

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			boolean consumed = true;
			if (Math.abs(distanceX) > Math.abs(distanceY)) {
				if ((scrollOffset > 0 && distanceX < 0) || (scrollOffset < 0 && distanceX > 0)) {
					scrollOffset = 0;
				}
				// With a threshold of 16, scroll steps of 6, 6 and 6 reach 18 and open the next
				// entry. Steps of -10 and -10 reach -20 and open the previous one. Each move
				// happens only if that neighbour exists.
				scrollOffset += distanceX;
				if (scrollOffset > swipeThreshold && wordListIndex < wordList.size() - 1) {
					navigateToIndex(wordListIndex + 1);
					scrollOffset = 0;
					return consumed;
				}
				if (scrollOffset < -swipeThreshold && wordListIndex > 0) {
					navigateToIndex(wordListIndex - 1);
					scrollOffset = 0;
					return consumed;
				}
			}
			// Scrolls that do not navigate go to the default handler, and its result is returned.
			consumed = super.onScroll(e1, e2, distanceX, distanceY);
			return consumed;
		}
	}

	/**
	 * Replaces this page with the entry at index, then finishes after 250 ms so the slide
	 * animation can start first. A single code point reopens this activity with the same list. A
	 * longer entry opens a word page chosen using the prefetched neighbour record.
	 */
	private void navigateToIndex(int index) {
		if (!isNavigating) {
			isNavigating = true;
			String word = wordList.get(index);
			int wordLength = DisplayUtils.countCodePoints(word);
			if (wordLength == 1) {
				Intent intent = new Intent(this, DetailActivity.class);
				intent.putExtra(EXTRA_LIST, wordList);
				intent.putExtra(EXTRA_INDEX, index);
				intent.putExtra(EXTRA_ADD_HISTORY, isAddHistory);
				intent.putExtra(EXTRA_ID, DisplayUtils.getFirstCodePoint(word));
				startActivity(intent);
				if (index > wordListIndex) {
					overridePendingTransition(R.anim.dict_push_left_in,
							R.anim.dict_push_left_out);
				} else if (index < wordListIndex) {
					overridePendingTransition(R.anim.dict_push_right_in,
							R.anim.dict_push_right_out);
				}
			} else if (wordLength > 1) {
				if (index > wordListIndex) {
					if (nextCizuItem == null || nextCizuItem.id == 0) {
						openCizuOnlineDetailByText(index);
					} else if (TextUtils.isEmpty(nextCizuItem.zhujie)) {
						if (FullCikuDatabase.getInstance().isInstalled()
								&& !FullCikuDatabase.getInstance().needsInit()) { //查本地
							openCizuDetail(index, nextCizuItem);
						} else {
							//查网络
							openCizuOnlineDetail(index, nextCizuItem);
						}
					} else {
						openCizuDetail(index, nextCizuItem);
					}
					overridePendingTransition(R.anim.dict_push_left_in,
							R.anim.dict_push_left_out);
				} else if (index < wordListIndex) {
					if (prevCizuItem == null || prevCizuItem.id == 0) {
						openCizuOnlineDetailByText(index);
					} else if (TextUtils.isEmpty(prevCizuItem.zhujie)) {
						if (FullCikuDatabase.getInstance().isInstalled()
								&& !FullCikuDatabase.getInstance().needsInit()) { //查本地
							openCizuDetail(index, prevCizuItem);
						} else {
							//查网络
							openCizuOnlineDetail(index, prevCizuItem);
						}
					} else {
						openCizuDetail(index, prevCizuItem);
					}
					overridePendingTransition(R.anim.dict_push_right_in,
							R.anim.dict_push_right_out);
				} else {
					// Logged when index equals the current position; nothing is launched.
					Logger2.logWarning(word + "  length:" + wordLength);
				}
			}
			// The delayed finish runs whichever branch was taken above.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 250);
		}
	}

	private void openCizuOnlineDetailByText(int index) {
		// Used when no neighbour record exists. It passes the raw list text with type 1.
		Intent nextIntent = new Intent(DetailActivity.this, CizuOnlineDetailActivity.class);
		nextIntent.putExtra("list", wordList);
		nextIntent.putExtra("index", index);
		nextIntent.putExtra("is_add_newword", isAddHistory);
		nextIntent.putExtra("text", wordList.get(index));
		nextIntent.putExtra("cizu_type", 1);
		startActivity(nextIntent);
	}

	private void openCizuOnlineDetail(int index, Word2 cizu) {
		// Forwards the record's text and type to the online page.
		Intent nextIntent;
		nextIntent = new Intent(DetailActivity.this, CizuOnlineDetailActivity.class);
		nextIntent.putExtra("list", wordList);
		nextIntent.putExtra("index", index);
		nextIntent.putExtra("is_add_newword", isAddHistory);
		nextIntent.putExtra("text", cizu.ci);
		nextIntent.putExtra("cizu_type", cizu.type);
		startActivity(nextIntent);
	}

	private void openCizuDetail(int index, Word2 cizu) {
		// Passes the whole record, so the local page can show it without another lookup.
		Intent getCizuIntent = new Intent(DetailActivity.this, CizuDetailActivity.class);
		getCizuIntent.putExtra("list", wordList);
		getCizuIntent.putExtra("index", index);
		getCizuIntent.putExtra("is_add_newword", isAddHistory);
		getCizuIntent.putExtra("text", cizu.ci);
		getCizuIntent.putExtra("tongyici", cizu.tongyici);
		getCizuIntent.putExtra("fanyici", cizu.fanyici);
		getCizuIntent.putExtra("pinyin", cizu.pinyin);
		getCizuIntent.putExtra("zhujie", cizu.zhujie);
		getCizuIntent.putExtra("cizu_type", cizu.type);
		startActivity(getCizuIntent);
	}

	private void prefetchAdjacentCizu() {
		// Looks up list neighbours that are multi-character words, but only when the word database
		// is installed and initialised, so that navigateToIndex has their records ready. The
		// previous entry returns under 10025 and the next under 10009. For example, with ["好",
		// "好人", "人"], index 0 queries only "好人", while at index 1 both neighbours are single
		// characters and nothing is queried. An out-of-range index is only logged.
		if ((wordListIndex < 0 || wordListIndex >= wordListSize) && wordListSize > 0) {
			Logger2.logWarning("mListPagerItemCurrentIndex:" + wordListIndex);
		}
		if (wordListSize > 0) {
			if (wordListIndex > 0) {
				String prevWord = wordList.get(wordListIndex - 1);
				if (DisplayUtils.countCodePoints(prevWord) > 1) {
					if (CikuDatabase.getInstance().isInstalled()
							&& !CikuDatabase.getInstance().needsInit()) {
						DictWordQueryClient.getInstance().queryWordByText(
								10025,
								prevWord, 487L, this);
					}
				}
			}
			if (wordListIndex < wordListSize - 1) {
				String nextWord = wordList.get(wordListIndex + 1);
				if (DisplayUtils.countCodePoints(nextWord) > 1) {
					if (CikuDatabase.getInstance().isInstalled()
							&& !CikuDatabase.getInstance().needsInit()) {
						DictWordQueryClient.getInstance().queryWordByText(
								10009,
								nextWord, 487L, this);
					}
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only touches that child views did not consume arrive here. When a list is present, all
		// of them go to the gesture detector.
		if (wordListSize > 0) {
			return gestureDetector.onTouchEvent(ev);
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 跳转字形页面之后，再回来的时候就不显示提示了
	 */
	private boolean readBigFirstFlag() {
		// Reads true until markBigFirstShown writes false.
		SharedPreferences sprfs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return sprfs.getBoolean(KEY_BIG_FIRST, true);
	}

	/**
	 * 点了之后，存储一下flag，下次再进来就不显示引导页面了
	 */
	private void markBigFirstShown() {
		SharedPreferences sharepfs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Editor eit = sharepfs.edit();
		eit.putBoolean(KEY_BIG_FIRST, false);
		// commit is synchronous, so the next onResume already reads false.
		eit.commit();
	}

	private void requestZhujieWys() {
		// Without a network connection, the page falls back to expanding the xiangjie section, and
		// the same happens when the request fails. Otherwise the request carries the character,
		// fontSize 1 and an MD5 hex sign of the character joined to a fixed string. A successful
		// response is applied to both sections, exactly as tag 10011 is locally.
		if(!NetworkUtils.isNetworkConnected(this)){
			xiangjieToggle.setChecked(false);
		} else {
			String url = DictWordZhujieWysRequest.url;
			url = UrlUtil.setUrlParam(url, "w", DisplayUtils.codePointToString(wordInfo.id));
			url = UrlUtil.setUrlParam(url, "fontSize", String.valueOf(1));
			url = UrlUtil.setUrlParam(url, "sign", DisplayUtils.md5Hex((DisplayUtils.codePointToString(wordInfo.id)
					+ "1YOUR_API_SECRET").getBytes()));

			DictWordZhujieWysRequest request = new DictWordZhujieWysRequest(url,
					new Response.Listener<DictWordZhujieWysRet>() {
						@Override
						public void onResponse(DictWordZhujieWysRet response) {
							zhujieWysInfo = response.getTableInfo();
							applyZhujieInfo(zhujieWysInfo);
							applyWysInfo(zhujieWysInfo);
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					xiangjieToggle.setChecked(false);
				}
			});
			VolleyQueues.getDiskQueue(getApplicationContext()).add(request);
		}
	}

	@Override
	public void onBackClick() {
		// The header back button sends the same broadcast as onBackPressed, then finishes
		// directly.
		if (wordListSize > 0) {
			Intent intent = new Intent("com.kk.union.action.broadcast_detail_listitem_info");
			intent.putExtra("param_detail_listitem_index", wordListIndex);
			intent.putExtra("param_detail_listitem_words", wordList.get(wordListIndex));
			sendBroadcast(intent);
		}
		finish();
	}


	/**
	 * Slides the half-width thumb from the previous tab slot to the new one. The RELATIVE_TO_SELF
	 * deltas of currentPage and position move it by whole thumb widths, so 0 to 1 moves it 540 px
	 * on a 1080 px screen. setFillAfter keeps it in place, and the tab colours swap from old to
	 * new.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		private int currentPage = 0; // 当前页号

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// 指示条滑动效果
			AnimationSet translateAnimation = new AnimationSet(true);

			// Each animation starts from the slot of the last selected page, so the thumb does not
			// jump back to 0 between selections.
			float fromXDelta = currentPage;
			float toXDelta = position;

			TranslateAnimation translate =
					new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, fromXDelta,
							Animation.RELATIVE_TO_SELF, toXDelta,
							Animation.RELATIVE_TO_SELF, 0f,
							Animation.RELATIVE_TO_SELF, 0f);
			translate.setDuration(100);
			translateAnimation.addAnimation(translate);
			translateAnimation.setFillAfter(true);

			thumbView.startAnimation(translateAnimation);
			// 按钮文字变色
			Button[] buttons = {explanationTab, ciyuTab};
			buttons[currentPage].setTextColor(resources.getColor(R.color.text_gray_333333));
			buttons[position].setTextColor(resources.getColor(R.color.union_main_green));
			currentPage = position;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}
}
