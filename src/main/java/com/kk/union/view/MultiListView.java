/*
 * Extends ListView with a pull-down header that asks for a refresh and a pull-up footer that asks
 * for more data, both built from one layout and hidden by negative padding equal to their measured
 * height. onTouchEvent hands each gesture to per-side handlers that move that padding by half the
 * finger travel and step a small state machine. Releasing past the view's height enters loading,
 * blocks list scrolling and calls OnRefreshListener. onScroll records which positions are visible,
 * which decides whether a pull may start and whether scrolling has stopped at the bottom to
 * trigger an automatic load; both scroll callbacks are forwarded to an optional user listener.
 * LoadTask, an AsyncTask, slides the padding back in 30-pixel steps published to the UI thread.
 * Its done variants, started by onRefreshComplete, onLoadComplete, onNoMoreData or onLoadFailed,
 * also reset the state and unblock touches.
 */
package com.kk.union.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kk.union.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MultiListView extends ListView implements View.OnClickListener, AbsListView.OnScrollListener {

	/**
	 * Task types for LoadTask. The REFRESH and LOAD types only slide a released header or footer
	 * back, while the two DONE types hide the view fully and then return its state to LV_NORMAL.
	 * TYPE_FOOTER_DONE shares the value 4 with LoadTask.DONE_TYPE, which the done check in
	 * updateProgress relies on.
	 */
	public final static int TYPE_HEADER_REFRESH = 1;
	public final static int TYPE_FOOTER_LOAD = 2;
	public final static int TYPE_HEADER_DONE = 3;
	public final static int TYPE_FOOTER_DONE = 4;
	private final static int UNUSED_CODE = 2;
	private static final String TAG = MultiListView.class.getSimpleName();


	/**
	 * Footer stages: LV_PULL_LOAD while dragged up less than the footer height, LV_RELEASE_LOAD
	 * once past it so that lifting the finger starts loading, and LV_LOADING until a LoadTask of a
	 * done type resets it to LV_NORMAL.
	 */
	private enum FooterState {
		LV_NORMAL, LV_PULL_LOAD, LV_RELEASE_LOAD, LV_LOADING, 
	}

	/**
	 * Header stages, mirroring FooterState for a downward drag.
	 */
	private enum HeaderState {
		LV_NORMAL, LV_PULL_REFRESH, LV_RELEASE_REFRESH, LV_LOADING, 
	}
	
	/**
	 * Touch y where the current pull began, and the latest move y. One pair serves both header and
	 * footer, so when a short list lets both pulls start, both measure from the same point.
	 */
	private int startY;
	private int currentY;

	private View headView;
	private ProgressBar headProgressBar;
	private TextView headTipsText;
	/**
	 * Measured header height; a top padding of -headHeight hides the header and 0 shows it whole.
	 */
	private int headHeight;
	private int headWidth;


	private View footView;
	private ProgressBar footProgressBar;
	private TextView footTipsText;
	private int footWidth;

	/**
	 * Copied from onScroll; lastVisibleItem is one past the last visible position. Both stay -1
	 * until the first scroll callback, so no pull can start before it.
	 */
	private int firstVisibleItem = -1;
	private int lastVisibleItem = -1;

	private boolean isHeaderPulling = false;
	private boolean isFooterPulling = false;
	private boolean isReleasePending = false;
	/**
	 * True when at most one position, normally the footer view, lies below the visible range; set
	 * in onScroll and used for auto-loading when scrolling stops.
	 */
	private boolean isAtBottom;

	private Animation rotateToUp;
	private Animation rotateToDown;
	private Animation rotateToFlip;
	private Animation rotateBack;
	/**
	 * Measured footer height, the magnitude of bottom padding that hides the footer.
	 */
	private int footHeight;

	private HeaderState headerState = HeaderState.LV_NORMAL;
	private FooterState footerState = FooterState.LV_NORMAL;
	private LoadTask loadTask;
	private OnRefreshListener refreshListener;
	private OnScrollListener userScrollListener;
	/**
	 * When false, onTouchEvent swallows events so the list cannot scroll during a load. It is set
	 * false when a loading state is entered and back to true by a done LoadTask or onNoMoreData.
	 */
	private boolean passTouchToSuper = true;
	
	private SimpleDateFormat dateFormat;
	/**
	 * Both sides start disabled, so no pulling, state change or padding animation happens until
	 * setHeaderAble or setFooterAble is called with true.
	 */
	private boolean headerEnabled = false;
	private boolean footerEnabled = false;
	private final Context context;

	public MultiListView(Context context) {
		super(context, null);
		this.context = context;
		init(context);
	}

	public MultiListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}


	public void setOnRefreshListener(OnRefreshListener listener) {
		this.refreshListener = listener;
	}
	
	/**
	 * The view registers itself as the ListView scroll listener in init, so an outside listener
	 * has to be given here; both scroll callbacks reach it after the view's own bookkeeping.
	 */
	public void setUserOnScrollListener(OnScrollListener scrollListener) {
		this.userScrollListener = scrollListener;
	}

	/**
	 * The header is added before the footer, and the view becomes its own scroll listener. A later
	 * setOnScrollListener call would replace it and stop the visible-position tracking that gates
	 * pulls.
	 */
	public void init(Context context) {
		initHeader(context);
		initFooter(context);
		setOnScrollListener(this);
	}
	
	/**
	 * Removes and re-adds headView as non-selectable. This restores it after setHeaderAble(false)
	 * removed it, and places it last among the list's header views.
	 */
	public void rebuildHeader(Context context){
		removeHeaderView(headView);
		addHeaderView(headView, null, false);
	}
	/**
	 * Unlike showFooterLoadingState, this also zeroes footHeight and turns footer handling off.
	 * Touches, footer state changes and LoadTask footer padding steps all skip the footer
	 * afterwards.
	 */
	public void showFooterLoading() {
		footHeight = 0;
		footView.setPadding(0, 0, 0, 0);
		footerEnabled = false;
		footTipsText.setText(R.string.multilistview_loading);
		footView.setVisibility(View.VISIBLE);
	}
	
	//********************************************************************************************************************************** headerView
	public void initHeader(Context context) {
		// Inflated with no parent, so the view has no layout params and measureView falls back to
		// match-parent width and wrap-content height.
		headView = LayoutInflater.from(context).inflate(
				R.layout.pull_to_refesh_head_layout, null);

		headProgressBar = (ProgressBar) headView
				.findViewById(R.id.head_load_progressBar);
		headTipsText = (TextView) headView.findViewById(R.id.head_tipsTextView);
		dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss",Locale.CHINA);
		headTipsText.setText(R.string.multilistview_pulldown_refresh);

		// Measured by hand because the view has not been laid out yet; without it the measured
		// height would be 0 and the hiding padding would do nothing.
		measureView(headView);
		headWidth = headView.getMeasuredWidth();
		headHeight = headView.getMeasuredHeight();

		addHeaderView(headView, null, false);
		// A negative top padding equal to the full height pushes the header out of sight above the
		// first row. Pulling later moves this padding toward 0 and past it.
		headView.setPadding(0, -1 * headHeight, 0, 0);
		
		initAnimations();
		
	}

	//********************************************************************************************************************************** footerView
	private void initFooter(Context context) {
		// Uses the same layout as the header, so the same ids locate its progress bar and tip
		// text.
		footView = LayoutInflater.from(context).inflate(
				R.layout.pull_to_refesh_head_layout, null);

		footProgressBar = (ProgressBar) footView.findViewById(R.id.head_load_progressBar);
		footTipsText = (TextView) footView.findViewById(R.id.head_tipsTextView);
		footTipsText.setText(R.string.multilistview_pullup_prompt);

		measureView(footView);
		footWidth = footView.getMeasuredWidth();
		footHeight = footView.getMeasuredHeight();

		addFooterView(footView, null, false);
		// Hidden by a negative bottom padding of its full height, the footer counterpart of the
		// header's top padding.
		footView.setPadding(0, 0, 0, footHeight * (-1));
	}

	/**
	 * Shows the footer at full height with the loading text without changing footerState.
	 */
	public void showFooterLoadingState() {
		footTipsText.setText(R.string.multilistview_loading);
		footView.setPadding(0, 0, 0, 0);
		footView.setVisibility(View.VISIBLE);
	}
	
	
	public void onLoadSuccess() {
		footTipsText.setText(R.string.multilistview_loading_succ);
		hideFooterLater();
	}
	
	/**
	 * Sets the footer GONE after 250 ms. In this class only showFooterLoading and
	 * showFooterLoadingState make it visible again.
	 */
	public void hideFooterLater() {
		footView.postDelayed(new Runnable() {
			public void run() {
				footView.setVisibility(View.GONE);
			}
		}, 250);
	}

	/**
	 * Disabling also removes the header view. Enabling only sets the flag and does not re-add a
	 * removed view; rebuildHeader does that.
	 */
	public void setHeaderAble(boolean bool) {
		headerEnabled = bool;
		if (!bool && headView != null){
			removeHeaderView(headView);
		}
	}
	
	public void setFooterAble(boolean bool) {
		footerEnabled = bool;
		if (!bool && footView != null) {
			removeFooterView(footView);
		}
	}

	private void initAnimations() {

		rotateToUp = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5F,
				RotateAnimation.RELATIVE_TO_SELF, 0.5F);
		rotateToUp.setInterpolator(new LinearInterpolator());
		rotateToUp.setDuration(200L);
		rotateToUp.setFillAfter(true);

		rotateToDown = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5F,
				RotateAnimation.RELATIVE_TO_SELF, 0.5F);
		rotateToDown.setInterpolator(new LinearInterpolator());
		rotateToDown.setDuration(200L);
		rotateToDown.setFillAfter(true);

		rotateToFlip = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5F,
				RotateAnimation.RELATIVE_TO_SELF, 0.5F);
		rotateToFlip.setInterpolator(new LinearInterpolator());
		rotateToFlip.setDuration(200L);
		rotateToFlip.setFillAfter(true);

		rotateBack = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5F,
				RotateAnimation.RELATIVE_TO_SELF, 0.5F);
		rotateBack.setInterpolator(new LinearInterpolator());
		rotateBack.setDuration(200L);
		rotateBack.setFillAfter(true);
	}

	/**
	 * Measures a detached view to its natural size. The parent spec 0 is UNSPECIFIED with size 0,
	 * so width follows content unless the params fix it. Height is exact only for a positive fixed
	 * height and is otherwise unconstrained.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null)
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec = 0;
		int lpHeight = p.height;

		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	//********************************************************************************************************************************** TouchEvent
	@Override
	public boolean onTouchEvent(MotionEvent event) {		

		// Masking strips the pointer index so the action compares cleanly against the constants.
		// The footer is handled before the header on each action, and CANCEL is treated like UP so
		// an interrupted gesture still settles the views.
		switch(event.getAction() & MotionEvent.ACTION_MASK){
			
			case MotionEvent.ACTION_DOWN:
				if(footerEnabled) onActionDownFooter(event);
				if(headerEnabled) onActionDownHeader(event);
				break;
			
			case MotionEvent.ACTION_MOVE:
				if(footerEnabled) onMoveFooter(event);
				if(headerEnabled) onMoveHeader(event);
				break;
			
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(footerEnabled) onUpFooter(event);
				if(headerEnabled) onUpHeader(event);
				break;
		}
		
		// While passTouchToSuper is false, the event is reported as handled without reaching
		// ListView, so the list does not scroll or click during a load.
		return passTouchToSuper ? super.onTouchEvent(event): true;
	}

	void onActionDownHeader(MotionEvent event) {
		// A header pull can begin only while position 0, the header itself, is visible.
		if (!isHeaderPulling && firstVisibleItem == 0) {
			startY = (int) event.getY();
			isHeaderPulling = true;
		}
	}

	void onActionDownFooter(MotionEvent event) {
		// getCount includes header and footer views, so equality means the last position is in
		// view.
		if (!isFooterPulling && lastVisibleItem == getCount()) {
			startY = (int) event.getY();
			isFooterPulling = true;
		}
	}



	void onMoveHeader(MotionEvent event) {

		// A pull can also start mid-gesture when the list reaches the top during the drag. startY
		// is then taken at that point, so distance counts from there rather than from the first
		// touch.
		currentY = (int) event.getY();
		
		if (!isHeaderPulling && firstVisibleItem == 0) {
			startY = (int) event.getY();
			isHeaderPulling = true;
		}
		
		if (!isHeaderPulling || headerState == HeaderState.LV_LOADING)
			return;

		// Half the finger travel, which gives the drag resistance. With headHeight 100, moving
		// down 150 px gives d 75 and top padding -25 (LV_PULL_REFRESH). Moving down 250 px gives d
		// 125, which is over 100, so the state becomes LV_RELEASE_REFRESH with padding 25.
		int d = (currentY - startY) / 2;
			
			switch (headerState) {
			
				case LV_NORMAL:
					if(d > 0){
						headView.setPadding(0, d - headHeight, 0, 0);
						setHeaderState(HeaderState.LV_PULL_REFRESH);
					}
					break;
					
				case LV_PULL_REFRESH:    //padding:0,-head~0,0		
					// Pins the list to its top so the drag stretches the header instead of
					// scrolling rows.
					setSelection(0);
					headView.setPadding(0, d - headHeight, 0, 0);

					if (d < 0) {
						setHeaderState(HeaderState.LV_NORMAL);
					} else if (d > headHeight) {
						setHeaderState(HeaderState.LV_RELEASE_REFRESH);
					}
					break;

				case LV_RELEASE_REFRESH: //padding:0,0~head,0
					setSelection(0);
					headView.setPadding(0, d - headHeight, 0, 0);					

					// Dragging back under the threshold returns to the pull stage. Going above the
					// starting point (d negative) puts the header back to normal.
					if (d >= 0 && d <= headHeight) {
						isReleasePending = true;
						setHeaderState(HeaderState.LV_PULL_REFRESH);
					} else if (d < 0) {
						setHeaderState(HeaderState.LV_NORMAL);
					}
					
					break;
			}// end switch(state)

	}//end onMove
	
	
	void onMoveFooter(MotionEvent event) {
		currentY = (int) event.getY();
		
		// As with the header, a footer pull may begin mid-gesture once the last position comes
		// into view.
		if (!isFooterPulling && lastVisibleItem == getCount()) {
			startY = (int) event.getY();
			isFooterPulling = true;
		}
		
		if (!isFooterPulling || footerState == FooterState.LV_LOADING)
			return;

		// Negative when the finger moves up. With footHeight 80, moving up 100 px gives d -50 and
		// bottom padding -30 (LV_PULL_LOAD). Moving up 200 px gives d -100, which is below -80, so
		// the state becomes LV_RELEASE_LOAD with padding 20.
		int d = (currentY - startY) / 2;
		
			
		switch (footerState) {
		
			case LV_NORMAL:
				if(d < 0){
					int total = Math.abs(d);
					footView.setPadding(0, 0, 0, total-footHeight);
					setFooterState(FooterState.LV_PULL_LOAD,1);
				}
				break;
				
			case LV_PULL_LOAD:    //padding:0,0,0,-foot~0
				// Keeps the last position selected so the upward drag grows the footer instead of
				// scrolling.
				setSelection(getCount()-1);
				int total = Math.abs(d);
				footView.setPadding(0, 0, 0, total-footHeight);

				if (d > 0) {
					setFooterState(FooterState.LV_NORMAL,2);
				} else if (d < -footHeight) {
					setFooterState(FooterState.LV_RELEASE_LOAD,3);
				}else{
					setFooterState(FooterState.LV_PULL_LOAD,30);
				}
				break;

			case LV_RELEASE_LOAD: //padding:0,0,0,0~foot
				setSelection(getCount()-1);
				int d1 = Math.abs(d);
				footView.setPadding(0, 0, 0, d1-footHeight);					
				
				if (d <= 0 && d >= -footHeight) {
					isReleasePending = true;
					setFooterState(FooterState.LV_PULL_LOAD,4);
				} else if (d > 0) {
					setFooterState(FooterState.LV_NORMAL,5);
				}
				break;
			}// end switch(state)
	}//end onMoveFooter
	
	
	public void onUpHeader(MotionEvent event) {
		// Lifting the finger ends any pull on both sides, not just the header.
		isHeaderPulling = false;
		isFooterPulling = false;
		isReleasePending = false;
		
		// While already loading, the header is left where it is; onRefreshComplete collapses it
		// later.
		if (headerState == HeaderState.LV_LOADING)
			return;

			switch (headerState) {
				case LV_NORMAL: break;
				case LV_PULL_REFRESH:    //padding:0,-head~0,0	
					setHeaderState(HeaderState.LV_NORMAL);
					break;
				case LV_RELEASE_REFRESH: //padding:0,0~head,0
					// Touches are blocked before the listener runs and stay blocked until a done
					// LoadTask or onNoMoreData.
					passTouchToSuper = false;
					setHeaderState(HeaderState.LV_LOADING);
					callRefresh();
					break;
			}// end switch(state)
			
			// animate the header padding back
			loadTask = new LoadTask(TYPE_HEADER_REFRESH);
			// Runs for the other states too. After a release, headerState is now LV_LOADING, so
			// onPreExecute takes the distance as the current top padding and the header slides up
			// in 30 px steps to about 0, staying in view. Otherwise it slides until hidden at
			// -headHeight.
			loadTask.execute(new Integer[]{TYPE_HEADER_REFRESH});
		
	}//end up header

	
	
	private void onUpFooter(MotionEvent event) {
		isHeaderPulling = false;
		isFooterPulling = false;
		isReleasePending = false;
		
		// A footer that is already loading keeps its padding until onLoadComplete, onNoMoreData or
		// onLoadFailed collapses it.
		if (footerState == FooterState.LV_LOADING)
			return;

			switch (footerState) {
			
				case LV_NORMAL: break;
				case LV_PULL_LOAD:    //padding:0,0,0,-foot~0
					setFooterState(FooterState.LV_NORMAL,7);
					break;
				case LV_RELEASE_LOAD: //padding:0,0,0,0~foot
					passTouchToSuper = false;
					setFooterState(FooterState.LV_LOADING,8);
					callLoadMore();
					break;
			}// end switch(state)
			
			// animate the footer padding back
			loadTask = new LoadTask(TYPE_FOOTER_LOAD);
			// Same collapse as for the header: a released footer, now loading, slides back to
			// about full visibility, and any other footer slides until hidden.
			loadTask.execute(new Integer[]{TYPE_FOOTER_LOAD});
	}//reset footer	
	
	
	
	

	// headerView state
	private void setHeaderState(HeaderState state) {
		// With the header disabled, the request is dropped and headerState keeps its value.
		if (headerEnabled == false)
			return;

		boolean changed = true;
		switch (state) {
			// Going to LV_NORMAL changes only the stored state; the text and progress bar keep
			// whatever they showed.
			case LV_NORMAL:    
				break;
			case LV_PULL_REFRESH:   
				headProgressBar.setVisibility(View.GONE);
				headTipsText.setText(R.string.multilistview_pulldown_refresh);
				if (isReleasePending) {
					isReleasePending = false;
				}
				break;
			case LV_RELEASE_REFRESH: 
				headProgressBar.setVisibility(View.GONE);
				headTipsText.setText(R.string.multilistview_pulldown_release_refresh);
				break;
			case LV_LOADING:
				headProgressBar.setVisibility(View.VISIBLE);
				headTipsText.setText(R.string.multilistview_pulldown_refresh_loading);
				break;
			default:
				changed = false;
		}
		if (changed) {
			headerState = state;
		}
	}
	
	
	// footerView state
	private void setFooterState(FooterState state, int code) {
		// Footer counterpart of setHeaderState, with the same early return when the footer is
		// disabled.
		if (footerEnabled == false)
			return;
		
		boolean changed = true;
		switch (state) {
		
			case LV_NORMAL:    
				break;
			case LV_PULL_LOAD:   
				footProgressBar.setVisibility(View.GONE);
				footTipsText.setText(R.string.multilistview_pullup_prompt);
				if (isReleasePending) {
					isReleasePending = false;
				}
				break;
			case LV_RELEASE_LOAD: 
				footProgressBar.setVisibility(View.GONE);
				footTipsText.setText(R.string.multilistview_pullup_end_prompt);
				break;
			case LV_LOADING:
				footProgressBar.setVisibility(View.VISIBLE);
				footTipsText.setText(R.string.multilistview_loading);
				break;
			default:
				changed = false;
		}
		if (changed) {
			footerState = state;
		}
	}


	
	//********************************************************************************************************************************** EventListener

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// load more automatically when scrolling stops at the bottom
    	if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && isAtBottom) {
				// Auto-load runs only when neither side is already loading, so stopping at the
				// bottom again does not stack calls. Unlike a released pull, it leaves
				// passTouchToSuper true, so the list keeps scrolling while loading.
				if (footerEnabled && refreshListener != null && footerState!= FooterState.LV_LOADING && headerState!= HeaderState.LV_LOADING ){
					showFooterLoadingState();
					setFooterState(FooterState.LV_LOADING,0);
					refreshListener.onLoadMore();
				}
		}
		
		if (userScrollListener != null) {
			userScrollListener.onScrollStateChanged(view, scrollState);
		}
	}//end event scroll changed
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		
		// totalItemCount counts header and footer views. Example: with 21 positions, first 10 and
		// 10 visible, lastVisibleItem is 20, which is at least 20, so isAtBottom is true while the
		// footer at position 20 is still just off screen.
		isAtBottom = totalItemCount > 0 && lastVisibleItem >= totalItemCount - 1;
		if (userScrollListener != null) {
			userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onClick(View arg0) {}
	
	/**
	 * Does nothing without a listener; the caller has already set the loading state either way.
	 */
	private void callRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}
	
	/**
	 * After 600 ms, if a refresh is still showing, shows the success text and runs a HEADER_DONE
	 * task. With headHeight 100 it makes 4 steps from padding 0 (-30, -60, -90, -100), then a
	 * final update sets LV_NORMAL and unblocks touches.
	 */
	public void onRefreshComplete() {
		postDelayed(new Runnable() {
			public void run() {
				if (headerState != HeaderState.LV_NORMAL) {
					headProgressBar.setVisibility(View.GONE);
					headTipsText.setText(R.string.multilistview_refresh_succ);
					loadTask = new LoadTask(TYPE_HEADER_DONE);
					loadTask.execute(new Integer[]{TYPE_HEADER_DONE});
				}
			}
		}, 600);
	}
	
	private void callLoadMore() {
		if (refreshListener != null) {
			refreshListener.onLoadMore();
		}
	}
	
	/**
	 * Footer counterpart of onRefreshComplete, skipped entirely while the footer is disabled.
	 */
	public void onLoadComplete() {
		if (footerEnabled) {
		postDelayed(new Runnable() {
			public void run() {
				if (footerState != FooterState.LV_NORMAL) {
					footProgressBar.setVisibility(View.GONE);
					footTipsText.setText(R.string.multilistview_loading_succ);
					loadTask = new LoadTask(TYPE_FOOTER_DONE);
					loadTask.execute(new Integer[]{TYPE_FOOTER_DONE});
					
				}
			}
		}, 600);
		}
	}
	
	/**
	 * Unblocks touches at once rather than after the collapse; the footer state returns to
	 * LV_NORMAL when the FOOTER_DONE task ends.
	 */
	public void onNoMoreData() {
		passTouchToSuper = true;
		footProgressBar.setVisibility(View.GONE);
		footTipsText.setText(R.string.multilistview_loading_no_more);
		loadTask = new LoadTask(TYPE_FOOTER_DONE);
		loadTask.execute(new Integer[]{TYPE_FOOTER_DONE});
		
	}
	
	/**
	 * TYPE_HEADER_DONE selects the header text, and any other value selects the footer text. Only
	 * the two DONE types end with a state reset and unblocked touches; TYPE_HEADER_REFRESH or
	 * TYPE_FOOTER_LOAD just move padding.
	 */
	public void onLoadFailed(int type) {
		if (type == TYPE_HEADER_DONE) {
			headTipsText.setText(R.string.multilistview_loading_fail);
		} else {
			footTipsText.setText(R.string.multilistview_loading_fail);
		}
		loadTask = new LoadTask(type);
		loadTask.execute(new Integer[]{type});
	}
	
	/**
	 * Shows the whole header and enters LV_LOADING without a gesture. As after a released pull,
	 * onRefreshComplete has to follow to hide the header and unblock touches.
	 */
	public void startRefreshProgrammatically() {
		setSelection(0);
		headView.setPadding(0,0,0,0);
		passTouchToSuper = false;
		setHeaderState(HeaderState.LV_LOADING);
		callRefresh();
	}
	
	//********************************************************************************************************************************** asyncTask

	private class LoadTask extends AsyncTask<Object, Object, Object> {
	
		/**
		 * Pixels the padding moves per progress update.
		 */
		private static final int STEP_SIZE = 30;
		/**
		 * Footer done marker published at the end; it equals TYPE_FOOTER_DONE, so either name
		 * matches in the done switch.
		 */
		private static final int DONE_TYPE = 4;
		private int nextPadding;
		private int stepCount;
		/**
		 * taskType is copied from the execute argument on the worker thread and read by
		 * updateProgress; type is the constructor value used by onPreExecute. Every caller in this
		 * class passes the same value to both.
		 */
		private int taskType;
		private final int type;
		/**
		 * Pixels left to move. It is set in onPreExecute for the REFRESH and LOAD types, or
		 * replaced in runProgress by the full view height for the DONE types.
		 */
		private int remaining;
		
		public LoadTask(int _type) {
			this.type = _type;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work, so padding is read from the views
			// here. A loading view only returns to about 0; for other states the distance adds the
			// view height to reach the hidden position.
			switch (type) {
				case TYPE_HEADER_REFRESH:
					if (headerState == HeaderState.LV_LOADING) {
						remaining = headView.getPaddingTop();
					} else {
						remaining =  headView.getPaddingTop() + Math.abs(headHeight);
					}
					break;
				case TYPE_FOOTER_LOAD:
					if (footerState == FooterState.LV_LOADING) {
						remaining = footView.getPaddingBottom();
					} else {
						remaining = footView.getPaddingBottom() + Math.abs(footHeight);
					}
					break;
			}
		}

		@Override
		protected void onProgressUpdate(Object[] integer) {
			// execute and publishProgress receive Integer arrays, which pass through the Object
			// varargs unchanged, so these casts hold.
			updateProgress((Integer[]) integer);
		}

		@Override
		protected Object doInBackground(Object[] param) {
			Integer[] params = (Integer[]) param;
			return runProgress(params);
		}

		protected Void runProgress(Integer... params) {
			try {
				taskType = params[0];				
				switch (taskType) {
					case TYPE_HEADER_DONE:
						remaining = Math.abs(headHeight);
						break;
					case TYPE_FOOTER_DONE:
						remaining = Math.abs(footHeight);
						break;
				}
				
				// Rounds up: remaining 100 gives 4 steps, 90 gives 3, and 0 gives none.
				if(remaining % STEP_SIZE == 0){
					stepCount = remaining / STEP_SIZE; //may be 0
				}else {
					stepCount = remaining/STEP_SIZE + 1;
				}
				
				// Each iteration sleeps 4 ms and queues one padding step. The value 30 published
				// here matches neither 3 nor 4, so these updates never trigger the done switch.
				for (int i = 0; i < stepCount; i++) {
					if (taskType == TYPE_HEADER_DONE || taskType == TYPE_FOOTER_DONE) {
						Thread.sleep(4);
					} else {
						Thread.sleep(4L);
					}
					publishProgress(new Integer[]{STEP_SIZE}); // applied on the UI thread
				}
				
				// Only the DONE types end with a marker publish. It moves the padding once more,
				// clamped, and then resets the state.
				if (taskType == TYPE_HEADER_DONE) {
					publishProgress(new Integer[]{TYPE_HEADER_DONE});
				} else if (taskType == TYPE_FOOTER_DONE) {
					publishProgress(new Integer[]{DONE_TYPE});
				}
				
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
			return null;
		}

		protected void updateProgress(Integer... values) {
			super.onProgressUpdate(values);
			// Switches on taskType rather than the published value, so every update of a task
			// moves the same view. The clamp at minus the view height keeps the view from moving
			// past hidden.
			switch (taskType) {
			
				case TYPE_HEADER_REFRESH:					
					if (headerEnabled) {
						nextPadding = Math.max(headView.getPaddingTop() - STEP_SIZE, -1 * headHeight);
						headView.setPadding(0, nextPadding, 0, 0);						
					}					
					break;
				case TYPE_FOOTER_LOAD:					
					if (footerEnabled) {
						nextPadding = Math.max(footView.getPaddingBottom() - STEP_SIZE, -1 * footHeight);
						footView.setPadding(0, 0, 0, nextPadding);
					}					
					break;
				case TYPE_HEADER_DONE:
					if (headerEnabled) {
						nextPadding = Math.max(headView.getPaddingTop() - STEP_SIZE, -1 * headHeight);
						headView.setPadding(0, nextPadding, 0, 0);						
					}
					break;
				case DONE_TYPE:
					if (footerEnabled) {
						nextPadding = Math.max(footView.getPaddingBottom() - STEP_SIZE, -1 * footHeight);
						footView.setPadding(0, 0, 0, nextPadding);
					}
					break;
			}//end switch TaskType
			
			//when done
			switch (values[0]) {
				case TYPE_HEADER_DONE: {
					// Touches are unblocked and the state reset only after the collapse steps
					// published before this marker, since progress updates run in publish order.
					passTouchToSuper = true;
					setHeaderState(HeaderState.LV_NORMAL);						
					break;
				}
				case DONE_TYPE:
					passTouchToSuper = true;
					setFooterState(FooterState.LV_NORMAL,10);
					break;
			}//end switch value
		}
		
	}//end LoadTask

	
	
	//********************************************************************************************************************************** Callback
	public interface OnRefreshListener {
		/**
		 * onRefresh is called on a header release past its height or by
		 * startRefreshProgrammatically. onLoadMore is called on a footer release or when scrolling
		 * stops at the bottom. The host ends each with onRefreshComplete, onLoadComplete,
		 * onNoMoreData or onLoadFailed.
		 */
		public void onRefresh();
		public void onLoadMore();
	}

	@Override
	public void setEmptyView(View emptyView) {
		if(getEmptyView() != null){ //hide the previous empty view if there was one
			getEmptyView().setVisibility(View.GONE);
		}
		super.setEmptyView(emptyView);
	}
	
	
}
