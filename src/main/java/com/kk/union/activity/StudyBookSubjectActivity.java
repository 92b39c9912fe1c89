/*
 * Shows one subject's study books in a three-column grid, where the first cell is always an "add
 * book" entry and the rest come from the StudyBookDb query or, when there are none, a built-in
 * sample book. onCreate reads the subject type, wires the grid and a click listener, registers a
 * local broadcast receiver and starts the asynchronous load, whose result arrives in onResult. The
 * list mBooks is shared by the activity, the adapter, the receiver and the delete callback, and
 * its indexes are the adapter positions. A long press turns on edit mode, which shows delete
 * buttons; clicks on empty space, the title bar or any item turn it off, and a confirmed delete
 * removes the book from the database, then from the list, and broadcasts the change.
 */
package com.kk.union.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.kk.union.R;
import com.kk.union.database.DbWorker;
import com.kk.union.database.StudyBookDb;
import com.kk.union.db.book.StudyBookInfo;
import com.kk.union.download.DownloadManager2;
import com.kk.union.kkyingyuk.activity.PageActivity;
import com.kk.union.kkyingyuk.activity.YykBookCatalogActivity;
import com.kk.union.kkyingyuk.async.SettingsStore;
import com.kk.union.kkyingyuk.bean.SentenceInfo;
import com.kk.union.kkyuwen.activity.BookCatalogActivity;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.login.ThirdPartyLoginRet;
import com.kk.union.net.login.UserManager;
import com.kk.union.net.queue.ImageManager;
import com.kk.union.util.AppSettings;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.GradeUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.UiUtil;
import com.kk.union.view.ClickerRecyclerView;
import com.kk.union.view.CommonAlertDialog;

import java.util.LinkedList;
import java.util.List;

/**
 * Acts as its own click handler for the title bar and back button, as the DbWorker callback for
 * the book query, and as the empty-area listener of the custom recycler view.
 */
