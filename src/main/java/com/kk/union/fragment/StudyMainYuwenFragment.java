/*
 * Shows the user's type 2 study books as a horizontal strip that starts with an add-book card,
 * plus buttons that open the dictation, poem, picture, article, poem-search and all-books screens.
 * onViewCreated seeds bookList with the add card and asks StudyBookDb for books under action 1005.
 * onResult then rebuilds bookList and refreshes BookAdapter, which picks a holder from each item's
 * view type and reports clicks back by adapter position. A local broadcast receiver lives from
 * onCreateView to onDestroyView; it reloads the strip when a type 2 book is added or deleted, and
 * after a delete it checks (action 1006) whether the saved dictation prompt book still exists.
 * Card sizes depend on the screen width, which onAttach caches before onCreate computes them.
 */
package com.kk.union.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.kk.union.R;
import com.kk.union.activity.ChooseStageActivity;
import com.kk.union.activity.ChooseYuwenPressActivity;
import com.kk.union.activity.PictureCatalogActivity;
import com.kk.union.activity.StudyBookSubjectActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.database.StudyBookDb;
import com.kk.union.db.book.StudyBookInfo;
import com.kk.union.kkpoem.activity.PoemSearchActivity;
import com.kk.union.kkyuwen.activity.ArticleMainActivity;
import com.kk.union.kkyuwen.activity.BookCatalogActivity;
import com.kk.union.kkyuwen.storage.DictationSettings;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.login.ThirdPartyLoginRet;
import com.kk.union.net.login.UserManager;
import com.kk.union.net.queue.ImageManager;
import com.kk.union.util.AppConfig;
import com.kk.union.util.AppSettings;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.GradeUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Implements DbWorker.ResultCallback so that StudyBookDb answers both the strip load (1005) and
 * the prompt-book check (1006) through the same onResult.
 */
