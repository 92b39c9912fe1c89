/*
 * Lets the user pick an English textbook for a grade and add it to the local study-book list. The
 * stage, grade, subject and press arrive as intent extras. A Volley request fetches book groups
 * for them, and the list shows each group as a row of up to two covers. Tapping a cover stores it
 * in selectedBook and enables the add button. The add button starts an asynchronous query of the
 * study-book database, and onResult uses two request codes to check for a duplicate, insert,
 * broadcast and then open the word or catalog page. onCreate must read the intent before building
 * views, because initViews already uses gradeId.
 */
package com.kk.union.kkyingyuk.activity;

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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.database.StudyBookDb;
import com.kk.union.db.book.StudyBookInfo;
import com.kk.union.kkyingyuk.async.SettingsStore;
import com.kk.union.kkyingyuk.bean.EnglishBook;
import com.kk.union.kkyingyuk.bean.EnglishBookInfo;
import com.kk.union.kkyingyuk.image.UrlUtils;
import com.kk.union.kkyingyuk.net.EnglishBookListRequest;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.queue.ImageManager;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.util.ActivityStack;
import com.kk.union.util.AppSettings;
import com.kk.union.util.GradeUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.UiUtil;
import com.kk.union.view.ChooseGradeDialog;

import java.util.List;

/**
 * Receives database results through DbWorker.ResultCallback, which routes them by the request code
 * passed with each call. It also handles its own button clicks, while the inner adapter handles
 * clicks on book covers.
 */
