/*
 * Opens a downloaded picture book named by the book_resource extra, shows its pages one per
 * ViewPager item and plays the book's audio alongside. onCreate checks the key, sets the
 * orientation and wires the views, then starts two separate PictureDb callbacks. The page callback
 * replaces pages and refreshes PageAdapter. The audio callback, once it reports true, starts
 * playAudio. The replay button shows only on the last page; pressing it goes back to page 0 and
 * restarts the audio. One MediaPlayer is shared by playAudio and the lifecycle methods, which
 * pause, resume and release it.
 */
package com.kk.union.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.database.DbWorker;
import com.kk.union.database.PictureDb;
import com.kk.union.database.model.PictureDatabase;
import com.kk.union.database.model.PicturePageQuery;
import com.kk.union.database.model.PictureRecords;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.Logger2;
import com.kk.union.view.PictureView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 绘本阅读：已下载的绘本数据库里的每一页图片放在 ViewPager 里翻看，同时播放绘本的音频
 */
public class PictureBookActivity extends BaseActivity implements View.OnClickListener {
    private static final int RESULT_PAGES = 1;
    private static final int RESULT_AUDIO = 2;

    private String bookResource;
    private String bookName;
    private int displayType;

    private ViewPager viewPager;
    private ImageView backButton;
    private TextView titleText;
    private View replayButton;

    private List<PageEntry> pages = new ArrayList<>();
    private PageAdapter adapter;

    private MediaPlayer player;
    private String audioPath;
    private boolean paused;

    /**
     * One page of the book: the page record, which book of the package it belongs to (entry) and
     * its place in the page list (position).
     */
    public static class PageEntry {
        public PictureRecords.BookPage page;
        public int entry;
        public int position;

        public PageEntry(PictureRecords.BookPage page, int entry, int position) {
            this.page = page;
            this.entry = entry;
            this.position = position;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        bookResource = intent.getStringExtra("book_resource");
        // An invalid key ends the activity before any layout is set, so later lifecycle callbacks
        // run with player still null, which their null checks allow.
        if (!PictureDatabase.isPictureKey(bookResource)) {
            Logger2.logError();
            finish();
            return;
        }
        bookName = intent.getStringExtra("book_name");
        // 1：横版，2：竖版
        displayType = intent.getIntExtra("display_type", 1);
        // Any value but 1 gives portrait; a missing extra defaults to 1, so an intent without
        // display_type opens in landscape.
        setRequestedOrientation(displayType == 1 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_picture_book);

        viewPager = (ViewPager) findViewById(R.id.picture_books_viewpager);
        backButton = (ImageView) findViewById(R.id.picture_book_btn_back);
        titleText = (TextView) findViewById(R.id.book_word_title);
        replayButton = findViewById(R.id.picture_book_btn_replay);

        titleText.setText(bookName);
        backButton.setOnClickListener(this);
        replayButton.setOnClickListener(this);
        // Hidden until the pages are known, since an empty pager has no last page.
        replayButton.setVisibility(View.GONE);

        adapter = new PageAdapter();
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // 最后一页显示重播
                replayButton.setVisibility(position == pages.size() - 1 ? View.VISIBLE : View.GONE);
            }
        });

        loadPages();
        loadAudio();
    }

    private void loadPages() {
        PictureDb.getInstance().loadBookPages(RESULT_PAGES, bookResource, 0L, new DbWorker.ResultCallback() {
            @Override
            public void onResult(int what, Object result) {
                // A null result or a closing activity leaves the old, initially empty list and the
                // pager unchanged.
                if (result != null && !isFinishing()) {
                    // The list object is replaced rather than filled, and PageAdapter reads the
                    // field on each call, so the notifyDataSetChanged right after makes the pager
                    // pick up the new count.
                    pages = (List<PageEntry>) result;
                    adapter.notifyDataSetChanged();
                    // With exactly one page the first page is also the last, so replay is offered
                    // at once instead of waiting for a page change.
                    replayButton.setVisibility(pages.size() == 1 ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * The package's audio is written out to a file beside the database, then played from there.
     * The export appends to a file that is already there, so an old copy is removed first.
     */
    private void loadAudio() {
        audioPath = PictureDatabase.getInstance(bookResource).getPictureDir() + bookResource + ".mp3";
        new File(audioPath).delete();
        PictureDb.getInstance().checkPicture(RESULT_AUDIO, bookResource, audioPath, new DbWorker.ResultCallback() {
            @Override
            public void onResult(int what, Object result) {
                // Boolean.TRUE.equals also covers a null or non-Boolean result, and both of these
                // skip playback.
                if (Boolean.TRUE.equals(result) && !isFinishing()) {
                    playAudio();
                }
            }
        });
    }

    /**
     * Plays audioPath from its start on the shared player, creating the player on first use; both
     * the audio callback and the replay button come here.
     */
    private void playAudio() {
        try {
            if (player == null) {
                player = new MediaPlayer();
            }
            // reset returns a used player to the idle state, which setDataSource needs when the
            // same player is replayed.
            player.reset();
            player.setDataSource(audioPath);
            // prepare blocks until the file is ready; a missing or unreadable file throws here and
            // nothing plays.
            player.prepare();
            player.start();
        } catch (Exception e) {
            // Frame 0 of a fresh Throwable is this method, so the report names this file and the
            // line that creates the Throwable.
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(replayButton)) {
            // Replay rewinds both the pages and the audio; moving away from the last page also
            // hides the button through onPageSelected.
            viewPager.setCurrentItem(0);
            playAudio();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // paused is set only by onPause, and only when player existed and was playing, so player
        // is non-null here and only audio this activity paused is resumed.
        if (paused) {
            paused = false;
            player.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Audio that already ended or never started leaves paused false, so onResume does not
        // start it again.
        if (player != null && player.isPlaying()) {
            player.pause();
            paused = true;
        }
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            // Released before super.onDestroy, and the field is cleared so the null checks in
            // onPause treat the player as gone.
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Builds a new PictureView for every position the pager asks for and reads pages on each call,
     * so it follows the list last assigned by loadPages.
     */
    private class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so identity is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PageEntry entry = pages.get(position);
            // Only the page id and book id are copied into the query record that PictureView loads
            // from the package.
            PicturePageQuery.PagePicture record = new PicturePageQuery.PagePicture();
            record.id = entry.page.id;
            record.bookId = entry.page.bookId;
            PictureView pictureView = new PictureView(PictureBookActivity.this);
            pictureView.loadPicture(bookResource, record);
            container.addView(pictureView);
            return pictureView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
