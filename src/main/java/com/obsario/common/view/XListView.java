/*
 * A ListView with a pull-down refresh header at position 0 and a "load more" footer at the end.
 * onTouchEvent turns vertical drags into header height, damped by OFFSET_RADIO, and
 * setHeaderHeight switches the arrow, progress and hint to match. Releasing past the header
 * content height sets mPullRefreshing and calls onRefresh. A footer click, or the scroll stopping
 * with the footer in view, goes through startLoadMore to onLoadMore. The flags mPullRefreshing and
 * mPullLoading keep the two operations apart until the caller ends them with stopRefresh or
 * stopLoadMore.
 */
package com.obsario.common.view;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.adminliabarcarandroid.R;

/**
 * 下拉刷新、上拉加载更多的列表：头部在位置 0，底部是“加载更多”。
 * 头部拉过自身高度后松手触发 onRefresh；点击底部或滑到底部触发 onLoadMore。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** 下拉阻尼：手指移动 1.8 像素，头部长高 1 像素 */
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * Receives the refresh and load-more callbacks; it may be null, and then both gestures only
	 * change the header and footer.
	 */
	private IXListViewListener mListener = null;
	/**
	 * The arrow and progress views swap visibility in the header; the footer progress is shown
	 * only while loading more.
	 */
	private View mHeader, mArrow, mHeaderProgress, mFooterContent, mFooterProgress;
	private TextView mHeaderHint, mHeaderTime, mFooterHint;
	/** 头部内容的高度，拉过它松手即刷新 */
	private int mHeaderContentHeight;
	/**
	 * Last raw Y of the drag; -1 means no ACTION_DOWN has been seen for the current gesture.
	 */
	private float mLastY = -1;
	/**
	 * mEnablePullLoad gates startLoadMore; loading is refused while a refresh is running, and a
	 * refresh is blocked in onTouchEvent once it has begun.
	 */
	private boolean mPullRefreshing = false, mPullLoading = false, mEnablePullLoad = false;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeader = inflater.inflate(R.layout.xlistview_header, null);
		// The header starts with height 0, so it takes no space until the user drags it open.
		mHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		// Reads the height set in the layout params rather than a measured height, so the
		// threshold is known before any layout pass.
		mHeaderContentHeight = mHeader.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
		mArrow = mHeader.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = mHeader.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeader.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeader.findViewById(R.id.xlistview_header_time);
		// 头部、底部不可选中，点击它们不会走 onItemClick（调用方按 position - 1 取数据）
		addHeaderView(mHeader, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		// The footer content starts hidden until the caller enables loading more.
		setPullLoadEnable(false);
		// Goes through super so the list's own scroll callbacks reach onScrollStateChanged in this
		// class.
		super.setOnScrollListener(this);
	}

	/** 是否显示“加载更多” */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	/** 停止刷新，收起头部并记下更新时间 */
	public void stopRefresh() {
		// The update time is written only when a refresh was running; the header collapses on
		// every call.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderTime.setText(getResources().getString(R.string.listview_update_time_title)
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		}
		// mPullRefreshing is already false here, so the arrow and the first hint come back for the
		// next pull.
		setHeaderHeight(0);
	}

	/** 停止加载更多 */
	public void stopLoadMore() {
		mPullLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setText(R.string.listview_footer_ts1);
	}

	private void startLoadMore() {
		// Duplicate triggers are ignored: a second footer click during loading does nothing until
		// stopLoadMore clears mPullLoading.
		if (!mEnablePullLoad || mPullLoading || mPullRefreshing) {
			return;
		}
		mPullLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setText(R.string.listview_footer_ts2);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	/** 设置头部露出的高度，并切换提示：下拉刷新 / 松开刷新 / 正在刷新 */
	private void setHeaderHeight(int height) {
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mHeader.getLayoutParams();
		// Negative heights from an upward drag are clamped to 0.
		lp.height = Math.max(0, height);
		mHeader.setLayoutParams(lp);
		mArrow.setVisibility(mPullRefreshing ? View.GONE : View.VISIBLE);
		mHeaderProgress.setVisibility(mPullRefreshing ? View.VISIBLE : View.GONE);
		if (mPullRefreshing) {
			mHeaderHint.setText(R.string.listview_header_ts3);
		} else if (lp.height > mHeaderContentHeight) {
			mHeaderHint.setText(R.string.listview_header_ts2);
		} else {
			mHeaderHint.setText(R.string.listview_header_ts1);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// If the DOWN event was not delivered here, the first MOVE only sets the reference
			// point and gives a delta of 0.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			int visible = mHeader.getLayoutParams().height;
			// The header grows only when the top row is visible, and it shrinks only while some of
			// it is already shown, so an upward drag on a closed header scrolls the list normally.
			// For example, an 18 px downward move adds 18 / 1.8 = 10 px to the header.
			if (getFirstVisiblePosition() == 0 && (visible > 0 || deltaY > 0) && !mPullRefreshing) {
				setHeaderHeight(visible + (int) (deltaY / OFFSET_RADIO));
				// Keeps the list pinned at its first row while the header is resized.
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// Releasing with the header taller than its content starts the refresh and snaps the
			// header back to exactly the content height; a shorter pull collapses it.
			if (!mPullRefreshing && mHeader.getLayoutParams().height > mHeaderContentHeight) {
				mPullRefreshing = true;
				setHeaderHeight(mHeaderContentHeight);
				if (mListener != null) {
					mListener.onRefresh();
				}
			} else if (!mPullRefreshing) {
				setHeaderHeight(0);
			}
			break;
		}
		// The event still goes to ListView, so scrolling and item clicks keep working alongside
		// the pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 用户滑动停下时已到最后一行（底部），自动加载更多
		if (scrollState == SCROLL_STATE_IDLE && getCount() > getHeaderViewsCount() + getFooterViewsCount()
				&& getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	/**
	 * Required by OnScrollListener; nothing is needed per scroll frame.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Implemented by the caller; each callback is followed by stopRefresh or stopLoadMore to
	 * restore the header or footer.
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
