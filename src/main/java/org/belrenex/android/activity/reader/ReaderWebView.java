/*
 * A WebView that keeps its own Scroller, so callers can animate its scroll position by starting
 * the Scroller returned by getScroller; computeScroll then moves the view along it.
 */
package org.belrenex.android.activity.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.Scroller;

public class ReaderWebView extends WebView
{

	private Scroller scroller;
	
	public ReaderWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
	}

	public ReaderWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	public ReaderWebView(Context context) {
		super(context);
		scroller = new Scroller(context);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// computeScrollOffset turns false once the animation ends, which stops the redraw loop.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	public Scroller getScroller() {
		return scroller;
	}
	
	

}
