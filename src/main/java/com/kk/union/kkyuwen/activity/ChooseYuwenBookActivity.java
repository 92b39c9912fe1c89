/*
 * Lets the user pick a Chinese-language textbook for a grade and press and add it to their study
 * books. onCreate reads the intent extras, builds the views and fetches the press's book list with
 * Volley, keeping only books for the current grade. Tapping a cover stores it in selectedBook,
 * marks it and enables the add button. Adding is a two-step asynchronous database flow:
 * getAllBooks (action 1001) checks for a duplicate, then addBook (action 30011) inserts the book.
 * Both results arrive in onResult, and a successful insert broadcasts the book locally, opens its
 * catalog and calls ActivityStack.finishAll.
 */
package com.kk.union.kkyuwen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.database.StudyBookDb;
import com.kk.union.db.book.StudyBookInfo;
import com.kk.union.kkyingyuk.image.UrlUtils;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.queue.ImageManager;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.YuwenBookListRequest;
import com.kk.union.util.ActivityStack;
import com.kk.union.util.AppSettings;
import com.kk.union.util.GradeUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.UiUtil;
import com.kk.union.view.ChooseGradeDialog;

import java.util.ArrayList;
import java.util.List;

public class ChooseYuwenBookActivity extends BaseActivity
        implements View.OnClickListener, DbWorker.ResultCallback {
    private static final String TAG = "ChooseYuwenBookActivity";
    /**
     * School stage derived from gradeId by getStageForGrade (0, 1 or 2); the book list request is
     * sent stageId + 1.
     */
    protected int stageId;
    protected int gradeId;
    protected String pressName;
    private int pressId;
    /**
     * Passed through unchanged as the "from" extra when the catalog page is opened.
     */
    protected int fromId;
    /**
     * When true, choosing a book that is already on the shelf opens its catalog instead of showing
     * the "book exists" toast.
     */
    protected boolean isSwitch;
    private View backButton;
    private TextView changeGradeText;
    private View chooseGradeButton;
    private ChooseGradeDialog gradeDialog;
    private View contentPanel;
    private View loadingView;
    private View loadingFailedView;
    private View noDataView;
    private View addBookButton;
    private ListView bookListView;
    private ImageView arrowImage;
    private BookListAdapter bookAdapter;
    private View noSubjectTips;
    /**
     * Rebuilt on every successful response; the adapter reads it two books per row.
     */
    private List<YuwenBookListRequest.YuwenBook.Book> bookList;
    /**
     * Tag put on the book list request so it can be cancelled in onDestroy.
     */
    private final Object requestTag = new Object();
    private YuwenBookListRequest bookListRequest;
    private StudyBookInfo studyBookInfo;
    /**
     * Book whose cover was last tapped, or null until one is tapped; addSelectedBook refuses to
     * continue while it is null.
     */
    private YuwenBookListRequest.YuwenBook.Book selectedBook;
    private int stageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews, which shows the grade name taken from gradeId.
        readIntentExtras();
        setContentView(R.layout.yyk_activity_choose_english_book);
        initViews();
        setListeners();
        // Runs after initViews because it switches the loading, content and failure views.
        loadBookList();
        // Registered so finishAll can close it after a book is chosen; removed again in onDestroy.
        ActivityStack.getInstance().addActivity(this);
    }

    /**
     * Shows the loading view and cancels any request still in flight, so a response for the
     * previous grade cannot replace the list for the new one.
     */
    private void loadBookList() {
        contentPanel.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        loadingFailedView.setVisibility(View.GONE);
        if (bookListRequest != null) {
            bookListRequest.cancel();
        }
        // The add button stays unclickable until a cover in the new list is tapped;
        // BookListAdapter.onClick turns it back on.
        addBookButton.setClickable(false);
        addBookButton.setBackgroundResource(R.drawable.yuwen_start_dictation_button_selector);
        bookListRequest = new YuwenBookListRequest(stageId + 1, pressId,
                new Response.Listener<YuwenBookListRequest.YuwenBook>() {

                    @Override
                    public void onResponse(YuwenBookListRequest.YuwenBook book) {
                        bookList = new ArrayList<>();
                        for (YuwenBookListRequest.YuwenBook.Book book1 : book.data) {
                            // Grades below 10 keep only books of the same grade, so gradeId 8
                            // keeps only books whose gradeId is 8; from grade 10 up every book in
                            // the response is kept.
                            if (gradeId < 10) {//小学和初中按年级筛选，高中不区分年级
                                if (book1.gradeId == gradeId) {
                                    bookList.add(book1);
                                }
                            } else {
                                bookList.add(book1);

                            }
                        }
                        if (bookList != null) {
                            addBookButton.setVisibility(View.VISIBLE);
                            contentPanel.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                            loadingFailedView.setVisibility(View.GONE);
                            // A new adapter per response makes the list read the freshly built
                            // bookList.
                            bookAdapter = new BookListAdapter();
                            bookListView.setAdapter(bookAdapter);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure the add button and content are hidden and only the failure view
                // remains.
                addBookButton.setVisibility(View.GONE);
                contentPanel.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                loadingFailedView.setVisibility(View.VISIBLE);
            }
        });
        bookListRequest.setTag(requestTag);
        VolleyQueues.getExistingQueue().add(bookListRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.reportEvent(this, "choose_yuwen_book_resume");
    }

    /**
     * The duplicate check runs asynchronously; its result comes back to onResult as action 1001.
     */
    private void addSelectedBook() {
        if (selectedBook != null) {
            StudyBookDb.getInstance().getAllBooks(1001,
                    getApplicationContext(), this);
        } else {
            UiUtil.showShortToast(getApplicationContext(), R.string.choose_booko_yuwen_unselected);
        }
    }

    @Override
    public void onResult(int actionType, Object result) {
        // The action codes are the ones passed to StudyBookDb: 1001 for the shelf lookup, 30011
        // for the insert.
        switch (actionType) {
            case 1001:
                List<StudyBookInfo> books = (List<StudyBookInfo>) result;
                // A null result ends the flow without any message.
                if (books != null) {
                    boolean bookExisted = false;
                    // A book counts as existing when a shelf entry has the same id as the selected
                    // book.
                    for (StudyBookInfo book : books) {
                        if (book.bookId == selectedBook.id) {
                            bookExisted = true;
                            break;
                        }
                    }
                    if (bookExisted) {
                        //书已存在
                        if (isSwitch) {
                            Intent start = new Intent();
                            start.setClass(ChooseYuwenBookActivity.this,
                                    BookCatalogActivity.class);
                            start.putExtra("book_Id", selectedBook.id);
                            start.putExtra("from", fromId);
                            startActivity(start);
                            // Called after startActivity, so the catalog is already launched when
                            // the registered activities are closed.
                            ActivityStack.getInstance().finishAll();
                        } else {
                            UiUtil.showCenteredToast(getApplicationContext(), R.string.book_exist);
                        }

                    } else {
                        addBookToStudy();
                    }
                }
                break;
            case 30011:
                // The insert result is a Boolean success flag.
                if ((Boolean) result) {
                    //书添加成功
                    UiUtil.showShortToast(getApplicationContext(), R.string.add_book_success);
                    Intent intent = new Intent("com.kk.union.action_broadcast_add_study_book");
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("param_study_book", studyBookInfo);
                    intent.putExtras(bundle);
                    // The chosen grade is stored as the app's level before the broadcast goes out.
                    AppSettings.setLevel(getApplicationContext(), gradeId);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    //跳转到目录页
                    intent.setClass(ChooseYuwenBookActivity.this,
                            BookCatalogActivity.class);
                    intent.putExtra("book_Id", studyBookInfo.bookId);
                    intent.putExtra("from", fromId);
                    startActivity(intent);
                    ActivityStack.getInstance().finishAll();
                } else {
                    UiUtil.showCenteredToast(getApplicationContext(), R.string.add_book_failed);
                }
                break;
        }

    }

    /**
     * 去添加书
     */
    private void addBookToStudy() {
        studyBookInfo = new StudyBookInfo();
        studyBookInfo.bookId = selectedBook.id;
        studyBookInfo.bookName = buildBookTitle(selectedBook);
        studyBookInfo.bookCover = selectedBook.image;
        studyBookInfo.bookType = 2;
        studyBookInfo.resourceName = buildBookKey(selectedBook);
        studyBookInfo.stageId = 101;
        studyBookInfo.resourceType = 1;
        studyBookInfo.resourceSize = selectedBook.size;
        studyBookInfo.downloadStatus = 1;
        studyBookInfo.studyTime = System.currentTimeMillis();
        StudyBookDb.getInstance().addBook(30011,
                getApplicationContext(), studyBookInfo, this);
    }

    private void setListeners() {
        addBookButton.setOnClickListener(this);
        chooseGradeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        gradeDialog.setOnGradeSelectedListener(new ChooseGradeDialog.GradeSelectionListener() {
            @Override
            public void onGradeSelected(int id) {
                // The dialog is closed first; gradeId and then stageId are updated before any
                // reload, since the request is built from stageId.
                gradeDialog.toggle();
                ChooseYuwenBookActivity.this.gradeId = id;
                ChooseYuwenBookActivity.this.stageId =
                        getStageForGrade(ChooseYuwenBookActivity.this.gradeId);
                //该学段没有此科目时显示提示，隐藏选择列表
                if (stageType == 2
                        && gradeId > 6) {
                    noSubjectTips.setVisibility(View.VISIBLE);
                    bookListView.setVisibility(View.GONE);
                } else {
                    noSubjectTips.setVisibility(View.GONE);
                    bookListView.setVisibility(View.VISIBLE);
                    changeGradeText.setText(GradeUtils.getGradeName(getApplicationContext(),
                            ChooseYuwenBookActivity.this.gradeId));
                    loadBookList();
                }
            }

            @Override
            public void onShowing() {
                arrowImage.setImageResource(R.drawable.union_arrow_up_white);
            }

            @Override
            public void onHidden() {
                arrowImage.setImageResource(R.drawable.union_arrow_down_white);
            }
        });
    }

    //根据年级获取学段
    //小学：0、初中：1、高中：2
    private int getStageForGrade(int gradeId) {
        // Grades below 7 map to 0, 7 to 9 map to 1, 10 and above map to 2; for example grade 6
        // gives 0, grade 9 gives 1 and grade 12 gives 2.
        return (gradeId < 7 ? 0 : (gradeId < 10 ? 1 : 2));
    }

    private void initViews() {
        contentPanel = findViewById(R.id.ll_content_panel);
        loadingView = findViewById(R.id.view_loading);
        loadingFailedView = findViewById(R.id.view_loading_failed);
        noDataView = findViewById(R.id.view_no_data);
        noDataView.setVisibility(View.GONE);
        backButton = findViewById(R.id.image_back);
        bookListView = (ListView) findViewById(R.id.lv_choose_book);
        arrowImage = (ImageView) findViewById(R.id.iv_arrow);
        addBookButton = findViewById(R.id.btn_add_book);
        noSubjectTips = findViewById(R.id.tv_no_subject_tips);
        changeGradeText = (TextView) findViewById(R.id.tv_change_grade);
        gradeDialog = (ChooseGradeDialog) findViewById(R.id.view_choose_grade_dialog);
        chooseGradeButton = findViewById(R.id.btn_choose_grade);
        // Shows the grade that came in with the intent.
        changeGradeText.setText(GradeUtils.getGradeName(getApplicationContext(), gradeId));
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        // Missing extras default to -1 (is_switch to false); invalid values are only logged and
        // the activity keeps running. pressId is not part of the check.
        stageId = intent.getIntExtra("stage_id", -1);
        gradeId = intent.getIntExtra("grade_id", -1);
        pressId = intent.getIntExtra("press_id", -1);
        fromId = intent.getIntExtra("from_id", -1);
        isSwitch = intent.getBooleanExtra("is_switch", false);
        pressName = intent.getStringExtra("press_name");
        if (stageId == -1 || gradeId == -1 || TextUtils.isEmpty(pressName)) {
            Logger2.logInvalidParams();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view identity among the three buttons registered in setListeners.
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(chooseGradeButton)) {
            gradeDialog.toggle();
            ErrorReporter.reportEvent(ChooseYuwenBookActivity.this, "choose_book_choose_grade_dialog_click");
        } else if (v.equals(addBookButton)) {
            addSelectedBook();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any requests tagged with requestTag on the disk queue when that queue exists,
        // then unregisters from ActivityStack before the superclass teardown.
        RequestQueue queue = VolleyQueues.getDiskQueue(this);
        if (queue != null) {
            queue.cancelAll(requestTag);
        }
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * Grade name and term name are joined with no separator; the result is both the list label and
     * the saved book name.
     */
    private String buildBookTitle(YuwenBookListRequest.YuwenBook.Book book) {
        StringBuilder builder = new StringBuilder();
        builder.append(book.gradeName).append(book.termName);
        return builder.toString();
    }

    private String buildBookKey(YuwenBookListRequest.YuwenBook.Book book) {
        StringBuilder builder = new StringBuilder();
        builder.append("book").append("_").append(String.valueOf(book.id));
        return builder.toString();
    }


    /**
     * Shows two books per row, each half with its own cover, name and selection marker.
     */
    private class BookListAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            // Row count is half the book count rounded up, so 5 books give 3 rows and 4 books give
            // 2.
            return bookList.size() % 2 > 0 ? bookList.size() / 2 + 1 : bookList.size() / 2;
        }

        @Override
        public Object getItem(int position) {
            return bookList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A holder is built only for freshly inflated rows; both book cells share the adapter
            // as click listener, so reused rows keep it.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(),
                        R.layout.yuwen_view_item_choose_book,
                        null);
                BookItemHolder holder = new BookItemHolder();
                holder.name1 = (TextView) convertView.findViewById(R.id.tv_name1);
                holder.name2 = (TextView) convertView.findViewById(R.id.tv_name2);
                holder.cover1 = (NetworkImageView) convertView.findViewById(R.id.iv_cover1);
                holder.cover2 = (NetworkImageView) convertView.findViewById(R.id.iv_cover2);
                holder.book1Container = convertView.findViewById(R.id.rl_book1);
                holder.book2Container = convertView.findViewById(R.id.rl_book2);
                holder.status1 = convertView.findViewById(R.id.iv_status1);
                holder.status2 = convertView.findViewById(R.id.iv_status2);
                holder.book1Container.setOnClickListener(this);
                holder.book2Container.setOnClickListener(this);
                convertView.setTag(holder);
            }
            BookItemHolder holder = (BookItemHolder) convertView.getTag();
            // Row p shows books 2p and 2p+1; with 5 books, row 2 shows index 4 and leaves the
            // right cell invisible.
            YuwenBookListRequest.YuwenBook.Book book = bookList.get(position * 2);
            if (book != null) {
                bindBookItem(book, holder.cover1, holder.name1, holder.book1Container, holder.status1);
            } else {
                holder.book1Container.setVisibility(View.INVISIBLE);
            }
            if (bookList.size() > position * 2 + 1) {
                YuwenBookListRequest.YuwenBook.Book book1 = bookList.get(position * 2 + 1);
                if (book1 != null) {
                    bindBookItem(book1, holder.cover2, holder.name2, holder.book2Container, holder.status2);
                }
            } else {
                // Hidden for the odd last book; bindBookItem makes a reused cell visible again.
                holder.book2Container.setVisibility(View.INVISIBLE);
            }

            return convertView;

        }

        /**
         * Tags the cell with its book so onClick can find it later, and shows the marker only when
         * the book's id matches selectedBook.
         */
        private void bindBookItem(YuwenBookListRequest.YuwenBook.Book book, NetworkImageView cover, TextView name, View container, View done) {
            String coverUrl = UrlUtils.resolveImageUrl(book.image);

            ImageManager.getInstance().displayNetworkImage(coverUrl, cover,
                    R.drawable.yuwen_default_cover_image);
            name.setText(buildBookTitle(book));
            container.setTag(book);
            // 复用的行可能曾被隐藏
            container.setVisibility(View.VISIBLE);
            if (selectedBook != null && selectedBook.id == book.id) {
                done.setVisibility(View.VISIBLE);
            } else {
                done.setVisibility(View.GONE);
            }
        }

        /**
         * Stores the tapped book, enables the add button and redraws every row, so the marker
         * moves off the previously selected book.
         */
        @Override
        public void onClick(View v) {
            selectedBook = (YuwenBookListRequest.YuwenBook.Book) v.getTag();
            addBookButton.setClickable(true);
            addBookButton.setBackgroundResource(R.drawable.shape_add_book_btn_clickble);
            bookAdapter.notifyDataSetChanged();
        }

        /**
         * Views for the left (1) and right (2) book cells of one row.
         */
        class BookItemHolder {
            public TextView name1;
            public TextView name2;
            public View book1Container;
            public View book2Container;
            public NetworkImageView cover1;
            public NetworkImageView cover2;
            public View status1;
            public View status2;
        }

    }
}
