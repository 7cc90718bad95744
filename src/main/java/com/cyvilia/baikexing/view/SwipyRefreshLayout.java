/*
 * Wraps one scrollable child and supports two refresh gestures. Pull-down is left to
 * SwipeRefreshLayout, which reports through onRefresh. Pull-up is detected in
 * onInterceptTouchEvent when the child cannot scroll further down, then tracked in onTouchEvent
 * until release. direction decides which of the two paths may run, and isRefreshing blocks a new
 * pull-up until the spinner is turned off.
 */
package com.cyvilia.baikexing.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.cyvilia.baikexing.StyleableIds;

/**
 * 包着一个列表的刷新布局。下拉（TOP）沿用 SwipeRefreshLayout 的手势和转圈；列表已到底部时上拉（BOTTOM）
 * 超过 64dp 松手即开始刷新。两种都回调 RefreshListener，哪一端可用由布局属性 direction 或 setDirection 决定。
 */
public final class SwipyRefreshLayout extends SwipeRefreshLayout implements
		SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Set from the layout attribute, then changeable through setDirection.
	 */
	private RefreshDirection direction;
	private RefreshListener listener = null;
	private final int touchSlop;
	/**
	 * Pull-up distance needed to refresh, 64 dp in pixels, e.g. 192 px at density 3.
	 */
	private final float pullDistance;
	/**
	 * Y of the last ACTION_DOWN, the start point for both the slop test and the release distance.
	 */
	private float downY;
	/**
	 * True from the intercepted move until UP or CANCEL, while this view handles the pull-up
	 * itself.
	 */
	private boolean pullingUp = false;

	public SwipyRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 布局里的 direction 属性（top/bottom/both 依次为 0/1/2），未设置时为 TOP
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.styleableIds);
		// The attribute value indexes values(), so it must stay in 0 to 2.
		direction = RefreshDirection.values()[a.getInt(0, 0)];
		a.recycle();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullDistance = 64 * getResources().getDisplayMetrics().density;
		// Registers this as the parent's listener; the public setOnRefreshListener overload takes
		// a RefreshListener and does not replace it.
		super.setOnRefreshListener(this);
	}

	public final void setDirection(RefreshDirection direction) {
		this.direction = direction;
	}

	public final void setOnRefreshListener(RefreshListener listener) {
		this.listener = listener;
	}

	/**
	 * 父类的下拉刷新。
	 */
	@Override
	public final void onRefresh() {
		if (listener != null) {
			listener.onRefresh(RefreshDirection.TOP);
		}
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			// Each new gesture starts with no pull-up in progress.
			pullingUp = false;
		} else if (action == MotionEvent.ACTION_MOVE && direction != RefreshDirection.TOP
				&& !isRefreshing() && downY - ev.getY() > touchSlop
				&& !getChildAt(getChildCount() - 1).canScrollVertically(1)) {
			// 列表（最后加入的子视图；第一个是父类的转圈）已到底部仍往上拉：由这里接管，列表收到 CANCEL
			pullingUp = true;
			return true;
		}
		// In BOTTOM mode the parent never intercepts, which turns off pull-down.
		return direction != RefreshDirection.BOTTOM && super.onInterceptTouchEvent(ev);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent ev) {
		if (!pullingUp) {
			// Outside a pull-up the parent's pull-down handles the event, except in BOTTOM mode.
			return direction != RefreshDirection.BOTTOM && super.onTouchEvent(ev);
		}
		final int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP) {
			pullingUp = false;
			// Measured from the press point, e.g. at density 2 a 150 px pull beats the 128 px
			// threshold and refreshes, while 100 px does nothing.
			if (downY - ev.getY() > pullDistance) {
				// The spinner stays on until setRefreshing(false) is called, and until then
				// isRefreshing blocks further pull-ups.
				setRefreshing(true);
				if (listener != null) {
					listener.onRefresh(RefreshDirection.BOTTOM);
				}
			}
		} else if (action == MotionEvent.ACTION_CANCEL) {
			pullingUp = false;
		}
		// Every event in the gesture is consumed while pulling up.
		return true;
	}
}
