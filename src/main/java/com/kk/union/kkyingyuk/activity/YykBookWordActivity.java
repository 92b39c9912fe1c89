/*
 * Shows an English textbook's word lists, one ViewPager page per entry of `sentences`, and plays
 * word audio either for a single tapped word (SIGGLE_DIANDU) or in sequence (LIANDU or GENDU).
 * onCreate reads the intent, builds views, then loadBook chooses between the local book database,
 * when the resource is marked downloaded, and a catalog network request; both routes fill
 * `sentences` and call showPages, which installs BookPagerAdapter. Each page loads its own words,
 * locally or through a BookWordRequest, and caches a WordListAdapter in wordAdapters under the
 * page index. Playback state (playMode, currentWord, playCounts, paused) is shared by
 * startPlayMode, playWordAt and onProgress, which step through the current page's words with a
 * Handler delay. Audio missing on disk is downloaded, and WordBroadcastReceiver plays it once the
 * download-finished broadcast arrives.
 */
package com.kk.union.kkyingyuk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.opensource.view.ViewPagerIndicator;
import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.activity.ChooseEnglishPressActivity;
import com.kk.union.database.DbWorker.ResultCallback;
import com.kk.union.download.AudioDownloader;
import com.kk.union.download.DownloadManager2;
import com.kk.union.download.DownloadRequest;
import com.kk.union.kkyingyuk.async.SettingsStore;
import com.kk.union.kkyingyuk.bean.BookWordInfo;
import com.kk.union.kkyingyuk.bean.EnglishBookInfo;
import com.kk.union.kkyingyuk.bean.SentenceInfo;
import com.kk.union.kkyingyuk.bean.request.BookWordRequestBean;
import com.kk.union.kkyingyuk.dao.BookDataManager;
import com.kk.union.kkyingyuk.dao.BookDatabase;
import com.kk.union.kkyingyuk.net.BookCatalog;
import com.kk.union.kkyingyuk.net.BookCatalogRequest;
import com.kk.union.kkyingyuk.net.BookWordRequest;
import com.kk.union.kkyingyuk.player.Player;
import com.kk.union.kkyingyuk.player.Player.PauseReason;
import com.kk.union.kkyingyuk.player.Player.PlayMode;
import com.kk.union.kkyingyuk.player.Player.PlayerListener;
import com.kk.union.kkyingyuk.player.PlayerFactory;
import com.kk.union.kkyingyuk.view.ControllViewPager;
import com.kk.union.kkyingyuk.view.ReadSettingView;
import com.kk.union.kkyingyuk.view.ReadSettingView.AnimationCallback;
import com.kk.union.kkyingyuk.view.ReadSettingView.PageSettingListener;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.util.AccountManager.AccountListener;
import com.kk.union.util.AppSettings;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.ScreenKeeper;
import com.kk.union.util.UiUtil;
import com.kk.union.view.CommonAlertDialog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The activity itself is the click listener for the toolbar buttons and word rows, the
 * ResultCallback for the offline book-info and chapter queries (told apart by their command value
 * in onResult), and the PlayerListener whose onProgress drives sequential playback.
 */