public class StudyMainYuwenFragment extends Fragment implements View.OnClickListener,
        DbWorker.ResultCallback {

    private RecyclerView bookRecyclerView;
    private BookAdapter bookAdapter;
    private TextView allButton;

    /**
     * Backs BookAdapter. Every rebuild (onViewCreated, onResult) clears it and puts the add-book
     * placeholder at index 0, and the click listener relies on that by treating position 0 as the
     * add action.
     */
    private LinkedList<StudyBookInfo> bookList = new LinkedList<StudyBookInfo>();

    /**
     * Card size in pixels. It stays 0 until updateCardSize runs with a known screen width, and is
     * then computed only once.
     */
    private int cardWidth;
    private int cardHeight;

    private int smallMargin;
    private int largeMargin;

    /**
     * Extra height in pixels added to the card height to give the RecyclerView its fixed height.
     */
    private int addCardHeight;

    /**
     * Kept so the placeholder book added when the user has no books can later be found and removed
     * by identity.
     */
    private StudyBookInfo sampleBook;

    private ImageButton listenButton;
    private ImageButton poemButton;
    private ImageButton pictureReadButton;
    private ImageButton articleButton;
    private ImageButton poemSearchButton;

    private BookChangeReceiver bookChangeReceiver;

    /**
     * Values stored on each StudyBookInfo through setViewType and returned by getItemViewType.
     * onCreateViewHolder only tests for viewTypeAdd, so any other value gets a book card.
     */
    private final int viewTypeAdd = 0, viewTypeBook = 1;
    private final int viewTypeNone = 0, viewTypeExtra = 3;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The screen width is cached globally and measured only when still unset, so
        // updateCardSize can use it from onCreate onwards.
        if (AppConfig.screenWidth <= 0) {
            AppConfig.screenWidth = DisplayUtils.getScreenWidth(getActivity());
        }

        // The dp values are converted here because the conversion needs the attached activity,
        // which exists from this point on.
        smallMargin = (int) DisplayUtils.dpToPx(getActivity(), 5.0F);
        largeMargin = (int) DisplayUtils.dpToPx(getActivity(), 15.0F);
        addCardHeight = (int) DisplayUtils.dpToPx(getActivity(), 40.0F);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This relies on onAttach having run first to fill AppConfig.screenWidth. Otherwise the
        // sizes stay 0 until the adapter calls updateCardSize again.
        updateCardSize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_study_main_yuwen, null);
        bookRecyclerView = (RecyclerView) view.findViewById(R.id.study_book_yuwen_subject_recyclerview);

        // Fixes the strip height to one card plus addCardHeight. With cardHeight 406 and
        // addCardHeight 120 the RecyclerView is 526 px tall.
        LinearLayout.LayoutParams recyclerLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, cardHeight + addCardHeight);
        recyclerLp.leftMargin = recyclerLp.rightMargin = largeMargin;
        bookRecyclerView.setLayoutParams(recyclerLp);


        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        bookRecyclerView.setLayoutManager(layoutManager);

        // Safe to declare because the RecyclerView's size is set explicitly just above and does
        // not depend on its content.
        bookRecyclerView.setHasFixedSize(true);
        bookRecyclerView.setItemAnimator(new DefaultItemAnimator());
        bookAdapter = new BookAdapter();
        bookRecyclerView.setAdapter(bookAdapter);
        bookAdapter.setOnItemClickListener(new OnBookClickListener() {

            @Override
            public void onItemClick(View view, int pos) {
                // Position 0 is always the add-book placeholder, and every other position maps
                // directly into bookList.
                if (pos == 0) {
                    onAddBookClick();
                    ErrorReporter.reportEvent(getActivity(), "main_add_book_click");
                } else {
                    StudyBookInfo book = bookList.get(pos);
                    if (book != null) {
                        // Only type 2 books open the catalog. The placeholder book (id 9999)
                        // additionally records its own event.
                        if (book.bookType == 2) {
                            openBookCatalog(book.bookId);
                            if (book.bookId == 9999) {
                                ErrorReporter.reportEvent(getActivity(), "main_sample_book_click");
                            }
                        }
                    }
                }
            }
        });
        //全部书籍
        allButton = (TextView) view.findViewById(R.id.study_book_yuwen_all_btn);
        allButton.setOnClickListener(this);

        //听写
        listenButton = (ImageButton) view.findViewById(R.id.yuwen_listen_btn);
        //古诗文
        poemButton = (ImageButton) view.findViewById(R.id.yuwen_poem_btn);
        //看图说话
        pictureReadButton = (ImageButton) view.findViewById(R.id.yuwen_picture_read_btn);
        //作文
        articleButton = (ImageButton) view.findViewById(R.id.yuwen_article_btn);
        //古诗搜索工具
        poemSearchButton = (ImageButton) view.findViewById(R.id.poem_search_btn);

        listenButton.setOnClickListener(this);
        poemButton.setOnClickListener(this);
        pictureReadButton.setOnClickListener(this);
        articleButton.setOnClickListener(this);
        poemSearchButton.setOnClickListener(this);

        // Registered together with the view and removed in onDestroyView, so broadcasts only reach
        // a fragment that has views and an adapter.
        registerBookReceiver();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Showing the add card straight away means the strip is never blank, even before onResult
        // replaces the list.
        bookList.clear();
        addAddBookItem();
        loadStudyBooks();
    }

    @Override
    public void onResume() {
        super.onResume();
        ErrorReporter.reportEvent(getActivity(), "main_yuwen_resume");
    }

    private void registerBookReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.union.action_broadcast_add_study_book");
        filter.addAction("com.kk.union.action_broadcast_delete_study_book");

        bookChangeReceiver = new BookChangeReceiver();
        LocalBroadcastManager
                .getInstance(getActivity()).registerReceiver(bookChangeReceiver,
                filter);

    }

    private void unregisterBookReceiver() {
        if (bookChangeReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bookChangeReceiver);
        }
    }

    private void loadStudyBooks() {
        // Requests type 2 books with a limit of 2. The answer comes back in onResult under action
        // 1005, where it replaces everything after the add card.
        StudyBookDb.getInstance().getBooksByLevel(1005, getActivity(),
                2, 2, this);
    }

    private void addAddBookItem() {
        // The placeholder carries only its view type; the adapter binds it without reading any
        // book fields.
        StudyBookInfo book = new StudyBookInfo();
        book.setViewType(viewTypeAdd);
        bookList.add(book);
    }

    private void showSampleBook() {
        addSampleBook();
    }

    private void removeSampleBook() {
        if (sampleBook != null && bookList.contains(sampleBook)) {
            bookList.remove(sampleBook);
        }
    }

    private void addSampleBook() {
        // Id 9999 is also the default book that openYuwenCatalog opens and that
        // resetPromptFlagsIfBookGone saves. The adapter shows a bundled cover for it instead of
        // loading one.
        sampleBook = new StudyBookInfo();
        sampleBook.bookId = 9999;
        sampleBook.bookName = "\u8bed\u6587\u6837\u4f8b\u4e66";
        sampleBook.bookType = 2;
        sampleBook.resourceName = "book_9999";
        sampleBook.stageId = 101;
        sampleBook.version = 1;
        sampleBook.setViewType(viewTypeBook);
        // Appended right after the placeholder, so it sits at position 1 and opens through the
        // normal type 2 click path.
        bookList.add(sampleBook);
    }

    @Override
    public void onResult(int action, Object result) {
        switch (action) {
            case 1005:
                // The list is rebuilt from scratch rather than merged. For example, two stored
                // books give a list of 3 (add card plus two books), and zero books or a null
                // result give a list of 2 (add card plus the sample book).
                bookList.clear();
                addAddBookItem();
                List<StudyBookInfo> books = (List<StudyBookInfo>) result;
                if (books != null && books.size() > 0) {
                    for (StudyBookInfo book : books) {
                        book.setViewType(viewTypeBook);
                    }
                    bookList.addAll(books);
                } else {
                    showSampleBook();
                }
                // A full refresh is used because the whole list may have changed in length and
                // content.
                bookAdapter.notifyDataSetChanged();
                break;
            case 1006:
                // All type 2 books (no limit), so a saved book beyond the two shown is found too.
                resetPromptFlagsIfBookGone((List<StudyBookInfo>) result);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity, and allButton shares this listener with the five image
        // buttons.
        if (v.equals(listenButton)) {
            // 2 and 3 are the only values that openYuwenCatalog forwards as the "from" extra, so
            // the catalog can tell dictation apart from poems.
            openYuwenCatalog(2);
            ErrorReporter.reportEvent(getActivity(), "main_yuwen_listen_practise_click");
        } else if (v.equals(poemButton)) {
            openYuwenCatalog(3);
            ErrorReporter.reportEvent(getActivity(), "main_yuwen_book_poem_click");
        } else if (v.equals(pictureReadButton)) {
            Intent intent = new Intent(getActivity(), PictureCatalogActivity.class);
            intent.putExtra("param_subject", 1);
            startActivity(intent);
            ErrorReporter.reportEvent(getActivity(), "main_yuwen_picture_click");
        } else if (v.equals(articleButton)) {
            Intent intent = new Intent(getActivity(), ArticleMainActivity.class);
            startActivity(intent);
            ErrorReporter.reportEvent(getActivity(), "main_yuwen_article_click");
        } else if (v.equals(poemSearchButton)) {
            Intent intent = new Intent(getActivity(), PoemSearchActivity.class);
            startActivity(intent);
            ErrorReporter.reportEvent(getActivity(), "main_poem_tool_click");
        } else if (v.equals(allButton)) {
            Intent intent = new Intent(getActivity(), StudyBookSubjectActivity.class);
            // Passes the same book type (2) that this fragment loads, so the full list matches the
            // strip.
            intent.putExtra("param_study_book_type", 2);
            startActivity(intent);
        }
    }

    public interface OnBookClickListener {
        void onItemClick(View view, int pos);
    }

    /**
     * Holds the cover, name and clickable layout of a real book card. The cover size is set at
     * bind time.
     */
    private class BookViewHolder extends RecyclerView.ViewHolder {
        private View bookLayout;
        private TextView nameText;
        private NetworkImageView coverImage;

        public BookViewHolder(View itemView) {
            super(itemView);
            bookLayout = itemView.findViewById(R.id.study_book_layout);
            nameText = (TextView) itemView.findViewById(R.id.study_book_name);
            coverImage = (NetworkImageView) itemView.findViewById(R.id.study_book_cover);
        }
    }

    /**
     * Holds the add button and its tip text. The button is resized at bind time to match book
     * cards.
     */
    private class AddBookViewHolder extends RecyclerView.ViewHolder {
        private ImageView addButton;
        private TextView tipsText;

        public AddBookViewHolder(View itemView) {
            super(itemView);
            addButton = (ImageView) itemView.findViewById(R.id.study_book_add_new_btn);
            tipsText = (TextView) itemView.findViewById(R.id.study_book_add_tips);
        }
    }

    /**
     * Computes the sizes only once, and only after the screen width is known. For example, with a
     * screen width of 1080 px and a left allowance of 70 dp = 210 px at density 3, the width is
     * (1080 - 210) / 3 = 290 and the height is 290 * 1.4 = 406.
     */
    private void updateCardSize() {
        if (AppConfig.screenWidth > 0 && (cardWidth <= 0 || cardHeight <= 0)) {
            int leftWidth = (int) DisplayUtils.dpToPx(getActivity(), 70.0F);
            cardWidth = (AppConfig.screenWidth - leftWidth) / 3;
            cardHeight = (int) (cardWidth * 2.8 / 2);
        }
    }

    private class BookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Set once from onCreateView. Clicks are ignored while it is null.
         */
        private OnBookClickListener listener;

        public void setOnItemClickListener(OnBookClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemViewType(int position) {
            StudyBookInfo book = bookList.get(position);
            return book.getViewType();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            // Only the add type gets its own layout, so any other view type value falls through to
            // a book card.
            if (viewType == viewTypeAdd) {
                View layout = getActivity().getLayoutInflater().inflate(R.layout.item_study_main_add_book,
                        parent, false);
                viewHolder = new AddBookViewHolder(layout);
            } else {
                View layout = getActivity().getLayoutInflater().inflate(R.layout.item_study_main_book,
                        parent, false);
                viewHolder = new BookViewHolder(layout);
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof AddBookViewHolder) {
                final AddBookViewHolder addHolder = (AddBookViewHolder) holder;
                addHolder.tipsText.setText(R.string.union_main_add_yuwen_book_text);
                // Called again here in case the screen width was still unknown when onCreate ran,
                // so cards do not get zero size.
                updateCardSize();
                // The add button is made smallMargin taller than a book cover so the strip's first
                // card lines up with the book cards.
                LinearLayout.LayoutParams addButtonLp = new LinearLayout.LayoutParams(cardWidth, cardHeight + smallMargin);
                addHolder.addButton.setLayoutParams(addButtonLp);
                addHolder.addButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Reads the position at click time rather than capturing the bound
                            // position, so the reported index stays right after the list changes.
                            int pos = addHolder.getAdapterPosition();
                            listener.onItemClick(v, pos);
                        }
                    }
                });
            } else if (holder instanceof BookViewHolder) {
                final BookViewHolder bookHolder = (BookViewHolder) holder;
                StudyBookInfo book = bookList.get(position);
                bookHolder.nameText.setText(book.bookName);
                updateCardSize();
                FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(cardWidth, cardHeight);
                bookHolder.coverImage.setLayoutParams(cardLp);
                // Ids 8888 and 9999 use bundled cover drawables with an empty URL. Every other
                // book loads bookCover and falls back to the default drawable.
                if (book.bookId == 8888) {
                    ImageManager.getInstance().displayNetworkImage("", bookHolder.coverImage,
                            R.drawable.yyk_sample_book_cover);
                } else if (book.bookId == 9999) {
                    ImageManager.getInstance().displayNetworkImage("", bookHolder.coverImage,
                            R.drawable.yuwen_sample_book_cover);
                } else {
                    // 设置封面
                    ImageManager.getInstance().displayNetworkImage(book.bookCover,
                            bookHolder.coverImage, R.drawable.union_study_book_ic_default);
                }
                bookHolder.bookLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            int pos = bookHolder.getAdapterPosition();
                            listener.onItemClick(v, pos);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return bookList.size();
        }
    }

    /**
     * Grade lookup order: the logged-in user's server grade, then the locally stored level, and if
     * neither exists the stage chooser for subject 1.
     */
    private void onAddBookClick() {
        ThirdPartyLoginRet.LoginUserInfo userInfo = UserManager.getInstance(getActivity())
                .getUserInfo();
        if (userInfo != null && !TextUtils.isEmpty(userInfo.getGrade())) {
            int gradeId = GradeUtils.getGradeIdFromServer(getActivity(), userInfo.getGrade());
            openPressList(gradeId);
        } else {
            // 查看本地
            int localGrade = AppSettings.getLevel(getActivity());
            // 这里是年级号
            if (localGrade != -1) {
                openPressList(localGrade);
            } else {
                // With no grade anywhere, the user first picks a stage (starting from 0) instead
                // of going straight to the press list.
                Intent intent = new Intent(getActivity(), ChooseStageActivity.class);
                intent.putExtra("stage_id", 0);
                intent.putExtra("param_user_class_flag", false);
                intent.putExtra(
                        "subject_id",
                        1);
                startActivity(intent);
            }
        }
    }

    /**
     * Opens the press list for subject 1 at the given grade, with stage 0.
     */
    private void openPressList(int gradeId) {
        Intent intent = new Intent(getActivity(),
                ChooseYuwenPressActivity.class);
        intent.putExtra("subject_id",
                1);
        intent.putExtra("grade_id",
                gradeId);
        intent.putExtra("stage_id",
                0);
        startActivity(intent);
    }

    private void openBookCatalog(int bookId) {
        Intent intent = new Intent(getActivity(), BookCatalogActivity.class);
        intent.putExtra("book_Id", bookId);
        startActivity(intent);
        ErrorReporter.reportEvent(getActivity(), "main_book_type_yuwen_click");
    }

    /**
     * Opens the book saved in the dictation prompt flags if its id is positive, and otherwise the
     * sample book 9999. This works even when the user has no books.
     */
    private void openYuwenCatalog(int from) {
        int id = 9999;
        DictationSettings.FirstPromptFlags promptFlags = DictationSettings.loadPromptFlags(getActivity());
        if (promptFlags != null && promptFlags.kewenFirstPrompt > 0) {
            id = promptFlags.kewenFirstPrompt;
        }
        Intent intent = new Intent(getActivity(), BookCatalogActivity.class);
        intent.putExtra("book_Id", id);
        if (from == 2 || from == 3) {
            intent.putExtra("from", from);
        }
        startActivity(intent);
        ErrorReporter.reportEvent(getActivity(), "main_book_type_yuwen_click");
    }

    /**
     * Keeps the saved prompt book only when the flags exist, the id is positive and the list
     * contains that id. Every other case, including a null list, falls through and overwrites the
     * flags with book 9999 and recordFirstPrompt 1.
     */
    private void resetPromptFlagsIfBookGone(List<StudyBookInfo> books) {
        DictationSettings.FirstPromptFlags saved = DictationSettings.loadPromptFlags(getContext());
        if (saved != null && saved.kewenFirstPrompt > 0 && books != null) {
            for (StudyBookInfo book : books) {
                if (book.bookId == saved.kewenFirstPrompt) {
                    return;
                }
            }
        }
        // 删除提示标记
        DictationSettings.FirstPromptFlags promptFlags = new DictationSettings.FirstPromptFlags();
        promptFlags.kewenFirstPrompt = 9999;
        promptFlags.recordFirstPrompt = 1;
        DictationSettings.savePromptFlags(getContext(), promptFlags);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in onCreateView, so a recreated view never ends up with two
        // receivers.
        unregisterBookReceiver();
    }

    private class BookChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only added books whose bookType is 2 trigger a reload; the new book itself is not
            // inserted directly.
            if ("com.kk.union.action_broadcast_add_study_book".equals(action)) {
                // 添加课本广播
                StudyBookInfo book = intent.getParcelableExtra("param_study_book");
                if (book != null && book.bookType == 2) {
                    loadStudyBooks();
                }
            } else if ("com.kk.union.action_broadcast_delete_study_book".equals(action)) {
                // 删除课本广播
                int bookType = intent.getIntExtra("param_study_book_type", -1);
                // After a type 2 delete, the strip is reloaded (1005) and the full book list is
                // fetched separately (1006), so the saved prompt book can be reset if it was the
                // one deleted.
                if (bookType == 2) {
                    loadStudyBooks();
                    StudyBookDb.getInstance().getBooksByLevel(1006, getActivity(), 2, 0,
                            StudyMainYuwenFragment.this);
                }
            }
        }
    }

}