public class StudyBookSubjectActivity extends BaseActivity implements
        View.OnClickListener, DbWorker.ResultCallback,
        ClickerRecyclerView.OnRecyclerClickListener {

    private ClickerRecyclerView mStudyBookRecyclerView;

    private BookAdapter mBookAdapter;

    /**
     * Screen width in pixels, read once in onCreate; computeItemSize does nothing while this is
     * still zero.
     */
    private int mComputedScreenWidth;
    private int mItemSpacing;
    /**
     * Top and bottom padding, in pixels, that ItemSpaceDecoration adds around every grid cell.
     */
    private int mItemSpaceTop;
    private int mItemSpaceBottom;

    /**
     * Cover size in pixels, computed lazily by computeItemSize on the first bind and then reused
     * for every cell.
     */
    private int mItemWidth;
    private int mItemHeight;

    /**
     * True while delete buttons are shown; set by a long press on a non-sample book and cleared
     * only through exitEditMode.
     */
    private boolean mInEditMode;

    /**
     * References to the sample entries, kept so removeSampleBooks and the click handlers can
     * recognise them with equals; each stays null until its add method runs.
     */
    private StudyBookInfo mInnerSampleBook;
    private StudyBookInfo mYuwenSampleBook;
    /**
     * Subject passed in the intent: 1 gives the English list, 2 the Chinese list; zero or less
     * closes the screen at once.
     */
    private int mStudyBookType;
    /**
     * Index 0 always holds the add-button entry and indexes 1 and up hold books, so list index
     * equals adapter position.
     */
    private LinkedList<StudyBookInfo> mBooks = new LinkedList<>();
    /**
     * View types stored on each StudyBookInfo and returned by getItemViewType to pick the add
     * layout or the book layout.
     */
    private final int ADD_VIEW_TYPE = 0;
    private final int BOOK_VIEW_TYPE = 1;
    private BookAddReceiver mBookAddReceiver;

    private final int MINIMUM_COLUMN_SPACING = 0;
    private final int GRID_SPAN_CNT = 3;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_book_subject);
        // The default of -1 makes a missing extra take the finish branch below.
        mStudyBookType = getIntent().getIntExtra("param_study_book_type", -1);
        if (mStudyBookType <= 0) {
            // Finishing here skips registerBookReceiver, which is why unregisterBookReceiver
            // checks for a null receiver.
            Logger2.trace();
            finish();
        } else {
            if (mComputedScreenWidth <= 0) {
                mComputedScreenWidth = DisplayUtils.getScreenWidth(this);
                mItemSpacing = (int) DisplayUtils.dpToPx(this, 5);
                mItemSpaceTop = (int) DisplayUtils.dpToPx(this, 10);
                mItemSpaceBottom = (int) DisplayUtils.dpToPx(this, 22);
            }
            // 设置触摸空白退出编辑模式
            View titleBar = findViewById(R.id.main_title_bar);
            titleBar.setOnClickListener(this);
            findViewById(R.id.image_back).setOnClickListener(this);
            findViewById(R.id.study_book_layout).setOnClickListener(this);

            TextView title = (TextView) findViewById(R.id.title_text);
            if (mStudyBookType == 1) {
                title.setText(R.string.union_all_yingyu_book);
            } else if (mStudyBookType == 2) {
                title.setText(R.string.union_all_yuwen_book);
            }

            mStudyBookRecyclerView = (ClickerRecyclerView) findViewById(R.id.study_book_subject_recyclerview);
            GridLayoutManager layoutManager = new GridLayoutManager(this, GRID_SPAN_CNT, GridLayoutManager.VERTICAL, false);
            mStudyBookRecyclerView.setLayoutManager(layoutManager);
            mStudyBookRecyclerView.setHasFixedSize(true);
            mStudyBookRecyclerView.setItemAnimator(new DefaultItemAnimator());
            mStudyBookRecyclerView.addItemDecoration(new ItemSpaceDecoration());
            mBookAdapter = new BookAdapter();
            mStudyBookRecyclerView.setAdapter(mBookAdapter);
            mStudyBookRecyclerView.setOnRecyclerClickListener(this);
            // Positions passed to these callbacks come from getAdapterPosition at click time, so
            // they index mBooks directly.
            mBookAdapter.setListener(new BookItemListener() {
                @Override
                public void onItemClick(View itemView, int position) {
                    // Position 0 is the add entry; in edit mode a click only leaves edit mode
                    // instead of starting the add flow. A position of -1 falls through both
                    // branches and is ignored.
                    if (position == 0) {
                        if (mInEditMode) {
                            exitEditMode();
                        } else {
                            startAddBook();
                            ErrorReporter.onEvent(StudyBookSubjectActivity.this, "main_add_book_click");
                        }
                    } else if (position > 0){
                        if (mInEditMode) {
                            exitEditMode();
                        } else {
                            StudyBookInfo book = mBooks.get(position);
                            if (book != null) {
                                // Type 2 books open the Chinese catalog and type 1 books go
                                // through openBook; the sample Chinese book (id 9999) also logs
                                // its own event.
                                if (book.bookType == 2) {
                                    openYuwenCatalog(book.bookId);
                                    if (book.bookId == 9999) {
                                        ErrorReporter.onEvent(StudyBookSubjectActivity.this, "main_sample_book_click");
                                    }
                                }
                                if (book.bookType == 1) {
                                    openBook(book);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onDeleteClick(View deleteView, final int position) {
                    final StudyBookInfo bookInfo = mBooks.get(position);
                    // Sample books cannot be deleted: tapping their delete button only leaves edit
                    // mode, and every other book asks for confirmation first.
                    if (bookInfo != null
                            && (bookInfo.equals(mInnerSampleBook) || bookInfo.equals(mYuwenSampleBook))) {
                        if (mInEditMode) {
                            exitEditMode();
                        }
                    } else {
                        showDeleteConfirm(position);
                    }
                }

                @Override
                public void onItemLongClick(View itemView, int position) {
                    StudyBookInfo bookInfo = mBooks.get(position);
                    // A long press on a sample book never enters edit mode; on any other book it
                    // shows the delete button on every book cell, samples included.
                    if (bookInfo != null
                            && (bookInfo.equals(mInnerSampleBook) || bookInfo.equals(mYuwenSampleBook))) {
                        if (mInEditMode) {
                            exitEditMode();
                        }
                    } else {
                        setPoemFlag(true);
                        mInEditMode = true;
                    }
                }
            });
            // The receiver is registered before the load so a book added while the query runs is
            // still caught.
            registerBookReceiver();
            loadBooks();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mStudyBookType == 1) {
            ErrorReporter.onEvent(this, "main_yingyu_all_book_resume");
        } else if (mStudyBookType == 2) {
            ErrorReporter.onEvent(this, "main_yuwen_all_book_resume");
        }
    }

    /**
     * Listens only for the add-book action on the app-local broadcast bus; BookAddReceiver handles
     * the intent and onDestroy removes it.
     */
    private void registerBookReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.union.action_broadcast_add_study_book");
        mBookAddReceiver = new BookAddReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(mBookAddReceiver, filter);
    }

    private void unregisterBookReceiver() {
        if (mBookAddReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBookAddReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.image_back:
                finish();
                break;
            case R.id.study_book_layout:
            case R.id.main_title_bar:
                exitEditMode();
                break;
        }
    }

    /**
     * Rebuilds the list from scratch: the add entry goes in first, then the query with action code
     * 1005 runs on DbWorker and its result comes back through onResult.
     */
    private void loadBooks() {
        mBooks.clear();
        // 第一项为添加按钮
        final StudyBookInfo info = new StudyBookInfo();
        info.setViewType(ADD_VIEW_TYPE);
        mBooks.add(info);
        StudyBookDb.getInstance().getBooksByGrade(1005,
                getApplicationContext(), mStudyBookType, this);
    }

    /**
     * Adds the built-in English sample book and also writes its id and resource name into
     * SettingsStore, so the values stored there point at the sample book.
     */
    private void addInnerSampleBook() {
        mInnerSampleBook = new StudyBookInfo();
        mInnerSampleBook.bookId = 8888;
        mInnerSampleBook.bookName = getString(R.string.yyk_inner_book_name);
        mInnerSampleBook.bookType = 1;
        mInnerSampleBook.resourceName = "yyk_inner_book";
        mInnerSampleBook.stageId = 101;
        mInnerSampleBook.resourceType = 6;
        mInnerSampleBook.setViewType(BOOK_VIEW_TYPE);
        SettingsStore.setCount(this, 8888);
        SettingsStore.setText(this, "yyk_inner_book");
        mBooks.add(mInnerSampleBook);     // 将样例书总是放在最后一个
    }

    private void addYuwenSampleBook() {
        mYuwenSampleBook = new StudyBookInfo();
        mYuwenSampleBook.bookId = 9999;
        mYuwenSampleBook.bookName = "语文样例书";
        mYuwenSampleBook.bookType = 2;
        mYuwenSampleBook.resourceName = "book_9999";
        mYuwenSampleBook.stageId = 101;
        mYuwenSampleBook.resourceType = 1;
        mYuwenSampleBook.setViewType(BOOK_VIEW_TYPE);
        mBooks.add(mYuwenSampleBook);     // 将样例书总是放在最后一个
    }

    /**
     * Handles only action 1005 from loadBooks: found books are tagged as book cells and appended
     * after the add entry, and an empty or null result adds the sample book for this subject
     * instead.
     */
    @Override
    public void onResult(int action, Object result) {
        switch (action) {
            case 1005:
                List<StudyBookInfo> booklist = (List<StudyBookInfo>) result;
                if (booklist != null && booklist.size() > 0) {
                    for (StudyBookInfo bookInfo : booklist) {
                        bookInfo.setViewType(BOOK_VIEW_TYPE);
                    }
                    mBooks.addAll(booklist);
                } else {
                    addSampleBookForType();
                }
                // A full refresh is used because the list went from one entry to many in one step.
                mBookAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Types other than 1 and 2 get no sample book, leaving only the add entry.
     */
    private void addSampleBookForType() {
        if (mStudyBookType == 1) {
            addInnerSampleBook();
        } else if (mStudyBookType == 2) {
            addYuwenSampleBook();
        }
    }

    /**
     * Called before a new book is inserted so a sample book never sits next to real books; either
     * sample reference may be null if it was never created.
     */
    private void removeSampleBooks() {
        if (mInnerSampleBook != null && mBooks.contains(mInnerSampleBook)) {
            mBooks.remove(mInnerSampleBook);
        }
        if (mYuwenSampleBook != null && mBooks.contains(mYuwenSampleBook)) {
            mBooks.remove(mYuwenSampleBook);
        }
    }

    /**
     * Sets showDelete on every book entry and skips the add entry, then rebinds all cells so
     * onBindViewHolder shows or hides the dim frame and delete button.
     */
    private void setPoemFlag(boolean isShow) {
        for (StudyBookInfo info : mBooks) {
            // 添加按钮不显示删除
            if (info != null) {
                if (info.getViewType() == BOOK_VIEW_TYPE) {
                    info.showDelete = isShow;
                }
            }
        }
        if (mBookAdapter != null) {
            mBookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The position is captured when the dialog opens and checked against the list size again on
     * OK, since the list may shrink while the dialog is up.
     */
    private void showDeleteConfirm(final int position) {
        CommonAlertDialog dialog = new CommonAlertDialog(this);
        dialog.setTitleRes(R.string.study_confirm_delete_book);
        dialog.setCancelTextRes(R.string.cancel);
        dialog.setOkTextRes(R.string.ok);
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (position < mBooks.size()) {
                    deleteBook(position);
                }
            }
        });
        dialog.show();
    }

    /**
     * New books go right after the add entry, at index 1. With only the add entry present, addLast
     * puts the book at index 1 as well.
     */
    private void addBookToList(StudyBookInfo newBookInfo) {
        // 新书放在添加按钮之后
        newBookInfo.setViewType(BOOK_VIEW_TYPE);
        if (mBooks.size() >= 2) {
            mBooks.add(1, newBookInfo);
        } else {
            mBooks.addLast(newBookInfo);
        }
    }

    /**
     * Runs the database change (action code 1003) first and updates the list only in its callback,
     * so a failed database call leaves the grid unchanged and shows a toast.
     */
    private void deleteBook(final int position) {
        // 先从数据库删除，再删除mBooks
        final StudyBookInfo bookInfo = mBooks.get(position);
        if (bookInfo != null) {
            StudyBookDb.getInstance().setBookFlag(1003,
                    this, bookInfo.bookId, bookInfo.bookType, new DbWorker.ResultCallback() {
                        @Override
                        public void onResult(int action, Object result) {
                            // The callback result is unboxed as a Boolean, so a null result would
                            // throw here.
                            boolean delOK = (Boolean) result;
                            if (delOK) {
                                // 停止已有下载
                                if (DownloadManager2.containsTask(bookInfo.resourceName)
                                        || DownloadManager2.isTaskRunning(bookInfo.resourceName)) {
                                    DownloadManager2.cancelDownload(bookInfo.resourceName);
                                }
                                DownloadManager2.getInstance().downloadFile(getApplicationContext(),
                                        bookInfo.resourceName, bookInfo.resourceType);
                                int lastSelectedBookId = 0;
                                // The removed entry's id is kept to check whether it was the book
                                // stored in SettingsStore.
                                if (position < mBooks.size()) {
                                    StudyBookInfo info = mBooks.remove(position);
                                    if (info != null) {
                                        lastSelectedBookId = info.bookId;
                                    }
                                }
                                // 发送删除书的广播
                                Intent intent = new Intent("com.kk.union.action_broadcast_delete_study_book");
                                intent.putExtra("param_study_book_type", mStudyBookType);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                                // 除去add按钮没有其他书
                                if (mBooks.size() <= 1) {
                                    addSampleBookForType();
                                } else {
                                    // If the deleted book was the one stored in SettingsStore, the
                                    // first remaining book (index 1) takes its place. For example,
                                    // if the list was [add, A, B], SettingsStore held A's id and A
                                    // is deleted, then B's id and resource name are stored.
                                    int retainBookId = SettingsStore.getCount(StudyBookSubjectActivity.this);
                                    if (lastSelectedBookId > 0 && lastSelectedBookId == retainBookId) {
                                        StudyBookInfo info = mBooks.get(1);
                                        if (info != null) {
                                            SettingsStore.setCount(StudyBookSubjectActivity.this, info.bookId);
                                            SettingsStore.setText(StudyBookSubjectActivity.this,
                                                    info.resourceName);
                                        } else {
                                            SettingsStore.setCount(StudyBookSubjectActivity.this, 0);
                                            SettingsStore.setText(StudyBookSubjectActivity.this,
                                                    null);
                                        }
                                    }
                                }
                                mBookAdapter.notifyDataSetChanged();
                            } else {
                                UiUtil.showCenteredToast(getApplicationContext(), R.string.study_delete_book_failed);
                            }
                        }
                    });
        }
    }

    @Override
    public void onEmptyAreaClick() {
        exitEditMode();
    }


    /**
     * Safe to call at any time: it does nothing unless edit mode is on, so clicks elsewhere do not
     * trigger needless rebinds.
     */
    public void exitEditMode() {
        if (mInEditMode) {
            setPoemFlag(false);
            mInEditMode = false;
        }
    }

    /**
     * Splits the screen width, minus a 70 dp margin, into three columns and makes each cover 1.4
     * times as tall as it is wide. For example, at 1080 px and 3 px per dp: 1080 − 210 = 870,
     * width 870 / 3 = 290, height 290 × 2.8 / 2 = 406.
     */
    private void computeItemSize() {
        if (mComputedScreenWidth > 0 && (mItemWidth <= 0 || mItemHeight <= 0)) {
            int sideMargin = (int)DisplayUtils.dpToPx(this, 70);
            int availableW = mComputedScreenWidth - sideMargin;
            mItemWidth = availableW / GRID_SPAN_CNT;
            mItemHeight = (int) (mItemWidth * 2.8 / 2.0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBookReceiver();
    }

    /**
     * Opens the Chinese catalog by book id only; the sample book uses the same screen with id
     * 9999.
     */
    private void openYuwenCatalog(int bookId) {
        Intent intent = new Intent(this, BookCatalogActivity.class);
        intent.putExtra("book_Id", bookId);
        startActivity(intent);
        ErrorReporter.onEvent(this, "main_book_type_yuwen_click");
    }

    /**
     * The English sample book (id 8888) opens straight on a fixed page of the inner resource with
     * a preset SentenceInfo; any other book opens its catalog with its id, resource name and cover
     * URL.
     */
    private void openBook(StudyBookInfo book) {
        if (book.bookId == 8888) {
            Intent intent = new Intent(this, PageActivity.class);
            intent.putExtra("book_id", 8888);
            intent.putExtra("resource_name", "yyk_inner_book");
            SentenceInfo datum = new SentenceInfo();
            datum.parentId = 200005988;
            datum.pageNo = "36";
            intent.putExtra("detail_info", datum);
            startActivity(intent);
            ErrorReporter.onEvent(this, "main_sample_book_click");
        } else {
            Intent intent = new Intent(this, YykBookCatalogActivity.class);
            intent.putExtra("book_id", book.bookId);
            intent.putExtra("resource_name", book.resourceName);
            intent.putExtra("cover_url", book.bookCover);
            startActivity(intent);
            ErrorReporter.onEvent(this, "main_book_type_yingyu_click");
        }
    }

    /**
     * Chooses a grade in this order: the logged-in account's grade, then the level cached in
     * AppSettings, and only if both are missing the grade chooser. Subject type 1 is sent as
     * subject_id 2 and type 2 as subject_id 1.
     */
    private void startAddBook() {
        ThirdPartyLoginRet.LoginUserInfo userInfo = UserManager.getInstance(this).getUserInfo();
        int level = -1;
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getGrade())) {
            // 如果已登录，用账号的年级进入教材列表
            level = GradeUtils.getGradeIdFromServer(this, userInfo.getGrade());
            openPressList(level);
        } else {
            // 如果有缓存年级，跳转至教材列表
            level = AppSettings.getLevel(this);
            if (level != -1) {
                openPressList(level);
            } else {
                // 用户没有保存过年级，直接跳转至选择年级
                Intent intent = new Intent(this, ChooseStageActivity.class);
                intent.putExtra("stage_id", 0);
                intent.putExtra("param_user_class_flag", false);
                if (mStudyBookType == 1) {
                    intent.putExtra("subject_id", 2);
                } else if (mStudyBookType == 2) {
                    intent.putExtra("subject_id", 1);
                }
                startActivity(intent);
            }
        }
    }

    /**
     * Opens the publisher list for the chosen grade, with the same type-to-subject mapping as
     * startAddBook; any other type starts nothing.
     */
    private void openPressList(int level) {
        Intent intent = new Intent();
        if (mStudyBookType == 1) {
            intent.setClass(this, ChooseEnglishPressActivity.class);
            intent.putExtra("subject_id", 2);
            intent.putExtra("grade_id", level);
            intent.putExtra("stage_id", 0);
            startActivity(intent);
        } else if (mStudyBookType == 2) {
            intent.setClass(this, ChooseYuwenPressActivity.class);
            intent.putExtra("subject_id", 1);
            intent.putExtra("grade_id", level);
            intent.putExtra("stage_id", 0);
            startActivity(intent);
        }
    }

    /**
     * Adds only vertical gaps. Horizontal placement is done in onBindViewHolder by aligning each
     * cell inside its RelativeLayout.
     */
    private class ItemSpaceDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            int itemPosition = parent.getChildAdapterPosition(view);
            // Views being removed report no adapter position (-1) and get no spacing.
            if (itemPosition >= 0) {
                outRect.top = mItemSpaceTop;
                outRect.bottom = mItemSpaceBottom;
            }
        }
    }

    /**
     * Holds the views of a book cell; the dim frame and delete button show only in edit mode.
     */
    private class BookViewHolder extends RecyclerView.ViewHolder {

        private View itemLayout;
        private TextView nameText;
        private View dimFrame;
        private NetworkImageView coverImage;
        private ImageButton deleteButton;

        public BookViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.study_book_layout);
            nameText = (TextView) itemView.findViewById(R.id.study_book_name);
            dimFrame = itemView.findViewById(R.id.study_book_dim_frame);
            coverImage = (NetworkImageView) itemView.findViewById(R.id.study_book_cover);
            deleteButton = (ImageButton) itemView.findViewById(R.id.study_book_delete_btn);
        }
    }

   private class AddViewHolder extends RecyclerView.ViewHolder {

       private ImageView addImage;
        private TextView tipsText;

       public AddViewHolder(View itemView) {
           super(itemView);
           addImage = (ImageView) itemView.findViewById(R.id.study_book_add_new_btn);
           tipsText = (TextView) itemView.findViewById(R.id.study_book_add_tips);
       }
   }

    /**
     * Reads mBooks directly, so every change to that list must be followed by a notify call on
     * this adapter.
     */
    private class BookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private BookItemListener listener;

        public void setListener(BookItemListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemViewType(int position) {
            StudyBookInfo info = mBooks.get(position);
            return info.getViewType();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            RecyclerView.ViewHolder holder;
            if (i == ADD_VIEW_TYPE) {
                View mainAdd = getLayoutInflater().inflate(R.layout.item_study_main_add_book, parent, false);
                holder = new AddViewHolder(mainAdd);
            } else {
                View root = getLayoutInflater().inflate(R.layout.item_study_book_all, parent, false);
                holder = new BookViewHolder(root);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof AddViewHolder) {
                final AddViewHolder addHolder = (AddViewHolder) holder;
                if (mStudyBookType == 1) {
                    addHolder.tipsText.setText(R.string.union_main_add_yingyu_book_text);
                } else if (mStudyBookType == 2) {
                    addHolder.tipsText.setText(R.string.union_main_add_yuwen_book_text);
                }
                // The add image gets the cover size plus mItemSpacing in height, so it lines up
                // with the book cells.
                computeItemSize();
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mItemWidth, mItemHeight + mItemSpacing);
                addHolder.addImage.setLayoutParams(lp);
                // 添加按钮，点击事件为进入添加流程
                addHolder.addImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // The position is read at click time rather than captured at bind
                            // time, so it stays right after inserts and deletes.
                            int pos = addHolder.getAdapterPosition();
                            listener.onItemClick(v, pos);
                        }
                    }
                });
            } else if (holder instanceof BookViewHolder) {
                final BookViewHolder bookHolder = (BookViewHolder) holder;
                final StudyBookInfo info = mBooks.get(position);
                bookHolder.nameText.setText(info.bookName);
                computeItemSize();
                bookHolder.coverImage.setLayoutParams(new FrameLayout.LayoutParams(mItemWidth, mItemHeight));
                bookHolder.dimFrame.setLayoutParams(new FrameLayout.LayoutParams(mItemWidth, mItemHeight));

                // 样例书使用内置封面
                if (info.bookId == 8888) {
                    ImageManager.getInstance().displayNetworkImage("", bookHolder.coverImage,
                            R.drawable.yyk_sample_book_cover);
                } else if(info.bookId == 9999){
                    ImageManager.getInstance().displayNetworkImage("", bookHolder.coverImage,
                            R.drawable.yuwen_sample_book_cover);
                } else {
                    ImageManager.getInstance().displayNetworkImage(info.bookCover, bookHolder.coverImage,
                            R.drawable.union_study_book_ic_default);
                }
                bookHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            int pos = bookHolder.getAdapterPosition();
                            listener.onDeleteClick(v, pos);
                        }
                    }
                });
                bookHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            int pos = bookHolder.getAdapterPosition();
                            listener.onItemClick(v, pos);
                        }
                    }
                });
                bookHolder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (listener != null) {
                            int pos = bookHolder.getAdapterPosition();
                            listener.onItemLongClick(v, pos);
                        }
                        // Returning true consumes the long press so it does not also count as a
                        // click.
                        return true;
                    }
                });
                if (info.showDelete) {
                    bookHolder.dimFrame.setVisibility(View.VISIBLE);
                    bookHolder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    bookHolder.dimFrame.setVisibility(View.GONE);
                    bookHolder.deleteButton.setVisibility(View.GONE);
                }
                // 每列铺满屏幕
                if (position % GRID_SPAN_CNT == 0) {
                    RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rll.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    bookHolder.itemLayout.setLayoutParams(rll);
                } else if ((position + 1) % GRID_SPAN_CNT == 0) {
                    RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rll.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    bookHolder.itemLayout.setLayoutParams(rll);
                } else {
                    RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rll.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    bookHolder.itemLayout.setLayoutParams(rll);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mBooks.size();
        }
    }

    private class BookAddReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Accepts only books of this screen's subject that are not already listed, as judged
            // by StudyBookInfo.equals, so a repeated broadcast adds nothing.
            if ("com.kk.union.action_broadcast_add_study_book".equals(intent.getAction())) {
                StudyBookInfo newBookInfo = intent.getParcelableExtra("param_study_book");
                if (newBookInfo != null && newBookInfo.bookType == mStudyBookType) {
                    if (!mBooks.contains(newBookInfo)) {
                        removeSampleBooks();
                        addBookToList(newBookInfo);
                        if (mBookAdapter != null) {
                            mBookAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Item events from BookAdapter, implemented in onCreate; each position is an index into
     * mBooks.
     */
    public interface BookItemListener {

        void onItemClick(View itemView, int position);

        void onItemLongClick(View itemView, int position);

        void onDeleteClick(View deleteView, int position);
    }


    /**
     * Allows drag in all four directions and no swipe. onMove returns false, so no item is ever
     * reordered; only the alpha changes while an item is held.
     */
    ItemTouchHelper.Callback itemTouchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean onMove(RecyclerView r1, RecyclerView.ViewHolder r2, RecyclerView.ViewHolder r3) {
            return false;
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                      RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                      int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // 拖动时半透明
            viewHolder.itemView.setAlpha(0.6f);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            viewHolder.itemView.setAlpha(1.0f);
        }

    };
}