public class YykBookWordActivity extends BaseActivity implements OnPageChangeListener, OnClickListener,
        ResultCallback, PlayerListener {

  /**
   * Intent extras read by readIntentArgs; the unit id may arrive as an int or a String, and a unit
   * id of 0 opens the first page.
   */
  public static final String EXTRA_UNIT_ID = "unit_id";
  public static final String EXTRA_BOOK_ID = "book_id";
  public static final String EXTRA_RESOURCE_NAME = "resounce_name";
  public static final String EXTRA_SHOW_BOOK_SWITCH = "show_book_switch";

  /**
   * Tag object attached to each list row and to its voice button; position and wordInfo are
   * rebound in every getView call, so click handlers and highlightWord see the word the recycled
   * row shows now, not the one it was inflated for.
   */
  class WordViewHolder {
    public TextView wordView;
    public TextView detailView;
    public TextView evoView;
    public ImageView voiceButton;
    public BookWordInfo wordInfo;
    public int position;
  }

  /**
   * One page per entry of `sentences`; detached page layouts are kept in recycledViews for reuse,
   * and listViews maps a page index to its ListView so playback code can reach the list of the
   * page being played.
   */
  private class BookPagerAdapter extends PagerAdapter {

    /**
     * Set to the page count by notifyDataSetChanged, so that many following getItemPosition calls
     * return POSITION_NONE and ViewPager rebuilds those pages. Example: with 5 pages, the next 5
     * calls return POSITION_NONE and later calls fall back to the default result.
     */
    private int pendingNotifyCount = 0;
    private final LinkedList<View> recycledViews = new LinkedList<View>();
    private final SparseArray<ListView> listViews = new SparseArray<ListView>();

    @Override
    public CharSequence getPageTitle(int position) {
      return sentences.get(position).simpleName;
    }

    @Override
    public int getCount() {
      return sentences.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
      // Identity comparison works because instantiateItem returns the page layout itself as the
      // key object.
      return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // The removed layout is queued for reuse; its ListView keeps its old adapter until
      // instantiateItem rebinds it.
      View view = (View) object;
      container.removeView(view);
      recycledViews.add(view);
    }

    /**
     * Returns null for a page whose view has not been instantiated, which callers check or guard
     * against.
     */
    public ListView getListView(int position) {
      return listViews.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
      View layout;
      // A recycled layout is reused before a new one is inflated.
      if (recycledViews.size() == 0) {
        layout = View.inflate(getApplicationContext(),
            R.layout.yyk_view_bookword_content, null);
      } else {
        layout = recycledViews.removeFirst();
      }

      final ListView listView = (ListView) layout.findViewById(R.id.lv_bookword_content);
      final View loadingView = layout.findViewById(R.id.view_loading);
      final View loadingFailedView = layout.findViewById(R.id.view_loading_failed);
      if (listViews.get(position) != null) {
        listViews.remove(position);
      }
      // The map entry points at the ListView now showing this page, which may come from a recycled
      // layout that used to show another page.
      listViews.put(position, listView);

      // A cached adapter means this page's words were loaded before, so the list is shown at once
      // without a new query.
      WordListAdapter mWordAdapter = wordAdapters.get(position);
      final SentenceInfo sentenceInfo = sentences.get(position);
      // The retry view reloads this page's words into the same views and position.
      loadingFailedView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          loadWords(listView, loadingView, loadingFailedView, position, sentenceInfo);
        }
      });

      if (mWordAdapter == null) {
        loadWords(listView, loadingView, loadingFailedView, position, sentenceInfo);
      } else {
        listView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        loadingFailedView.setVisibility(View.GONE);
        listView.setAdapter(mWordAdapter);
      }
      container.addView(layout);
      return layout;
    }

    /**
     * Shows the loading view, then either queries the local book database (offline) or sends a
     * BookWordRequest; a successful result reaches showWords, a network error shows the retry
     * view.
     */
    private void loadWords(final ListView listView, final View loadingView,
        final View loadingFailedView, final int position, final SentenceInfo sentenceInfo) {
      listView.setVisibility(View.GONE);
      loadingView.setVisibility(View.VISIBLE);
      loadingFailedView.setVisibility(View.GONE);
      // Only a non-null list from the local query is passed to showWords.
      if (offline) {
        BookDataManager.getInstance().getBookWords(
            30017, resourceName,
            sentenceInfo.id, 892L,
            new ResultCallback() {
              @Override
              public void onResult(int command, Object data) {
                final List<BookWordInfo> wordInfoList = (List<BookWordInfo>) data;
                if (wordInfoList != null) {
                  showWords(listView, loadingView, loadingFailedView, position, wordInfoList);
                }
              }
            });
      } else {
        // Requests are keyed by their URL, so a request for the same book and chapter that is
        // still running is not sent twice, while a finished one is replaced; onDestroy cancels
        // every entry.
        String requestKey = BookWordRequest.getUrl(bookId, sentenceInfo.id);
        BookWordRequest request = requests.get(requestKey);
        if (request == null || (request != null && !request.isRequesting())) {
          request = new BookWordRequest(bookId, sentenceInfo.id, new Response.Listener<BookWordRequestBean>() {
            @Override
            public void onResponse(BookWordRequestBean response) {
              if (response == null ||
                  response.data == null ||
                  response.data.words == null) {
              } else {
                List<BookWordInfo> wordInfoList = BookWordRequest.covertBean(response.data.words);
                showWords(listView, loadingView, loadingFailedView, position, wordInfoList);
              }
            }
          }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
              // A network error swaps in the failed view, whose click listener set in
              // instantiateItem retries the load.
              listView.setVisibility(View.GONE);
              loadingView.setVisibility(View.GONE);
              loadingFailedView.setVisibility(View.VISIBLE);
            }
          });
          VolleyQueues.getExistingQueue().add(request);
          requests.put(requestKey, request);
        }
      }
    }

    /**
     * Creates the page's adapter and caches it in wordAdapters under the page index, where
     * startPlayMode, refreshWordAdapter and updateNavButtons read it; a null list shows the failed
     * view instead.
     */
    private void showWords(ListView listView, View loadingView, View loadingFailedView, int position,
        List<BookWordInfo> wordInfoList) {
      if (wordInfoList != null) {
        listView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        loadingFailedView.setVisibility(View.GONE);
        WordListAdapter mWordAdapter = new WordListAdapter(wordInfoList);
        wordAdapters.put(position, mWordAdapter);
        listView.setAdapter(mWordAdapter);
      } else {
        listView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        loadingFailedView.setVisibility(View.VISIBLE);
      }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    @Override
    public void notifyDataSetChanged() {
      // Arms getItemPosition so the pages currently held by ViewPager are recreated rather than
      // kept.
      pendingNotifyCount = getCount();
      super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
      if (pendingNotifyCount > 0) {
        pendingNotifyCount--;
        return POSITION_NONE;
      }
      return super.getItemPosition(object);
    }
  }

  /**
   * One row per BookWordInfo of a page; the adapter also listens to each row's voice button.
   */
  private class WordListAdapter extends BaseAdapter implements OnClickListener {

    /**
     * The same list object is handed to playback through getWordList, so playback indices and row
     * positions match.
     */
    private final List<BookWordInfo> wordList;

    public WordListAdapter(List<BookWordInfo> wordList) {
      this.wordList = wordList;
    }

    public List<BookWordInfo> getWordList() {
      return wordList;
    }

    @Override
    public int getCount() {
      return wordList.size();
    }

    @Override
    public Object getItem(int position) {
      return wordList.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Holder setup and listener wiring happen only for newly inflated rows; recycled rows reuse
      // the holder stored in their tag.
      if (convertView == null) {
        convertView = View.inflate(getApplicationContext(),
            R.layout.yyk_view_item_bookword, null);
        WordViewHolder viewHolder = new WordViewHolder();
        viewHolder.wordView = (TextView) convertView.findViewById(R.id.item_book_word_name);
        viewHolder.evoView = (TextView) convertView.findViewById(R.id.item_book_word_evo);
        viewHolder.detailView = (TextView) convertView.findViewById(R.id.item_book_word_detail);
        viewHolder.voiceButton = (ImageView) convertView.findViewById(R.id.item_book_word_voice);
        viewHolder.wordView.setTextColor(getResources().getColor(R.color.union_main_green));
        viewHolder.voiceButton.setOnClickListener(this);
        convertView.setTag(viewHolder);

        // When the first row is inflated the adapter is already cached by showWords, so
        // updateNavButtons can read this page's words and show or hide the follow and continuous
        // buttons.
        if (position == 0) {
          updateNavButtons(currentPage);
        }
      }
      WordViewHolder viewHolder = (WordViewHolder) convertView.getTag();
      BookWordInfo wordInfo = wordList.get(position);

      viewHolder.position = position;
      viewHolder.wordInfo = wordInfo;
      viewHolder.wordView.setText(wordInfo.word);
      // The row position stored on the word view is what highlightWord compares against the
      // playing index.
      viewHolder.wordView.setTag(position);
      // The highlight colour is applied only to the current word while
      // player.prepareSource("bw61") returns true; every other case resets the default colour, so
      // recycled rows do not carry an old highlight.
      if (player.prepareSource("bw61") &&
          currentWord == position) {
        viewHolder.wordView.setTextColor(colorHighlight);
      } else {
        viewHolder.wordView.setTextColor(colorText);
      }

      // showEvo selects evo, otherwise avo; an empty value hides the line and clears its text so a
      // recycled row shows nothing stale.
      String evo = wordInfo.evo;
      if (!showEvo) {
        evo = wordInfo.avo;
      }
      if (TextUtils.isEmpty(evo)) {
        viewHolder.evoView.setVisibility(View.GONE);
        viewHolder.evoView.setText("");
      } else {
        String textFormat = getResources().getString(R.string.yyk_evo_text);
        String showText = String.format(textFormat, evo);
        viewHolder.evoView.setText(showText);
        viewHolder.evoView.setVisibility(View.VISIBLE);
      }
      viewHolder.detailView.setText(wordInfo.detail);

      // The voice button appears only when the word has an audio URL for the selected
      // pronunciation, as chosen by getAudioUrl.
      if (!isNotEmpty(getAudioUrl(wordInfo))) {
        viewHolder.voiceButton.setVisibility(View.GONE);
      } else {
        viewHolder.voiceButton.setVisibility(View.VISIBLE);
      }
      // A tap on the row itself goes to the activity's onClick, whose last branch opens the word
      // detail screen; the voice button's tag is the holder so this adapter's onClick can read the
      // word.
      convertView.setOnClickListener(YykBookWordActivity.this);
      viewHolder.voiceButton.setTag(viewHolder);
      return convertView;
    }

    /**
     * In SIGGLE_DIANDU mode the tapped word is played alone and its holder remembered so playAudio
     * can highlight it; in LIANDU or GENDU mode the sequence restarts from the tapped row in the
     * same mode.
     */
    @Override
    public void onClick(View view) {
      WordViewHolder viewHolder = (WordViewHolder) view.getTag();
      if (playMode == Player.PlayMode.SIGGLE_DIANDU) {
        selectedHolder = viewHolder;
        playWord(viewHolder.wordInfo);
        ErrorReporter.reportEvent(getApplicationContext(), "yyk_book_word_vocie_click");
      } else {
        int position = viewHolder.position;
        startPlayMode(playMode, position);
      }
    }
  }

  /**
   * Posted by onProgress after readInterval milliseconds; it reads currentWord when it runs, so it
   * plays whatever index onProgress left there.
   */
  class PlayRunnable implements Runnable {
    @Override
    public void run() {
      playWordAt(currentWord);
    }
  }

  private RelativeLayout rootLayout; // 页面根布局
  private TextView titleView; // 标题栏
  private View backButton; // 返回按钮
  private View btnSetting;
  private View btnSwitchBook;

  private ControllViewPager viewPager; // 主内容区域
  private ViewPagerIndicator pageIndicator;
  private BookPagerAdapter pagerAdapter;
  private int currentPage;

  private CommonAlertDialog finishDialog;

  private SparseArray<WordListAdapter> wordAdapters; // 单词卡片列表
  private int currentWord; // 当前播放的单词
  /**
   * Per-word count of repeats already played on the current page, recreated as all zeros by
   * startPlayMode.
   */
  private int[] playCounts; // 单词播放的次数

  private int readRepeatCount; // 播放次数
  private int readInterval; // 播放间隔 单位毫秒
  private float readSpeed; // 播放倍速
  private Player player;
  private WordViewHolder selectedHolder; // 点读选中的单词

  private View playButton; // 播放按钮
  private View pauseButton; // 暂停按钮
  private View continuousButton; // 连读按钮
  private View followButton; // 跟读按钮
  private View optionPanel; // 功能控制面板

  private TextView continuousLabel; // 连读描述
  private TextView followLabel; // 跟读描述
  private ImageView continuousIcon; // 连读图标
  private ImageView followIcon; // 跟读图标

  private View loadingView; // 正在加载提示
  private View loadingFailedView; // 加载失败

  private Handler handler;
  private PlayRunnable playRunnable;
  private List<BookWordInfo> wordList;
  private WordBroadcastReceiver wordReceiver;

  private int colorTextGray; // 未激活状态的颜色
  private int colorText; // 页面字体默认颜色
  private int colorActive; // 激活状态的颜色
  private int colorHighlight; // 单词高亮颜色

  private boolean paused; // 暂停状态
  private boolean showEvo = true; // true 使用 evo 音标和音频, false 使用 avo
  private PlayMode playMode = PlayMode.SIGGLE_DIANDU;

  private PlaybackListener playbackListener;
  /**
   * Set by the completion dialog so that onPageSelected does not stop the playback that is about
   * to restart on the next page; stopPlay clears it.
   */
  private boolean pageJumped; // 页面切换
  private ScreenKeeper screenLock;

  // 朗读设置
  private ReadSettingView readSettingView;
  private View maskLayer; // 遮罩层

  private String resourceName;
  private int bookId; // 教材ID
  private int unitId;
  private BookCatalogRequest catalogRequest;
  private boolean offline; // 是不是离线模式
  /**
   * Set after the Wi-Fi update dialog is shown in checkNetworkAndPlay, so that dialog appears at
   * most once per activity instance.
   */
  private boolean mobileHintShown; // 是否显示过更新音频弹窗
  private boolean showBookSwitch; // 是否显示切换教材按钮

  private EnglishBookInfo bookInfo;
  private List<SentenceInfo> sentences; // 章节列表

  /**
   * Word-list requests keyed by URL, used to avoid duplicate requests and to cancel them all in
   * onDestroy.
   */
  private Map<String, BookWordRequest> requests;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The order matters: readIntentArgs sets showBookSwitch and requests before initViews and
    // onDestroy use them, initViews finds the views that setupPlayback and initSettings touch, and
    // initSettings creates the player and starts loadBook.
    super.onCreate(savedInstanceState);
    readIntentArgs();
    setContentView(R.layout.yyk_activity_bookword);
    initViews();
    setupPlayback();
    initSettings();
    registerWordReceiver();
  }

  /**
   * The account listener pauses sequential playback on account changes and is removed in
   * onDestroy; the activity-level failed view retries loadBook through onClick.
   */
  private void setupPlayback() {
    playbackListener = new PlaybackListener();
    DisplayUtils.getAccountManager(this).addListener(playbackListener);
    loadingFailedView.setOnClickListener(this);
  }

  private void readIntentArgs() {
    // Created here, before anything else, because onDestroy iterates it even if no page was
    // loaded.
    requests = new HashMap<String, BookWordRequest>();
    Intent intent = getIntent();
    // A missing int extra yields 0, which triggers the String fallback below.
    unitId = intent.getIntExtra(EXTRA_UNIT_ID, 0);
    // unit_id 也可能以 String 传入，需要兼容
    if (unitId == 0) {
      String unitIdStr = getIntent().getStringExtra(EXTRA_UNIT_ID);
      if (!TextUtils.isEmpty(unitIdStr)) {
        unitId = Integer.valueOf(unitIdStr);
      }
    }

    // A missing book id (-1) or resource name is only logged; loading continues with these values.
    bookId = intent.getIntExtra(EXTRA_BOOK_ID, -1);
    resourceName = intent.getStringExtra(EXTRA_RESOURCE_NAME);
    if (bookId == -1 || TextUtils.isEmpty(resourceName)) {
      Logger2.logError();
    }
    showBookSwitch = intent.getBooleanExtra(EXTRA_SHOW_BOOK_SWITCH, false);
  }

  @Override
  protected void onResume() {
    super.onResume();
    ErrorReporter.reportEvent(this, "yyk_book_word_resume");
  }

  /**
   * Loads colours and saved reading settings, creates the player with the saved speed, then starts
   * loadBook. The screen is kept on for 15 * 60 * 1000 = 900000 ms, that is fifteen minutes.
   */
  private void initSettings() {
    colorHighlight = UiUtil.getColor2(getApplicationContext(), R.color.union_main_green);
    colorText = UiUtil.getColor2(getApplicationContext(), R.color.text_gray_333333);
    screenLock = new ScreenKeeper(getWindow());
    screenLock.keepScreenOnFor(15 * 60 * 1000L);

    colorActive = UiUtil.getColor2(getApplicationContext(), R.color.union_main_green);
    colorTextGray = UiUtil.getColor2(getApplicationContext(), R.color.text_gray_4d4d4d);

    SettingsStore.Config config = SettingsStore.getConfig(getApplicationContext());
    readRepeatCount = config.intParamD;
    readSpeed = config.scaleB;
    readInterval = config.intParamC;
    showEvo = config.flagG;
    // The player must exist before any row is bound, since getView calls player.prepareSource.
    player = PlayerFactory.createPlayer(readSpeed);
    readSettingView.setTitles(
        UiUtil.getStringRes(getApplicationContext(), R.string.yyk_read_params_book_word_title),
        UiUtil.getStringRes(getApplicationContext(), R.string.yyk_read_params_book_word_interval),
        UiUtil.getStringRes(getApplicationContext(), R.string.yyk_read_params_book_word__interval_detail),
        UiUtil.getStringRes(getApplicationContext(), R.string.yyk_read_params_book_word_read_count));
    applyReadSettings(readInterval, readRepeatCount, readSpeed, showEvo);
    // wordAdapters must exist before loadBook, because showWords and updateNavButtons read and
    // write it.
    wordAdapters = new SparseArray<WordListAdapter>();
    loadBook();
  }

  /**
   * Also the retry target of the activity-level failed view. A resource already downloaded
   * switches the activity to offline mode, which every later loadWords call follows.
   */
  private void loadBook() {
    rootLayout.setVisibility(View.GONE);
    loadingView.setVisibility(View.VISIBLE);
    loadingFailedView.setVisibility(View.GONE);
    if (DownloadManager2.getInstance().isFileDownloaded(
        resourceName, 6)) {
      offline = true;
      loadOfflineBook();
    } else {
      offline = false;
      requestCatalog();
    }
  }

  /**
   * On success the title is set and the book converted to chapters; only a non-empty chapter list
   * reaches showPages. An error shows the failed view, whose click retries loadBook.
   */
  private void requestCatalog() {
    catalogRequest = new BookCatalogRequest(bookId, new Response.Listener<BookCatalog>() {

      @Override
      public void onResponse(BookCatalog response) {
        if (response == null ||
            response.data == null ||
            response.data.book == null) {
          return;
        }
        titleView.setText(response.data.book.name);
        List<SentenceInfo> sentenceInfoList = BookCatalogRequest.convertBookWordBean(response.data.book);
        if (sentenceInfoList != null && sentenceInfoList.size() > 0) {
          sentences = sentenceInfoList;
          showPages();
        }
      }
    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        rootLayout.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        loadingFailedView.setVisibility(View.VISIBLE);
      }
    });
    VolleyQueues.getExistingQueue().add(catalogRequest);
  }

  /**
   * The built-in resource takes its title from string resources; other books query their info
   * asynchronously, and both queries answer in onResult, told apart by command.
   */
  private void loadOfflineBook() {
    if (TextUtils.equals("yyk_inner_book", resourceName)) {
      titleView.setText(this.getString(R.string.yyk_inner_book_name));
    } else {
      BookDataManager.getInstance().getBookInfo(
          30018, resourceName, bookId, this);
    }
    BookDataManager.getInstance().getWordIdsWithInfo(
        30016, resourceName, bookId, this);
  }

  /**
   * Copies the values into the fields and the settings panel; onCancel passes the current fields
   * back, which discards edits made in the panel.
   */
  private void applyReadSettings(int readInterval, int readRepeatCount,
      float readSpeed, boolean showEvo) {
    this.readRepeatCount = readRepeatCount;
    this.readSpeed = readSpeed;
    this.readInterval = readInterval;
    this.showEvo = showEvo;
    readSettingView.setSettings(readInterval, readRepeatCount, readSpeed, showEvo);
  }

  /**
   * Stops the player and cancels the catalog request and every word request, so no Volley listener
   * runs after the activity is gone.
   */
  @Override
  protected void onDestroy() {
    player.stop();
    stopPlay();
    DisplayUtils.getAccountManager(this).removeListener(
        playbackListener);
    unregisterWordReceiver();
    screenLock.cancelTimer();
    if (catalogRequest != null) {
      catalogRequest.cancel();
    }
    for (Map.Entry<String, BookWordRequest> item : requests.entrySet()) {
      item.getValue().cancel();
    }
    super.onDestroy();
  }

  private void initViews() {
    showVolumeDialog();
    optionPanel = findViewById(R.id.rl_option_panel);
    // The option panel stays hidden until showPages has pages to show.
    optionPanel.setVisibility(View.GONE);
    readSettingView = (ReadSettingView) findViewById(R.id.view_setting);
    maskLayer = findViewById(R.id.tv_mask_layer);
    readSettingView.setIsShowReaptCount(true);
    readSettingView.setIsShowPronunciation(true);
    readSettingView.setIsShowSpeedPanel(false);
    readSettingView.setDefaultTime(1000);

    pageIndicator = (ViewPagerIndicator) findViewById(R.id.view_bookword_indicator);
    pageIndicator.setTextSize(14);
    viewPager = (ControllViewPager) findViewById(R.id.vp_bookword);
    titleView = (TextView) findViewById(R.id.book_word_title);
    backButton = findViewById(R.id.btn_back);
    rootLayout = (RelativeLayout) findViewById(R.id.book_word_root);

    playButton = findViewById(R.id.btn_play);
    pauseButton = findViewById(R.id.btn_pause);
    continuousButton = findViewById(R.id.btn_liandu);
    followButton = findViewById(R.id.btn_gendu);
    continuousLabel = (TextView) findViewById(R.id.tv_liandu);
    followLabel = (TextView) findViewById(R.id.tv_gendu);
    followIcon = (ImageView) findViewById(R.id.iv_gendu);
    continuousIcon = (ImageView) findViewById(R.id.iv_liandu);

    loadingView = findViewById(R.id.view_loading);
    loadingFailedView = findViewById(R.id.view_loading_failed);
    btnSetting = findViewById(R.id.btn_setting);
    btnSwitchBook = findViewById(R.id.btn_switch_book);

    rootLayout.setBackgroundResource(R.color.union_main_green);
    pageIndicator.setIndicatorColorResource(R.color.union_main_green);
    pageIndicator.setTextColorResources(R.color.text_gray_999999, R.color.union_main_green);

    if (showBookSwitch) {
      btnSwitchBook.setVisibility(View.VISIBLE);
    }

    backButton.setOnClickListener(this);
    pageIndicator.setOnPageChangeListener(this);
    playButton.setOnClickListener(this);
    pauseButton.setOnClickListener(this);
    continuousButton.setOnClickListener(this);
    followButton.setOnClickListener(this);
    btnSetting.setOnClickListener(this);
    btnSwitchBook.setOnClickListener(this);
    maskLayer.setOnClickListener(this);

    readSettingView.setOnPageSettingClickListener(new PageSettingListener() {

      @Override
      public void onSave(int intervalTime, int mReadRepeatCount, float speed, boolean showEvo,
          boolean showTime) {
        // Saved settings are applied, persisted, then the current page's adapter is refreshed so
        // the pronunciation text and voice buttons follow the new choice.
        applyReadSettings(intervalTime, mReadRepeatCount, speed, showEvo);
        SettingsStore.setExtendedParams(getApplicationContext(), intervalTime,
            mReadRepeatCount, speed, showEvo);
        UiUtil.showCenteredToast(getApplicationContext(),
            R.string.yyk_page_set_read_interval_success);
        readSettingView.hidePanel();
        refreshWordAdapter();
      }

      @Override
      public void onCancel() {
        applyReadSettings(readInterval, readRepeatCount, readSpeed, showEvo);
        readSettingView.hidePanel();
      }

      @Override
      public void onAnchorToggled(boolean isMale) {
      }
    });
    readSettingView.setOnAnimationListener(new AnimationCallback() {
      @Override
      public void onShow() {
        maskLayer.setVisibility(View.VISIBLE);
      }

      @Override
      public void onHide() {
        maskLayer.setVisibility(View.GONE);
      }
    });
  }

  /**
   * Only the current page's adapter is refreshed; other cached pages rebind when their rows are
   * next drawn.
   */
  private void refreshWordAdapter() {
    if (wordAdapters != null) {
      WordListAdapter wordListAdapter = wordAdapters.get(currentPage);
      if (wordListAdapter != null) {
        wordListAdapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onResult(int command, Object data) {
    // A null result is ignored, leaving the loading view visible.
    if (data != null) {
      switch (command) {
        case 30018:
          bookInfo = (EnglishBookInfo) data;
          titleView.setText(bookInfo.name);
          break;
        case 30016:
          sentences = (List<SentenceInfo>) data;
          if (sentences != null) {
            showPages();
          }
          break;
      }
    }
  }

  @Override
  public void onBackPressed() {
    // An IllegalStateException from the default back handling falls back to finish().
    try {
      if (readSettingView.isPanelShown()) {
        readSettingView.hidePanel();
      } else {
        super.onBackPressed();
      }
    } catch (IllegalStateException e) {
      finish();
    }
  }

  /**
   * Linear search for the chapter whose id equals unitId; 0 or no match gives page 0. Example:
   * chapter ids 11, 12, 13 and unitId 13 give 2, unitId 99 gives 0.
   */
  private int findWordPosition(int unitId) {
    if (unitId == 0) {
      return 0;
    }

    int position = 0;
    int pageCount = sentences.size();
    for (int i = 0; i < pageCount; i++) {
      SentenceInfo sentence = sentences.get(i);
      if (unitId == sentence.id) {
        position = i;
        break;
      }
    }
    return position;
  }

  /**
   * Runs its setup only once; later calls find the adapter already set and change nothing. A
   * single chapter hides the indicator.
   */
  private void showPages() {
    if (pagerAdapter == null) {
      pagerAdapter = new BookPagerAdapter();
      viewPager.setAdapter(pagerAdapter);
      currentPage = findWordPosition(unitId);
      viewPager.setCurrentItem(currentPage);
      optionPanel.setVisibility(View.VISIBLE);
      rootLayout.setVisibility(View.VISIBLE);
      loadingView.setVisibility(View.GONE);
      loadingFailedView.setVisibility(View.GONE);
      btnSetting.setVisibility(View.VISIBLE);

      if (sentences.size() <= 1) {
        pageIndicator.setVisibility(View.GONE);
      } else {
        pageIndicator.setViewPager(viewPager);
      }
    }
  }

  private boolean isNotEmpty(String url) {
    return !TextUtils.isEmpty(url);
  }

  /**
   * Order of sources: a cached audio file plays at once; with a local database, a ready resource
   * goes through checkNetworkAndPlay, an available update through downloadUnitVoice, and otherwise
   * the URL is read from the database; with no database the URL is streamed after a network check.
   * Pager scrolling stays disabled until playAudio or a failure path enables it again.
   */
  private void playWord(BookWordInfo wordInfo) {
    loadingView.setVisibility(View.GONE);
    viewPager.setScrollable(false);
    String url = getAudioUrl(wordInfo);

    if (AudioDownloader.isAudioFileExists(url)) {
      playAudio(url);
    } else if (BookDatabase.getInstance(resourceName).dbFileExists()) {
      // While the downloaded book needs an upgrade, the word's audio is fetched through the
      // network check.
      if (DownloadManager2.getInstance().isResourceReady(resourceName, 6)) {
        checkNetworkAndPlay(resourceName, url);
      } else {
        if (DownloadManager2.getInstance().isUpdateAvailable(this, resourceName, 6)) {
          downloadUnitVoice(resourceName, wordInfo.id);
        } else {
          fetchAndPlayAudio(resourceName, wordInfo.id);
        }
      }
    } else {
      playWithNetworkCheck(url);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // pausePlay has no effect in SIGGLE_DIANDU mode, so only sequential playback pauses here.
    pausePlay();
  }

  /**
   * On mobile data, audio downloads directly only when auto play is enabled. Otherwise a dialog
   * asks first, and its yes plays the word.
   */
  private void checkNetworkAndPlay(final String bookName, final String url) {
    // Without a network the word is not played: paging is enabled again and a toast is shown.
    if (NetworkUtils.isNetworkConnected(YykBookWordActivity.this)) {
      if (NetworkUtils.isMobileConnected(YykBookWordActivity.this)) {
        if (AppSettings.isAutoPlayEnabled(YykBookWordActivity.this)) {
          downloadAndPlay(url);
        } else {
          UiUtil.showConfirmDialog(YykBookWordActivity.this,
              R.string.net_mobile_data_type_hint, R.string.yes,
              new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  loadingView.setVisibility(View.GONE);
                  viewPager.setScrollable(true);
                  downloadAndPlay(url);
                }
              }, new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  loadingView.setVisibility(View.GONE);
                  viewPager.setScrollable(true);
                }
              });
        }
      } else {
        // On Wi-Fi, the dialog offers a download of the whole book, but only while that book
        // is neither queued nor running.
        if (!DownloadManager2.containsTask(bookName)
            && !DownloadManager2.isTaskRunning(bookName)) {
          // After the first dialog in this activity, later words download directly; both dialog
          // buttons play the word, and update also queues the whole book.
          if (mobileHintShown) {
            downloadAndPlay(url);
          } else {
            showConfirmDialog(R.string.yyk_force_update_book_voice_dialog_text_wifi,
                R.string.update, R.string.cancel, new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    downloadAndPlay(url);
                    downloadBook(bookName);
                  }
                }, new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    downloadAndPlay(url);
                  }
                });
            mobileHintShown = true;
          }
        } else {
          downloadAndPlay(url);
        }
      }
    } else {
      loadingView.setVisibility(View.GONE);
      viewPager.setScrollable(true);
      UiUtil.showCenteredToast(YykBookWordActivity.this, R.string.yyk_net_is_not_word);
    }
  }

  /**
   * On Wi-Fi, or with no connection at all, the audio URL is read from the local data directly; on
   * other connections a dialog asks first, and both buttons play the word while update also queues
   * the book.
   */
  private void downloadUnitVoice(final String bookName, final int currentUnitId) {
    if (NetworkUtils.isNetworkConnected(YykBookWordActivity.this)) {
      if (NetworkUtils.isWifiConnected(YykBookWordActivity.this)) {
        fetchAndPlayAudio(bookName, currentUnitId);
      } else {
        showConfirmDialog(R.string.yyk_update_book_voice_dialog_text_wifi,
            R.string.update, R.string.cancel, new OnClickListener() {
              @Override
              public void onClick(View v) {
                fetchAndPlayAudio(bookName, currentUnitId);
                downloadBook(bookName);
              }
            }, new OnClickListener() {
              @Override
              public void onClick(View v) {
                fetchAndPlayAudio(bookName, currentUnitId);
              }
            });
      }
    } else {
      fetchAndPlayAudio(bookName, currentUnitId);
    }
  }

  /**
   * Looks up the word's audio URL in local data for the chosen pronunciation and plays it; an
   * empty result plays nothing.
   */
  private void fetchAndPlayAudio(String currentBookName, int currentUnitId) {
    BookDataManager.getInstance().getSentenceText(1,
        currentBookName, currentUnitId, showEvo,
        new ResultCallback() {
          @Override
          public void onResult(int command, Object data) {
            String audioUrl = (String) data;
            if (!TextUtils.isEmpty(audioUrl)) {
              playAudio(audioUrl);
            }
          }
        });
  }

  /**
   * Same network checks as checkNetworkAndPlay, except that on Wi-Fi the word downloads directly
   * with no book-update dialog.
   */
  private void playWithNetworkCheck(final String url) {
    if (NetworkUtils.isNetworkConnected(YykBookWordActivity.this)) {
      if (NetworkUtils.isMobileConnected(YykBookWordActivity.this)) {
        if (AppSettings.isAutoPlayEnabled(getApplicationContext())) {
          downloadAndPlay(url);
        } else {
          UiUtil.showConfirmDialog(YykBookWordActivity.this,
              R.string.net_mobile_data_type_hint, R.string.yes,
              new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  loadingView.setVisibility(View.GONE);
                  viewPager.setScrollable(true);
                  downloadAndPlay(url);
                }
              }, new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  loadingView.setVisibility(View.GONE);
                  viewPager.setScrollable(true);
                }
              });
        }
      } else {
        downloadAndPlay(url);
      }
    } else {
      loadingView.setVisibility(View.GONE);
      viewPager.setScrollable(true);
      UiUtil.showCenteredToast(YykBookWordActivity.this, R.string.yyk_net_is_not_word);
    }
  }

  /**
   * The cancel callback may be null, the ok callback may not; both buttons dismiss the dialog
   * after running their callback.
   */
  private void showConfirmDialog(final int tipResId, final int okResId, final int cancelResId,
      final OnClickListener ok, final OnClickListener cancel) {
    final CommonAlertDialog dialog = new CommonAlertDialog(this);
    dialog.setTitleRes(tipResId);
    dialog.setCancelTextRes(cancelResId);
    dialog.setOkTextRes(okResId);
    dialog.setCancelClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (cancel != null) {
          cancel.onClick(v);
        }
        dialog.dismiss();
      }
    });
    dialog.setOkClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ok.onClick(v);
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  private void playAudio(String url) {
    // Skipped once the activity is finishing, since a download broadcast can arrive late.
    if (!isFinishing()) {
      loadingView.setVisibility(View.GONE);
      viewPager.setScrollable(true);
      // The previous source is released before preparing the new file, so a word cuts off the one
      // before it.
      player.release("bw612");

      player.prepare(AudioDownloader.getAudioPath(url), this, null,
          PlayMode.AUTO_PLAY);
      setVolumeDialogEnabled(true);

      if (playMode == PlayMode.LIANDU) {
        continuousIcon.setImageResource(R.drawable.yyk_ic_lianxu);
        continuousLabel.setTextColor(colorActive);
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
      } else if (playMode == PlayMode.GENDU) {
        followIcon.setImageResource(R.drawable.ic_speker);
        followLabel.setTextColor(colorActive);
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
      } else if (playMode == PlayMode.SIGGLE_DIANDU) {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);

        // In single-word mode the remembered row is highlighted; stopPlay resets its colour.
        if (selectedHolder != null) {
          selectedHolder.wordView.setTextColor(colorHighlight);
        }
      }
    }
  }

  /**
   * Delegates to player.prepareSource with an empty string.
   */
  @Override
  protected boolean shouldShowVolumeDialog() {
    return player.prepareSource("");
  }

  private void downloadBook(String resourceName) {
    // The book is queued only when its download is not running yet and there is room for it.
    if (!DownloadManager2.isTaskRunning(resourceName)
        && DisplayUtils.hasEnoughSpaceToDownload(this, resourceName)) {
      DownloadRequest request = new DownloadRequest();
      request.resourceName = resourceName;
      request.resourceType = 102;
      request.bookType = 6;
      request.product = "kkunion";
      request.secret = "YOUR_SIGN_KEY";
      DownloadManager2.getInstance().startDownload(getApplicationContext(), request, true);
    }
  }

  /**
   * A missing file only starts its download; playback resumes when WordBroadcastReceiver receives
   * the download-finished broadcast with the URL.
   */
  private void downloadAndPlay(String url) {
    if (!AudioDownloader.isAudioFileExists(url)) {
      new AudioDownloader().startAudioDownload(this, url, false, null);
    } else {
      playAudio(url);
    }
  }

  @Override
  public void onClick(View view) {
    if (view.equals(backButton)) {
      finish();
    } else if (view.equals(followButton)) {
      if (playMode == PlayMode.GENDU) {
        this.stopPlay();
      } else {
        startPlayMode(PlayMode.GENDU, 0);
      }
    } else if (view.equals(continuousButton)) {
      if (playMode == PlayMode.LIANDU) {
        this.stopPlay();
      } else {
        startPlayMode(PlayMode.LIANDU, 0);
        ErrorReporter.reportEvent(this, "yyk_book_word_liandu_click");
      }
    } else if (view.equals(playButton)) {
      // 第一次点击播放按钮，根据播放模式来决定播放哪一种模式
      if (!player.prepareSource("bw614")) {
        // While player.prepareSource("bw614") returns false and no sequence is set, the play
        // button starts LIANDU from word 0; otherwise it resumes at currentWord.
        if (playMode == PlayMode.SIGGLE_DIANDU) {
          startPlayMode(PlayMode.LIANDU, 0);
        } else {
          startPlay();
        }
      } else {
        startPlay();
      }
      ErrorReporter.reportEvent(this, "yyk_book_word_play_click");
    } else if (view.equals(pauseButton)) {
      pausePlay();
      ErrorReporter.reportEvent(this, "yyk_book_word_pause_click");
    } else if (view.equals(btnSetting)) {
      if (readSettingView.isPanelShown()) {
        readSettingView.hidePanel();
      } else {
        readSettingView.showPanel();
      }
      ErrorReporter.reportEvent(this, "yyk_book_word_setting_click");
    } else if (view.equals(maskLayer)) {
      readSettingView.hidePanel();
    } else if (view.equals(loadingFailedView)) {
      loadBook();
    } else if (view == btnSwitchBook) {
      openBookPress(DisplayUtils.getUserGrade());
    } else {
      // Any other view is a word row, whose tag is its WordViewHolder; the detail screen receives
      // the word's unit id, text, book id and resource name.
      WordViewHolder viewHolder = (WordViewHolder) view.getTag();
      BookWordInfo wordInfo = viewHolder.wordInfo;
      Intent intent = new Intent(this, BookWordDetailSlideActivity.class);
      intent.putExtra("unit_id", wordInfo.unitId);
      intent.putExtra("word", wordInfo.word);
      intent.putExtra("book_id", bookId);
      intent.putExtra("resouce_name", resourceName);
      startActivity(intent);
      ErrorReporter.reportEvent(this, "yyk_book_word_detail_click");
    }
  }

  /**
   * Opens press selection for subject 2 and the given grade, flagged as coming from this screen.
   */
  private void openBookPress(int gradeId) {
    Intent intent = new Intent(this, ChooseEnglishPressActivity.class);
    intent.putExtra("subject_id", 2);
    intent.putExtra("grade_id", gradeId);
    intent.putExtra("stage_id", 0);
    intent.putExtra("from_book_word", true);
    startActivity(intent);
  }

  private void startPlay() {
    // paused must be cleared first, since playWordAt returns immediately while it is set.
    this.paused = false;
    playButton.setVisibility(View.GONE);
    pauseButton.setVisibility(View.VISIBLE);
    playWordAt(currentWord);
  }

  /**
   * Sets paused so onProgress schedules no next word and a PlayRunnable already posted returns
   * without playing.
   */
  private void pausePlay() {
    if (playMode != PlayMode.SIGGLE_DIANDU) {
      this.paused = true;
      player.pause("bw615");
      playButton.setVisibility(View.VISIBLE);
      pauseButton.setVisibility(View.GONE);
      continuousIcon.setImageResource(R.drawable.yyk_ic_lianxu_pressed);
      continuousLabel.setTextColor(colorTextGray);
    }
  }

  /**
   * Resets all playback state to single-word mode at word 0, removes any posted PlayRunnable and
   * clears highlights on the visible rows.
   */
  private void stopPlay() {
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    if (selectedHolder != null) {
      selectedHolder.wordView.setTextColor(colorText);
      selectedHolder = null;
    }
    dismissVolumeDialog();
    pageJumped = false;
    player.release("bw616");
    currentWord = 0;
    continuousIcon.setImageResource(R.drawable.yyk_ic_lianxu_pressed);
    continuousLabel.setTextColor(colorTextGray);
    followIcon.setImageResource(R.drawable.ic_speker_pressed);
    followLabel.setTextColor(colorTextGray);
    playButton.setVisibility(View.VISIBLE);
    pauseButton.setVisibility(View.GONE);

    playMode = PlayMode.SIGGLE_DIANDU;
    paused = false;

    if (pagerAdapter != null) {
      ListView listView = pagerAdapter.getListView(currentPage);
      if (listView != null) {
        // currentWord is already 0 here and highlight is false, so every visible row returns to
        // the default colour.
        highlightWord(listView, currentWord, false);
      }
    }
  }

  /**
   * Requires the current page's adapter; if the page's words are not loaded yet nothing starts and
   * the mode stays SIGGLE_DIANDU after stopPlay.
   */
  private void startPlayMode(PlayMode playMode, int index) {
    stopPlay();
    if (wordAdapters != null) {
      WordListAdapter mWordAdapter = wordAdapters.get(currentPage);
      if (mWordAdapter != null) {
        // The Handler and runnable are created once and reused by every later sequence.
        if (handler == null) {
          handler = new Handler();
          playRunnable = new PlayRunnable();
        }
        currentWord = index;
        this.playMode = playMode;
        wordList = mWordAdapter.getWordList();
        playCounts = new int[wordList.size()];
        playWordAt(currentWord);
      }
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  /**
   * While a word list flings, horizontal paging is blocked so the gesture does not switch
   * chapters; the listener is attached in onPageSelected.
   */
  private final OnScrollListener scrollListener = new OnScrollListener() {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      if (scrollState == SCROLL_STATE_FLING) {
        viewPager.setScrollable(false);
      } else {
        viewPager.setScrollable(true);
      }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
  };

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(final int position) {
    currentPage = position;
    try {
      ListView listView = pagerAdapter.getListView(position);
      listView.setOnScrollListener(scrollListener);
      // A user page change stops playback; a jump made by the completion dialog keeps it because
      // startPlayMode restarts it.
      if (!pageJumped) {
        stopPlay();
      }
      updateNavButtons(position);
      refreshWordAdapter();
    } catch (Exception e) {
      // 页面列表尚未创建时忽略
    }
  }

  /**
   * Returns evoAudioUrl when showEvo is set, otherwise avoUrl; either may be empty, which callers
   * test with isNotEmpty.
   */
  private String getAudioUrl(BookWordInfo wordInfo) {
    String evoUrl = wordInfo.evoAudioUrl;
    if (!showEvo) {
      evoUrl = wordInfo.avoUrl;
    }
    return evoUrl;
  }

  /**
   * This hides the follow and continuous buttons when no word on the page has audio, and shows
   * them otherwise.
   */
  private void updateNavButtons(int position) {
    // With no cached adapters, or none for this page, the buttons keep their current visibility.
    if (!(wordAdapters == null || wordAdapters.size() <= 0)) {
      WordListAdapter mWordAdapter = wordAdapters.get(position);
      if (mWordAdapter != null) {
        boolean showNavButtons = false;

        // 只有有音频的才显示播放按钮
        List<BookWordInfo> wordList = mWordAdapter.getWordList();
        for (BookWordInfo wordInfo : wordList) {
          String evoAudioUrl = wordInfo.evoAudioUrl;
          if (isNotEmpty(getAudioUrl(wordInfo))) {
            showNavButtons = true;
            break;
          }
        }
        if (!showNavButtons) {
          followButton.setVisibility(View.GONE);
          continuousButton.setVisibility(View.GONE);
        } else {
          followButton.setVisibility(View.VISIBLE);
          continuousButton.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * Called by the player; current == max marks the end of one play of a word. Single-word playback
   * stops there, and sequential playback counts repeats.
   */
  @Override
  public void onProgress(int current, int max, int percentage) {
    if (playMode == PlayMode.SIGGLE_DIANDU
        && current == max) {
      stopPlay();
    }

    if (playMode != PlayMode.SIGGLE_DIANDU) {
      // Without a started sequence there is nothing to advance.
      if (wordList == null
          || wordList.size() == 0
          || playCounts == null
          || playCounts.length == 0) {
        return;
      }

      if (current == max && !paused) {
        if (currentWord < playCounts.length) {
          int be = playCounts[currentWord];
          // A word moves on after readRepeatCount plays. Example: readRepeatCount 3 gives counts
          // 0, 1, 2, and at 2 (>= 2) currentWord advances; with 1 it advances after the first
          // play.
          if (be >= readRepeatCount - 1) {
            currentWord++;
          } else {
            playCounts[currentWord] = be + 1;
          }
          // The next play waits readInterval milliseconds; an index equal to the word count is
          // handled by playWordAt as the end of the page.
          handler.postDelayed(playRunnable, readInterval);
        }
      }
    }
  }

  private void playWordAt(int currentWord) {
    ListView listView = pagerAdapter.getListView(currentPage);
    // Returns when paused or when the page's list is missing, so a PlayRunnable firing after a
    // pause does nothing.
    if (paused || listView == null) {
      return;
    }

    if (wordList == null) {
      return;
    }

    if (this.currentWord < wordList.size()) {
      BookWordInfo wordInfo = wordList.get(currentWord);
      // Words without audio are skipped by advancing the index and recursing.
      if (isNotEmpty(getAudioUrl(wordInfo))) {
        // Scrolls only when the word is near or past the bottom or above the top. Example: visible
        // rows 0 to 7 and word 6 gives 6 >= 6, so setSelection(6) moves it to the top.
        if (this.currentWord >= listView.getLastVisiblePosition() - 1
            || this.currentWord < listView.getFirstVisiblePosition()) {
          listView.setSelection(this.currentWord);
        }
        highlightWord(listView, this.currentWord, true);
        playWord(wordInfo);
      } else {
        this.currentWord++;
        playWordAt(this.currentWord);
      }
    } else {
      // After the last word, the last page ends with a toast and stopPlay; any other page asks
      // whether to go on to the next one.
      if (pagerAdapter.getCount() - 1 == currentPage) {
        UiUtil.showCenteredToast(getApplicationContext(), R.string.yyk_unit_word_play_complete);
        this.stopPlay();
      } else {
        showCompleteDialog();
      }
    }
  }

  /**
   * Visits every visible child, resets its word colour and colours only the row whose stored
   * position matches; rows scrolled out get their colour again from getView.
   */
  private void highlightWord(ListView listView, int position, boolean highlight) {
    if (listView != null) {
      final int firstVisible = listView.getFirstVisiblePosition();
      final int lastVisible = listView.getLastVisiblePosition();
      for (int i = firstVisible; i <= lastVisible; i++) {
        View item = listView.getChildAt(lastVisible - i);
        if (item != null) {
          WordViewHolder holder = (WordViewHolder) item.getTag();
          if (holder != null) {
            TextView wordView = holder.wordView;
            wordView.setTextColor(colorText);
            Integer wordPos = (Integer) wordView.getTag();
            if (wordPos != null && position == wordPos) {
              if (highlight) {
                wordView.setTextColor(colorHighlight);
              }
            }
          }
        }
      }
    }
  }

  private void showCompleteDialog() {
    // Built once and reused on later page completions.
    if (finishDialog == null) {
      finishDialog = new CommonAlertDialog(this);
      finishDialog.setOutsideTouchCancelable(false);
      finishDialog.setTitleRes(R.string.yyk_read_complete_tips);
      finishDialog.setCancelTextRes(R.string.no);
      finishDialog.setOkTextRes(R.string.yes);
      finishDialog.setCancelClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finishDialog.dismiss();
          stopPlay();
        }
      });

      finishDialog.setOkClickListener(new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finishDialog.dismiss();
          // pageJumped keeps onPageSelected from stopping playback; the pre-increment updates
          // currentPage before startPlayMode reads the next page's adapter.
          pageJumped = true;
          viewPager.setCurrentItem(++currentPage);
          startPlayMode(playMode, 0);
        }
      });
      finishDialog.setCancelListener(new OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Dismissing without choosing stops playback as "no" does.
          finishDialog.dismiss();
          stopPlay();
        }
      });
    }
    finishDialog.show();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * A word-detail broadcast with a positive unit id moves the pager to that chapter and forces its
   * pages to be rebuilt; a download-finished broadcast plays the URL or, on failure, restores
   * paging and shows a toast.
   */
  private class WordBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals("com.kk.yingyu100k.action.broadcast_word_detail")) {
        int setChapterId = intent.getIntExtra(
            "param_word_detail_unit_id", 0);
        if (setChapterId > 0) {
          int setPageId = findWordPosition(setChapterId);
          if (setPageId != currentPage) {
            currentPage = setPageId;
            viewPager.setCurrentItem(setPageId);
            // notifyDataSetChanged arms pendingNotifyCount, so the held pages are recreated for
            // the new position.
            pagerAdapter.notifyDataSetChanged();
          }
        }
      } else if (action
          .equals("com.kk.union.action.broadcast_download_media_finished")) {
        boolean result = intent.getBooleanExtra(
            "param_download_result", false);
        if (result) {
          String url = intent
              .getStringExtra("param_download_media_url");
          playAudio(url);
        } else {
          loadingView.setVisibility(View.GONE);
          viewPager.setScrollable(true);
          UiUtil.showCenteredToast(YykBookWordActivity.this,
              R.string.yyk_not_audio_download);
        }
      }
    }
  }

  /**
   * Registered through LocalBroadcastManager, so only broadcasts from this app's process arrive;
   * removed in onDestroy.
   */
  private void registerWordReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.kk.yingyu100k.action.broadcast_word_detail");
    filter.addAction("com.kk.union.action.broadcast_download_media_finished");
    wordReceiver = new WordBroadcastReceiver();
    LocalBroadcastManager.getInstance(YykBookWordActivity.this).registerReceiver(wordReceiver, filter);
  }

  private void unregisterWordReceiver() {
    if (wordReceiver != null) {
      LocalBroadcastManager.getInstance(YykBookWordActivity.this).unregisterReceiver(wordReceiver);
    }
  }

  /**
   * Only an account change reacts, pausing sequential playback; login and logout do nothing.
   */
  class PlaybackListener implements AccountListener {
    @Override
    public void onLogout(String type) {
    }

    @Override
    public void onLogin(String type) {
    }

    @Override
    public void onAccountChanged(String type) {
      pausePlay();
    }
  }

  @Override
  public void onStateChanged(PauseReason reason) {
  }

  @Override
  public void onModeChanged(PlayMode mode) {
  }
}
