/*
 * Pages between three full-width child views placed side by side by scrolling the group
 * horizontally. A touch state machine on the center view turns a horizontal drag into a scroll,
 * then snaps either to a neighbour or back. When a snap to a neighbour finishes in computeScroll,
 * the view that went off screen is moved three widths to the far side and the references rotate.
 * After that the helper is told to refill it. setViewChangerHelper must be called before
 * initViews, because initViews asks the helper to create the children.
 */
package org.belrenex.android.activity.reader;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class ViewChangerControl<T extends View> extends ViewGroup implements
		View.OnTouchListener {
	/**
	 * Only STATE_IDLE accepts a new ACTION_DOWN; the snapping states are settled in computeScroll
	 * once the scroller stops.
	 */
	private static final int STATE_IDLE = 0;

	private static final int STATE_CONTROL = 1;

	private static final int STATE_SCROLLING = 2;

	private static final int STATE_SNAPPING_BACK = 3;

	private static final int STATE_SNAPPING_NEXT = 4;

	private static final int STATE_SNAPPING_PREVIOUS = 5;

	private int touchSlop;

	private int state;

	private int downX;

	private int downY;

	private int lastX;

	private int lastY;

	private Scroller scroller;

	// index of the page currently shown in the center
	private int pageIndex;

	/**
	 * Group scrollX when the drag became a swipe; snaps measure travel from it, and snapping back
	 * returns to it.
	 */
	private int scrollStartX;

	// view on the left
	private T leftView;

	// view in center
	private T centerView;

	// view on the right
	private T rightView;

	private ViewChangerHelper<T> helper;

	public ViewChangerControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ViewChangerControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewChangerControl(Context context) {
		super(context);

	}

	public void setViewChangerHelper(ViewChangerHelper<T> helper) {
		this.helper = helper;
	}

	/**
	 * The center view is brought to front and is the only child given the touch listener.
	 */
	public void initViews() {
		state = STATE_IDLE;
		pageIndex = 0;
		ViewConfiguration configuration = ViewConfiguration.get(getContext());

		touchSlop = configuration.getScaledTouchSlop();
		scroller = new Scroller(getContext());
		
		
		leftView = helper.createView(getContext());
		centerView = helper.createView(getContext());
		rightView = helper.createView(getContext());

		ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		addView(leftView, param);
		addView(centerView, new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		addView(rightView, new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		bindTouchListeners();
		bringChildToFront(centerView);
	}

	public T getLeftView() {
		return leftView;
	}

	public T getRightView() {
		return rightView;
	}

	public T getCenterView() {
		return centerView;
	}

	@Override
	protected boolean onRequestFocusInDescendants(int direction,
			Rect previouslyFocusedRect) {
		return false;
	}

	/**
	 * Each child spans one width, offset by pageIndex; with width 480 and pageIndex 0 the left,
	 * center and right views start at -480, 0 and 480.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		leftView.layout((r - l) * (pageIndex - 1) + getPaddingLeft(),
				getPaddingTop(), (r - l) * pageIndex - getPaddingRight(), b - t
						- getPaddingBottom());
		centerView.layout((r - l) * (pageIndex + 0) + getPaddingLeft(),
				getPaddingTop(), (r - l) * (pageIndex + 1) - getPaddingRight(),
				b - t - getPaddingBottom());
		rightView.layout((r - l) * (pageIndex + 1) + getPaddingLeft(),
				getPaddingTop(), (r - l) * (pageIndex + 2) - getPaddingRight(),
				b - t - getPaddingBottom());
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
			Log.d("touch", "scrollinggggg");
		} else {
			switch (state) {
			case STATE_SNAPPING_BACK:
				state = STATE_IDLE;
				break;
			case STATE_SNAPPING_NEXT: {
				// The old left view jumps three widths to the new right slot: with width 480 and
				// pageIndex 0 it moves from -480 to 960, which is (1+1)*480 once pageIndex becomes
				// 1.
				leftView.offsetLeftAndRight(3 * getWidth());
				pageIndex += 1;
				T t = leftView;
				leftView = centerView;
				centerView = rightView;
				rightView = t;
				bindTouchListeners();
				helper.onPageSwitched(true);
				state = STATE_IDLE;
				break;
			}
			case STATE_SNAPPING_PREVIOUS: {
				rightView.offsetLeftAndRight(-3 * getWidth());
				pageIndex -= 1;
				T tt = rightView;
				rightView = centerView;
				centerView = leftView;
				leftView = tt;
				bindTouchListeners();
				helper.onPageSwitched(false);
				state = STATE_IDLE;
				break;
			}
			default:
				break;
			}
			Log.d("touch", "end of scroll " + state);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		float x = event.getRawX();
		float y = event.getRawY();
		Log.d("touch", state + " " + x + " " + y);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (state == STATE_IDLE) {
				Log.d("touch", "touch start");
				lastX = downX = (int) x;
				lastY = downY = (int) y;
				state = STATE_CONTROL;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			Log.d("touch", "tru to up");
			if (state == STATE_SCROLLING) {
				Log.d("touch", "try to snap");
				finishSwipe(x, y);
			} else if (state == STATE_CONTROL) {
				state = STATE_IDLE;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (state == STATE_CONTROL) {
				// A drag counts as a swipe only if it is more horizontal than vertical and wider
				// than a sixth of the width. lastX stays at the down point until then, so the
				// first scrollByDelta covers the whole drag.
				if (Math.abs(downX - x) > Math.abs(downY - y)
						&& Math.abs(downX - x) > getWidth() / 6) {
					Log.d("touch", "start scroling");
					state = STATE_SCROLLING;
					scrollStartX = getScrollX();

					scrollByDelta(x, y);
				}
			} else if (state == STATE_SCROLLING) {
				Log.d("touch", "scroll");
				scrollByDelta(x, y);
			}
		default:
			break;
		}
		// The event is left unconsumed, so the child view still handles taps and its own
		// scrolling.
		return false;
	}

	private void scrollByDelta(float x, float y) {
		int moveX = (int) (lastX - x);
		lastX = (int) x;
		lastY = (int) y;
		scrollBy(moveX, 0);
	}

	private void finishSwipe(float x, float y) {
		float xDelta = x - downX;
		boolean isNext;
		if (xDelta < 0) {
			isNext = true;
		} else {
			isNext = false;
		}
		// The snap finishes the remaining distance to a full width. With width 480 and a 200 px
		// drag to the left, dr is -280. The group then scrolls 280 more over 560 ms, bringing the
		// right view to the center.
		if (Math.abs(xDelta) > getWidth() / 4 && helper.canMove(isNext)) {
			float dr = Math.signum(xDelta)
					* (getWidth() - Math.abs(getScrollX()
							- scrollStartX));
			state = isNext ? STATE_SNAPPING_NEXT : STATE_SNAPPING_PREVIOUS;
			Log.d("touch", "snap somewhere " + dr);
			scroller.startScroll(getScrollX(), 0, (int) -dr, 0,
					(int) (2 * Math.abs(dr)));
			invalidate();
			return;
		} else {
			Log.d("touch", "snap backe "
					+ Math.abs(this.scrollStartX - getScrollX()));
			state = STATE_SNAPPING_BACK;
			// The animation also runs at 2 ms per pixel, back to scrollStartX.
			scroller.startScroll(getScrollX(), 0, scrollStartX - getScrollX(),
					0, (2 * Math.abs(this.scrollStartX - getScrollX())));
			invalidate();
			return;
		}
	}

	/**
	 * Only the center view reports touches, so this is repeated after every rotation.
	 */
	private void bindTouchListeners() {
		this.centerView.setOnTouchListener(this);
		this.leftView.setOnTouchListener(null);
		this.rightView.setOnTouchListener(null);
	}

	public interface ViewChangerHelper<T extends View> {
		public T createView(Context context);

		public void onPageSwitched(boolean isNext);

		public boolean canMove(boolean isNext);
	}

}
