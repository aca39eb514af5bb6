/*
 * View group that lays out each child as one full-size page, side by side, and shows a page by
 * scrolling to its offset. A listener hears every scroll position and every page set.
 */
package org.belrenex.android.activity.effects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children side by side, one page each, and shows one page at a time.
 */
public class HorizontalFlipper extends ViewGroup {

	public interface OnScrollListener {
		void onScroll(int scrollX);

		void onPageChanged(int currentPage);
	}

	private int currentPage;

	private OnScrollListener onScrollListener;

	public HorizontalFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int page) {
		// Clamps to the valid pages: with 3 children, 5 becomes 2 and -1 becomes 0. With no
		// children, min gives -1 and max lifts it to 0. onPageChanged fires even when the page
		// stays the same.
		currentPage = Math.max(0, Math.min(page, getChildCount() - 1));
		scrollTo(currentPage * getWidth(), 0);
		if (onScrollListener != null) {
			onScrollListener.onPageChanged(currentPage);
		}
	}

	public void showNextPage() {
		setCurrentPage(currentPage + 1);
	}

	public void showPreviousPage() {
		setCurrentPage(currentPage - 1);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null) {
			onScrollListener.onScroll(l);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Child i spans x from i*width: with a width of 480, page 2 spans 960 to 1440. The final
		// scroll keeps the current page in view after the width changes, and it corrects a
		// setCurrentPage made before layout, when getWidth was 0.
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		scrollTo(currentPage * width, 0);
	}
}