public class ChooseEnglishBookActivity extends BaseActivity implements
        View.OnClickListener, DbWorker.ResultCallback {

    /**
     * Filled from the intent with -1 when the extra is missing; stageId is sent to the server plus
     * one.
     */
    protected int stageId;
    protected int gradeId;
    private int subjectId;
    protected String pressName;
    /**
     * Replaced on every successful response; the adapter reads it directly, so it must hold the
     * current grade's groups before the adapter is set.
     */
    private List<EnglishBook.BookGroup> bookGroups;
    private TextView gradeText;
    private ChooseGradeDialog gradeDialog;
    private ImageView arrowImage;
    private View backButton;
    private ListView bookList;
    private BookListAdapter adapter;
    private View addBookButton;
    /**
     * Stays null until a cover is tapped; checkBookExists does nothing while it is null, so the
     * add button has no effect before a selection.
     */
    private EnglishBookInfo selectedBook;
    /**
     * Built in addBookToStudy and read again when the insert result arrives, to be parceled into
     * the broadcast.
     */
    private StudyBookInfo studyBook;
    /**
     * Decides in openBookPage whether to go to the word page or to the catalog page.
     */
    private boolean fromBookWord;
    /**
     * Kept so that a later load or onDestroy can cancel the request that is still running.
     */
    private EnglishBookListRequest bookListRequest;
    private View chooseGradeButton;
    private View noSubjectTips;
    private View loadingView;
    private View loadingFailedView;
    private View contentPanel;
    private View noDataView;

    /**
     * The order matters: readIntentParams sets gradeId for initViews, initViews finds the views
     * that initListeners and loadBooks touch, and the activity is then registered so that
     * ActivityStack.finishAll can close it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntentParams();
        setContentView(R.layout.yyk_activity_choose_english_book);
        initViews();
        initListeners();
        loadBooks();
        ActivityStack.getInstance().addActivity(this);
    }

    /**
     * Resets the screen to the loading state and starts a new request; called on create, on retry
     * after failure and on each grade change.
     */
    private void loadBooks() {
        noDataView.setVisibility(View.GONE);
        contentPanel.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        loadingFailedView.setVisibility(View.GONE);
        // Cancelling the earlier request stops a late response for a previous grade from
        // overwriting the list for the new grade.
        if (bookListRequest != null) {
            bookListRequest.cancel();
        }
        // The add button stays disabled and grey until the adapter's click handler enables it for
        // a tapped book.
        addBookButton.setClickable(false);
        addBookButton.setBackgroundResource(R.drawable.shape_add_book_btn_normal);
        bookListRequest = new EnglishBookListRequest(stageId + 1, gradeId,
                pressName, new Response.Listener<EnglishBook>() {
            @Override
            public void onResponse(EnglishBook englishBook) {
                bookGroups = englishBook.data.list;
                loadingView.setVisibility(View.GONE);
                // A null or empty list shows the no-data view instead of the content panel.
                if (bookGroups != null && bookGroups.size() > 0) {
                    addBookButton.setVisibility(View.VISIBLE);
                    contentPanel.setVisibility(View.VISIBLE);
                    loadingFailedView.setVisibility(View.GONE);
                    // A new adapter is created per response; getCount reads bookGroups, so it is
                    // created only once the list is known to be non-empty.
                    adapter = new BookListAdapter();
                    bookList.setAdapter(adapter);
                } else {
                    noDataView.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The failed view is clickable, and onClick routes that click back to loadBooks as
                // a retry.
                addBookButton.setVisibility(View.GONE);
                contentPanel.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                loadingFailedView.setVisibility(View.VISIBLE);
            }
        });
        VolleyQueues.getExistingQueue().add(bookListRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.logEvent(this, "choose_yyk_book_resume");
    }

    /**
     * The query is asynchronous; its result comes back in onResult under code 30010, where the
     * duplicate check happens.
     */
    private void checkBookExists() {
        if (selectedBook != null) {
            // 查询已添加的全部书
            StudyBookDb.getInstance().getAllBooks(
                    30010,
                    getApplicationContext(), this);
        }
    }

    @Override
    public void onResult(int resultWhat, Object resultObject) {
        switch (resultWhat) {
            case 30010:
                // The cast follows from the request code: 30010 was passed to getAllBooks, so the
                // result object is the list of stored books.
                List<StudyBookInfo> books = (List<StudyBookInfo>) resultObject;
                if (books != null) {
                    boolean exist = false;
                    for (StudyBookInfo book : books) {
                        // Matching is by id only, so the same book from any source counts as
                        // already added.
                        if (book.bookId == selectedBook.id) {
                            exist = true;
                            break;
                        }
                    }
                    if (exist) {
                        // 书已存在
                        UiUtil.showCenteredToast(getApplicationContext(), R.string.book_exist);
                        // A book that already exists is not inserted again; the user is taken to
                        // its page with an empty intent.
                        Intent intent = new Intent();
                        openBookPage(intent);
                    } else {
                        addBookToStudy();
                    }
                }
                break;

            case 30011:
                // The code 30011 was passed to addBook, whose result is unboxed here as a success
                // flag.
                boolean success = (Boolean) resultObject;
                if (success) {
                    UiUtil.showCenteredToast(getApplicationContext(),
                            R.string.add_book_success);
                    Intent intent = new Intent("com.kk.union.action_broadcast_add_study_book");
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("param_study_book", studyBook);
                    intent.putExtras(bundle);
                    // The chosen grade is saved as the app setting only after a successful insert,
                    // not when the grade is merely picked in the dialog.
                    AppSettings.setLevel(getApplicationContext(), gradeId);
                    LocalBroadcastManager.getInstance(getApplicationContext())
                            .sendBroadcast(intent);

                    // The broadcast intent is reused for navigation, so the next activity also
                    // receives the parceled study book.
                    openBookPage(intent);
                } else {
                    UiUtil.showCenteredToast(getApplicationContext(),
                            R.string.add_book_failed);
                }
                break;
        }
    }

    /**
     * Sends the same book id and resource to either destination. The word page branch also stores
     * them in SettingsStore and uses CLEAR_TOP without finishing anything itself. The catalog
     * branch instead closes every activity registered in ActivityStack, this one included.
     */
    private void openBookPage(Intent intent) {
        if (fromBookWord) {
            SettingsStore.setCount(this, selectedBook.id);
            SettingsStore.setText(this, selectedBook.resource);
            intent.setClass(this, YykBookWordActivity.class);
            intent.putExtra("book_id", selectedBook.id);
            intent.putExtra("resounce_name", selectedBook.resource);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            intent.setClass(this, YykBookCatalogActivity.class);
            intent.putExtra("book_id", selectedBook.id);
            intent.putExtra("resource_name", selectedBook.resource);
            // The cover URL goes through the same resolver used for list thumbnails and stored
            // books.
            intent.putExtra("cover_url", UrlUtils.resolveImageUrl(selectedBook.cover));
            startActivity(intent);
            ActivityStack.getInstance().finishAll();
        }
    }

    /**
     * Copies the selected book into a new study-book record with fixed type and stage values and
     * the current time as studyTime. The insert reports back through onResult under code 30011.
     */
    private void addBookToStudy() {
        studyBook = new StudyBookInfo();
        studyBook.bookId = selectedBook.id;
        studyBook.bookName = selectedBook.name;
        studyBook.bookCover = UrlUtils.resolveImageUrl(selectedBook.cover);
        studyBook.downloadStatus = 1;
        studyBook.resourceName = selectedBook.resource;
        studyBook.bookType = 1;
        studyBook.stageId = 101;
        studyBook.resourceType = 6;
        studyBook.studyTime = System.currentTimeMillis();

        StudyBookDb.getInstance().addBook(
                30011,
                getApplicationContext(), studyBook, this);
    }

    /**
     * Must run after initViews, because it attaches listeners to the views found there.
     */
    private void initListeners() {
        loadingFailedView.setOnClickListener(this);
        addBookButton.setOnClickListener(this);
        chooseGradeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        gradeDialog.setOnGradeSelectedListener(new ChooseGradeDialog.GradeSelectionListener() {

            @Override
            public void onShowing() {
                // The arrow image follows the dialog state: up while it is showing, down once it
                // is hidden.
                arrowImage.setImageResource(R.drawable.union_arrow_up_white);
            }

            @Override
            public void onHidden() {
                arrowImage.setImageResource(R.drawable.union_arrow_down_white);
            }

            @Override
            public void onGradeSelected(int gradeId) {
                // Toggling here closes the dialog that produced the selection, which triggers
                // onHidden and flips the arrow back.
                gradeDialog.toggle();

                ChooseEnglishBookActivity.this.gradeId = gradeId;
                gradeText.setText(GradeUtils.getGradeName(getApplicationContext(),
                        ChooseEnglishBookActivity.this.gradeId));

                // 科目2在六年级以上不提供课本
                if (subjectId == 2 && gradeId > 6) {
                    noSubjectTips.setVisibility(View.VISIBLE);
                    bookList.setVisibility(View.GONE);
                    addBookButton.setVisibility(View.GONE);
                } else {
                    noSubjectTips.setVisibility(View.GONE);
                    bookList.setVisibility(View.VISIBLE);
                    // Reloading resets the add button to disabled, but selectedBook keeps its
                    // previous value.
                    loadBooks();
                }
            }
        });
    }

    /**
     * The grade label and the dialog's highlighted entry are both set from the gradeId read in
     * readIntentParams.
     */
    private void initViews() {
        noDataView = findViewById(R.id.view_no_data);
        contentPanel = findViewById(R.id.ll_content_panel);
        loadingView = findViewById(R.id.view_loading);
        loadingFailedView = findViewById(R.id.view_loading_failed);
        chooseGradeButton = findViewById(R.id.btn_choose_grade);
        arrowImage = (ImageView) findViewById(R.id.iv_arrow);
        addBookButton = findViewById(R.id.btn_add_book);
        noSubjectTips = findViewById(R.id.tv_no_subject_tips);
        gradeText = (TextView) findViewById(R.id.tv_change_grade);
        gradeDialog = (ChooseGradeDialog) findViewById(R.id.view_choose_grade_dialog);
        backButton = findViewById(R.id.image_back);
        bookList = (ListView) findViewById(R.id.lv_choose_book);

        gradeText.setText(GradeUtils.getGradeName(getApplicationContext(), gradeId));
        gradeDialog.setSelectedView(gradeId);
    }

    /**
     * Missing extras are logged but do not stop the activity; the -1 defaults are then used in the
     * request and the grade label.
     */
    private void readIntentParams() {
        Intent intent = getIntent();
        stageId = intent.getIntExtra("stage_id", -1);
        gradeId = intent.getIntExtra("grade_id", -1);
        subjectId = intent.getIntExtra("subject_id", -1);
        pressName = intent.getStringExtra("press_name");
        if (subjectId == -1 || stageId == -1 || gradeId == -1 || TextUtils.isEmpty(pressName)) {
            Logger2.logError();
        }
        fromBookWord = intent.getBooleanExtra("from_book_word", false);
    }

    /**
     * Views are matched by identity against the stored references, so each listener registered in
     * initListeners has one branch here.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(chooseGradeButton)) {
            gradeDialog.toggle();
            ErrorReporter.logEvent(this, "choose_book_choose_grade_dialog_click");
        } else if (v.equals(addBookButton)) {
            checkBookExists();
        } else if (v.equals(loadingFailedView)) {
            loadBooks();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops the response listeners from touching the views of a destroyed
        // activity.
        if (bookListRequest != null) {
            bookListRequest.cancel();
        }
        ActivityStack.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * Back first closes an open grade dialog; only a second press leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (gradeDialog.isDialogShown()) {
            gradeDialog.toggle();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows one row per book group with at most two books per row; any books after the second in a
     * group are not shown.
     */
    private class BookListAdapter extends BaseAdapter implements View.OnClickListener {
        @Override
        public int getCount() {
            return bookGroups.size();
        }

        @Override
        public Object getItem(int position) {
            return bookGroups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through the ViewHolder tag, and the click listeners are attached only
         * once, when a row is inflated. Every later bind must therefore set each piece of
         * visibility again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.yyk_view_item_choose_book, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.pressName = (TextView) convertView.findViewById(R.id.tv_press_name);
                viewHolder.name1 = (TextView) convertView.findViewById(R.id.tv_name1);
                viewHolder.name2 = (TextView) convertView.findViewById(R.id.tv_name2);
                viewHolder.cover1 = (NetworkImageView) convertView.findViewById(R.id.iv_cover1);
                viewHolder.cover2 = (NetworkImageView) convertView.findViewById(R.id.iv_cover2);
                viewHolder.bookLayout1 = convertView.findViewById(R.id.rl_book1);
                viewHolder.bookLayout2 = convertView.findViewById(R.id.rl_book2);
                viewHolder.status1 = convertView.findViewById(R.id.iv_status1);
                viewHolder.status2 = convertView.findViewById(R.id.iv_status2);
                viewHolder.cutLine = convertView.findViewById(R.id.iv_cut_line);
                viewHolder.bookLayout1.setOnClickListener(this);
                viewHolder.bookLayout2.setOnClickListener(this);
                convertView.setTag(viewHolder);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            // The divider is hidden on the first row, so that lines appear only between groups.
            if (position == 0) {
                viewHolder.cutLine.setVisibility(View.GONE);
            } else {
                viewHolder.cutLine.setVisibility(View.VISIBLE);
            }
            EnglishBook.BookGroup group = bookGroups.get(position);
            if (group.books != null) {
                viewHolder.pressName.setText(group.pressName);
                int bookCount = group.books.size();
                // INVISIBLE rather than GONE keeps the empty slots taking space, so the row height
                // stays the same.
                if (bookCount == 0) {
                    viewHolder.bookLayout1.setVisibility(View.INVISIBLE);
                    viewHolder.bookLayout2.setVisibility(View.INVISIBLE);
                } else {
                    if (bookCount > 0) {
                        bindBook(group.books.get(0), viewHolder.cover1, viewHolder.name1, viewHolder.bookLayout1, viewHolder.status1);
                    }
                    if (bookCount > 1) {
                        bindBook(group.books.get(1), viewHolder.cover2, viewHolder.name2, viewHolder.bookLayout2, viewHolder.status2);
                    } else {
                        // 若第二本不存在，则布局隐藏
                        viewHolder.bookLayout2.setVisibility(View.INVISIBLE);
                    }
                }
            }
            return convertView;
        }

        /**
         * Stores the book as the slot's tag so that onClick can get it back, and shows the status
         * marker only when its id equals the selected book's id.
         */
        private void bindBook(EnglishBookInfo book, NetworkImageView cover,
                              TextView name, View layout, View statusView) {
            String coverUrl = UrlUtils.resolveImageUrl(book.cover);
            ImageManager.getInstance().displayNetworkImage(coverUrl, cover, R.drawable.yuwen_default_cover_image);
            name.setText(book.name);
            layout.setTag(book);
            layout.setVisibility(View.VISIBLE);
            if (selectedBook != null && selectedBook.id == book.id) {
                statusView.setVisibility(View.VISIBLE);
            } else {
                statusView.setVisibility(View.GONE);
            }
        }

        /**
         * notifyDataSetChanged rebinds every visible row, so the marker moves to the tapped book
         * and leaves the one tapped before.
         */
        @Override
        public void onClick(View v) {
            selectedBook = (EnglishBookInfo) v.getTag();
            addBookButton.setClickable(true);
            addBookButton.setBackgroundResource(R.drawable.yuwen_start_dictation_button_selector);
            adapter.notifyDataSetChanged();
        }

        /**
         * Caches one row's views so that recycled rows skip the findViewById calls; fields ending
         * in 1 and 2 hold the left and right book slots.
         */
        class ViewHolder {
            public TextView pressName;
            public NetworkImageView cover1;
            public NetworkImageView cover2;
            public TextView name1;
            public TextView name2;
            public View bookLayout1;
            public View bookLayout2;
            public View status1;
            public View status2;
            public View cutLine;
        }
    }
}
