/*
 * Binds the generic three-view changer to ReaderWebView children, so it can be built from a layout
 * through the standard view constructors.
 */
package org.belrenex.android.activity.reader;

import android.content.Context;
import android.util.AttributeSet;

public class WebViewChangerControl extends ViewChangerControl<ReaderWebView> {
	
	
	public WebViewChangerControl(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public WebViewChangerControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViewChangerControl(Context context) {
		super(context);
	}
	
	

}
