/*
 * A semi-transparent black overlay, hidden at first, that centres a loader image and puts a light
 * grey 16 sp message 9 dp below it. As its own touch listener it returns true for every event, so
 * while visible it consumes touches that would otherwise reach views beneath it.
 */
package org.belrenex.android.activity.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.belrenex.android.rss.R;

public class VocabGlobalLoaderView extends RelativeLayout implements View.OnTouchListener
{
  private VocabLoaderView loader;
  private TextView messageView;

  public VocabGlobalLoaderView(Context context)
  {
    super(context);
    this.init();
  }

  public VocabGlobalLoaderView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.init();
  }

  public VocabGlobalLoaderView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    this.init();
  }
  
  private void init()
  {
    this.setVisibility(View.GONE);
    this.setOnTouchListener(this);
    this.setBackgroundColor(Color.argb(180, 0, 0, 0));
    this.loader = new VocabLoaderView(this.getContext());
    // The id lets the message's BELOW rule refer to the loader.
    this.loader.setId(R.id.loader);
    LayoutParams lParams = new LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, 
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    
    lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    this.addView(this.loader, lParams);
    
    this.messageView = new TextView(getContext());
    this.messageView.setTextColor(Color.argb(255, 211, 211, 211));
    this.messageView.setTextSize(16);
    LayoutParams lParams1 = new LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, 
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    lParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
    lParams1.addRule(RelativeLayout.BELOW, R.id.loader);
    // Converts 9 dp to pixels, e.g. 18 px at density 2.0.
    lParams1.topMargin = (int) (9 * getResources().getDisplayMetrics().density);
    this.addView(this.messageView, lParams1);
  }

  public void setText(String text)
  {
    messageView.setText(text);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event)
  {
    return true;
  }
}
