/*
 * Shows a horizontal list of study books that begins with an add-book tile, above shortcut buttons
 * for video, words, pictures and the full book list. Books load asynchronously through StudyBookDb
 * with tag 1005. onResult then rebuilds bookList with the add tile first, followed by the loaded
 * books, or by a built-in sample book when none come back, and refreshes the adapter. A local
 * broadcast receiver, registered in onCreateView and removed in onDestroyView, reloads the list
 * when books are added or deleted. Cover sizes are derived from the screen width in onAttach and
 * onCreate and reused when binding.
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
import com.kk.union.activity.ChooseEnglishPressActivity;
import com.kk.union.activity.ChooseStageActivity;
import com.kk.union.activity.PictureCatalogActivity;
import com.kk.union.activity.StudyBookSubjectActivity;
import com.kk.union.database.DbWorker.ResultCallback;
import com.kk.union.database.StudyBookDb;
import com.kk.union.db.book.StudyBookInfo;
import com.kk.union.kkyingyuk.activity.PageActivity;
import com.kk.union.kkyingyuk.activity.YykBookCatalogActivity;
import com.kk.union.kkyingyuk.activity.YykBookWordActivity;
import com.kk.union.kkyingyuk.activity.YykVideoCatalogActivity;
import com.kk.union.kkyingyuk.async.SettingsStore;
import com.kk.union.kkyingyuk.bean.SentenceInfo;
import com.kk.union.net.queue.ImageManager;
import com.kk.union.net.login.ThirdPartyLoginRet;
import com.kk.union.net.login.UserManager;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.AppSettings;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.GradeUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.UiUtil;

import java.util.LinkedList;
import java.util.List;

public class StudyYingyuFragment extends Fragment implements View.OnClickListener, ResultCallback {
	
	private RecyclerView recyclerView;
	private BookAdapter adapter;
	/** The width of each book cover. */
	private int itemWidth;
	/** The height of each book cover. */
	private int itemHeight;
	/** Extra height of the add-book button */
	private int smallMargin;
	/** Horizontal margin of the book list */
	private int largeMargin;
	/** Extra height added to the book list */
	private int extraHeight;
	
	private TextView allBooksBtn;
	private ImageButton videoBtn;
	private ImageButton englishWordBtn;
	private ImageButton pictureBtn;
	
	/** Demo book, just for Yingyu.*/
	private StudyBookInfo sampleBook;
	
	private BookChangeReceiver bookReceiver;
	
	/**
	 * getItemViewType returns the stored view type, and onCreateViewHolder builds the add tile
	 * only for viewTypeAdd; any other value gets a book holder.
	 */
	private final int viewTypeAdd = 0;
	private final int viewTypeBook = 1;
	private final int viewTypeNone = 0;
	private final int gridSpan = 3;
	
	/**
	 * Backs the adapter directly: an index here is an adapter position, and after each rebuild,
	 * index 0 is the add tile.
	 */
	private LinkedList<StudyBookInfo> bookList;
	
	public StudyYingyuFragment() {
		// Created in the constructor so the list exists before onViewCreated adds the first tile.
		bookList = new LinkedList<StudyBookInfo>();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The screen width is cached in AppConfig and measured only when unset; computeItemSize in
		// onCreate, which runs after onAttach, depends on it.
		if (AppConfig.screenWidth <= 0) {
			AppConfig.screenWidth = DisplayUtils.getScreenWidth(getActivity());
		}
		smallMargin = (int) DisplayUtils.dpToPx(getActivity(), 5);
		largeMargin = (int) DisplayUtils.dpToPx(getActivity(), 15);
		extraHeight = (int) DisplayUtils.dpToPx(getActivity(), 40);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the screen width set in onAttach; the adapter calls it again while binding in case
		// the sizes were still zero here.
		computeItemSize();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_study_main_yingyu, null);
		recyclerView = (RecyclerView) view.findViewById(R.id.study_book_yyk_subject_recyclerview);
		// The list is one cover tall plus extraHeight, and has a 15dp margin on each side.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, itemHeight + extraHeight);
		params.leftMargin = params.rightMargin = largeMargin;
		recyclerView.setLayoutParams(params);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(layoutManager);
		// Fixed size fits here because the height is set explicitly above and does not depend on
		// the items.
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		adapter = new BookAdapter();
		recyclerView.setAdapter(adapter);
		adapter.setItemClickListener(new OnBookClickListener() {
			
			@Override
			public void onItemClick(View itemView, int position) {
				// Position 0 is the add tile; any other position is looked up in bookList, and
				// only entries with bookType 1 are opened.
				if (position == 0) { // Add book
					openGradeSelection();
					ErrorReporter.onEvent(getActivity(), "main_add_book_click");
				} else {
					StudyBookInfo book = bookList.get(position);
					if (book != null && book.bookType == 1) {
						openBook(book);
					}
				}
			}
		});
		
		allBooksBtn = (TextView) view.findViewById(R.id.study_book_yyk_all_btn);
		allBooksBtn.setOnClickListener(this);
		videoBtn = (ImageButton) view.findViewById(R.id.yyk_video_btn);
		englishWordBtn = (ImageButton) view.findViewById(R.id.yyk_english_word_btn);
		pictureBtn = (ImageButton) view.findViewById(R.id.picture_read_btn);
		videoBtn.setOnClickListener(this);
		englishWordBtn.setOnClickListener(this);
		pictureBtn.setOnClickListener(this);
		
		// Paired with unregisterBookReceiver in onDestroyView, so the receiver lives only as long
		// as this view.
		registerBookReceiver();
		return view;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The add tile is placed before the asynchronous load so the list shows it while waiting;
		// onResult rebuilds the list anyway.
		addAddBookItem();
		loadBooks();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();
		ErrorReporter.onEvent(getActivity(), "main_yingyu_resume");
	}

	private void registerBookReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.union.action_broadcast_add_study_book");
		filter.addAction("com.kk.union.action_broadcast_delete_study_book");
		bookReceiver = new BookChangeReceiver();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(bookReceiver, filter);
	}
	
	private void unregisterBookReceiver() {
		if (bookReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bookReceiver);
		}
	}
	
	/**
	 * Load book list from database
	 */
	private void loadBooks() {
		// The tag 1005 comes back in onResult, where it selects the rebuild branch; results are
		// delivered to this fragment as the ResultCallback.
		StudyBookDb.getInstance().getBooksByLevel(1005, getActivity(), 
				1, 2, this);
	}
	
	private void addAddBookItem() {
		StudyBookInfo addInfo = new StudyBookInfo();
		addInfo.setViewType(viewTypeAdd);
		bookList.add(addInfo);
	}
	
	private void addSampleBookIfEmpty() {
		addSampleBook();
	}
	
	private void removeSampleBook() {
		if (sampleBook != null && bookList.contains(sampleBook)) {
			bookList.remove(sampleBook);
		}
	}
	
	/**
	 * Besides building the sample entry, this stores its id and resource name in SettingsStore.
	 * The word button reads those same values, so after this runs it has a book to open.
	 */
	private void addSampleBook() {
		sampleBook = new StudyBookInfo();
		sampleBook.bookId = 8888;
		sampleBook.bookName = getString(R.string.yyk_inner_book_name);
		sampleBook.bookType = 1;
		sampleBook.resourceName = "yyk_inner_book";
		sampleBook.stageId = 101;
		sampleBook.gradeId = 6;
		sampleBook.setViewType(viewTypeBook);
		
		SettingsStore.setCount(getActivity(), 8888);
		SettingsStore.setText(getActivity(), "yyk_inner_book");
		bookList.add(sampleBook);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onResult(int tag, Object result) {
		switch (tag) {
		case 1005:
			// Clearing and re-adding the tile first means repeated reloads from broadcasts do not
			// duplicate entries; the cast requires the result for this tag to be a list of
			// StudyBookInfo.
			bookList.clear();
			addAddBookItem();
			List<StudyBookInfo> list = (List<StudyBookInfo>) result;
			// A null or empty result falls through to the sample book, so the list never shows the
			// add tile alone after a load.
			if (list != null && list.size() > 0) {
				for (StudyBookInfo e : list) {
					e.setViewType(viewTypeBook);
				}
				bookList.addAll(list);
			} else {
				addSampleBookIfEmpty();
			}
			adapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View arg0) {
		if (arg0.equals(videoBtn)) {
			Intent i = new Intent(getActivity(), YykVideoCatalogActivity.class);
			startActivity(i);
			ErrorReporter.onEvent(getActivity(), "main_yingyu_video_click");
		} else if (arg0.equals(englishWordBtn)) {
			// These are the last book id and resource name saved in SettingsStore. The word screen
			// opens only when the id is above 0 and the name is non-empty; for example, after the
			// sample book is added, 8888 and "yyk_inner_book" pass this check.
			int bookId = SettingsStore.getCount(getActivity());
			String resourceName = SettingsStore.getText(getActivity());
			Logger2.log("kkunion.ui", "StudyMainYingyu: last bookId: " + bookId
					+ ", resourceName: " + resourceName);
			if (bookId > 0 && !TextUtils.isEmpty(resourceName)) {
				Intent intent = new Intent(getActivity(), YykBookWordActivity.class);
				intent.putExtra("book_id", bookId);
				intent.putExtra("resounce_name", resourceName);
				intent.putExtra("show_book_switch", true);
				startActivity(intent);
				ErrorReporter.onEvent(getActivity(), "main_yingyu_word_click");
			} else {
			    UiUtil.showShortToast(getActivity(), R.string.yyk_need_book);
			}
		} else if (arg0.equals(pictureBtn)) {
			Intent intent = new Intent(getActivity(), PictureCatalogActivity.class);
			intent.putExtra("param_subject", 0);
			startActivity(intent);
			ErrorReporter.onEvent(getActivity(), "main_yingyu_picture_click");
		} else if (arg0.equals(allBooksBtn)) {
			Intent intent = new Intent(getActivity(), StudyBookSubjectActivity.class);
			intent.putExtra("param_study_book_type", 1);
			startActivity(intent);
		}
	}
	
	private void computeItemSize() {
		// Recomputes only when the screen width is known and a size is still unset. For example,
		// with a 1080 px screen and 70dp equal to 210 px, the width is (1080 - 210) / 3 = 290 and
		// the height is (int)(290 * 2.8 / 2) = 406.
		if (AppConfig.screenWidth > 0 && (itemWidth <= 0 || itemHeight <= 0)) {
			int splitWidth = (int) DisplayUtils.dpToPx(getActivity(), 70);
			itemWidth = (AppConfig.screenWidth - splitWidth) / 3;
			itemHeight = (int) (itemWidth * 2.8 / 2);
		}
	}
	
	private void openGradeSelection() {
		// The grade is taken from the logged-in user's grade when one is present, then from the
		// stored level; with neither (level -1), the stage chooser opens instead of the press
		// chooser.
		ThirdPartyLoginRet.LoginUserInfo userInfo = UserManager.getInstance(getActivity()).getUserInfo();
		if (userInfo != null && !TextUtils.isEmpty(userInfo.getGrade())) {
			int gradeId = GradeUtils.getGradeIdFromServer(getActivity(),
					userInfo.getGrade());
			openEnglishPress(gradeId);
		} else {
			int gradeId = AppSettings.getLevel(getActivity());
			if (gradeId != -1) {
				openEnglishPress(gradeId);
			} else {
				Intent intent = new Intent(getActivity(), ChooseStageActivity.class);
				intent.putExtra("stage_id", 0);
				intent.putExtra("param_user_class_flag", false);
				intent.putExtra("subject_id", 2);
				startActivity(intent);
			}
		}
	}
	
	private void openEnglishPress(int gradeId) {
		Intent intent = new Intent(getActivity(), ChooseEnglishPressActivity.class);
		intent.putExtra("subject_id", 2);
		intent.putExtra("grade_id", gradeId);
		intent.putExtra("stage_id", 0);
		startActivity(intent);
	}
	
	private void openBook(StudyBookInfo book) {
		// The sample book opens its page reader directly at a fixed sentence position; every other
		// book opens its catalog with its id, resource name and cover URL.
		if (book.bookId == 8888) { // Open a demo book
			Intent intent = new Intent(getActivity(), PageActivity.class);
			intent.putExtra("book_id", 8888);
			intent.putExtra("resource_name", "yyk_inner_book");
			SentenceInfo sentenceInfo = new SentenceInfo();
			sentenceInfo.parentId = 200005988;
			sentenceInfo.pageNo = "36";
			intent.putExtra("detail_info", sentenceInfo);
			startActivity(intent);
			ErrorReporter.onEvent(getActivity(), "main_sample_book_click");
		} else {
			Intent intent = new Intent(getActivity(), YykBookCatalogActivity.class);
			intent.putExtra("book_id", book.bookId);
			intent.putExtra("resource_name", book.resourceName);
			intent.putExtra("cover_url", book.bookCover);
			startActivity(intent);
			ErrorReporter.onEvent(getActivity(), "main_book_type_yingyu_click");
		}
	}
	
	private class BookChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only an added book with bookType 1, or a delete broadcast carrying type 1, triggers
			// a reload; the default of -1 ignores delete broadcasts that have no type.
			if ("com.kk.union.action_broadcast_add_study_book".equals(action)) {
				StudyBookInfo book = intent.getParcelableExtra("param_study_book");
				if (book != null && book.bookType == 1) {
					loadBooks();
				}
			} else if ("com.kk.union.action_broadcast_delete_study_book".equals(action)) {
				int bookType = intent.getIntExtra("param_study_book_type", -1);
				if (bookType == 1) {
					loadBooks();
				}
			}
		}
		
	}
	
	private class BookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private OnBookClickListener itemClickListener;
		
		public void setItemClickListener(OnBookClickListener listener) {
			itemClickListener = listener;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Each entry carries its own view type, set either when the tile is added or when
			// books are loaded.
			StudyBookInfo info = bookList.get(position);
			return info.getViewType();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			RecyclerView.ViewHolder holder = null;
			if (type == viewTypeAdd) {
				View itemView = getActivity().getLayoutInflater().inflate(
						R.layout.item_study_main_add_book, parent, false);
				holder = new AddBookViewHolder(itemView);
			} else {
				View itemView = StudyYingyuFragment.this.getActivity().getLayoutInflater().inflate(
						R.layout.item_study_main_book, parent, false);
				holder = new BookViewHolder(itemView);
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof AddBookViewHolder) {
				final AddBookViewHolder addHolder = (AddBookViewHolder) holder;
				addHolder.tipsView.setText(R.string.union_main_add_yingyu_book_text);
				// The add button is sized itemWidth by itemHeight plus smallMargin, so it lines up
				// with the covers.
				computeItemSize();
				addHolder.addButton.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight + smallMargin));
				addHolder.addButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (itemClickListener != null) {
							// The position is read at click time, so it reflects the current list
							// rather than the position at bind time.
							int position = addHolder.getAdapterPosition();
							itemClickListener.onItemClick(v, position);
						}
					}
				});
			} else if (holder instanceof BookViewHolder) {
				final BookViewHolder bookHolder = (BookViewHolder) holder;
				StudyBookInfo info = bookList.get(position);
				bookHolder.nameView.setText(info.bookName);
				computeItemSize();
				// Reuses the cover's existing layout params when present; otherwise new
				// FrameLayout params are created at the computed size.
				ViewGroup.LayoutParams params = bookHolder.coverView.getLayoutParams();
				if (params != null) {
					params.width = itemWidth;
					params.height = itemHeight;
				} else {
					params = new FrameLayout.LayoutParams(itemWidth, itemHeight);
				}
				bookHolder.coverView.setLayoutParams(params);
				// Ids 8888 and 9999 show bundled drawables and pass an empty URL; every other book
				// loads bookCover, with a default image as the fallback.
				if (info.bookId == 8888) {
					ImageManager.getInstance().displayNetworkImage(
							"", bookHolder.coverView, R.drawable.yyk_sample_book_cover);
				} else if (info.bookId == 9999) {
					ImageManager.getInstance().displayNetworkImage(
							"", bookHolder.coverView, R.drawable.yuwen_sample_book_cover);
				} else {
					ImageManager.getInstance().displayNetworkImage(
							info.bookCover, bookHolder.coverView, R.drawable.union_study_book_ic_default);
				}
				bookHolder.layout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (itemClickListener != null) {
							int position = bookHolder.getAdapterPosition();
							itemClickListener.onItemClick(v, position);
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
	
	private class AddBookViewHolder extends RecyclerView.ViewHolder {
		
		private ImageView addButton;
		
		private TextView tipsView;
		
		public AddBookViewHolder(View itemView) {
			super(itemView);
			addButton = (ImageView) itemView.findViewById(R.id.study_book_add_new_btn);
			tipsView = (TextView) itemView.findViewById(R.id.study_book_add_tips);
		}
		
	}
	
	private class BookViewHolder extends RecyclerView.ViewHolder {
		
		private View layout;
		private NetworkImageView coverView;
		private TextView nameView;
		
		public BookViewHolder(View itemView) {
			super(itemView);
			layout = itemView.findViewById(R.id.study_book_layout);
			nameView = (TextView) itemView.findViewById(R.id.study_book_name);
			coverView = (NetworkImageView) itemView.findViewById(R.id.study_book_cover);
		}
		
	}
	
	/**
	 * Lets the fragment route tile clicks by position without the adapter knowing what each
	 * position opens.
	 */
	public interface OnBookClickListener {
		public void onItemClick(View itemView, int position);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the receiver registered in onCreateView, so broadcasts that arrive after the
		// view is gone do not trigger reloads.
		unregisterBookReceiver();
	}
}
