/*
 * Stand-in of ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh), which no registry
 * serves: a layout in which a downward drag that starts on a visible pullable child, scrolled to
 * its top, starts a refresh; the refresh lasts until setRefreshComplete.
 */
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
	private int[] mPullableIds = new int[0];
	private OnRefreshListener mListener;
	private boolean mRefreshing;
	private View mPulledChild;
	private float mDownY;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPullable(int[] ids, OnRefreshListener listener) {
		mPullableIds = ids;
		mListener = listener;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	/**
	 * Only clears the flag here; the library also hides its refresh header and progress bar.
	 */
	public void setRefreshComplete() {
		mRefreshing = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulledChild = pullableChildAt((int) ev.getX(), (int) ev.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			int distance = Math.max(ViewConfiguration.get(getContext()).getScaledTouchSlop(),
					getHeight() / 3);
			if (mPulledChild != null && !mRefreshing && ev.getY() - mDownY > distance) {
				mRefreshing = true;
				if (mListener != null) {
					mListener.onRefreshStarted(mPulledChild);
				}
			}
			break;
		default:
			break;
		}
		// takes a drag that starts on a pullable child even when no child takes the touch
		return super.dispatchTouchEvent(ev) || mPulledChild != null;
	}

	private View pullableChildAt(int x, int y) {
		for (int id : mPullableIds) {
			View child = findViewById(id);
			if (child == null || child.getVisibility() != View.VISIBLE
					|| child.canScrollVertically(-1)) {
				continue;
			}
			Rect rect = new Rect();
			child.getDrawingRect(rect);
			offsetDescendantRectToMyCoords(child, rect);
			if (rect.contains(x, y)) {
				return child;
			}
		}
		return null;
	}
}
