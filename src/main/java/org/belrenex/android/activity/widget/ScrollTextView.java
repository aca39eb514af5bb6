/*
 * A single-line TextView that scrolls its text back and forth when it is wider than the view. On
 * attach, WidthChecker polls from a background thread every 100 ms by posting a check to the UI
 * handler until the view has a width; that check measures the text and sets scrollDistance and
 * needsScroll. If scrolling is needed, a linear Scroller is installed and the first 15 s pass
 * starts. computeScroll then schedules each next pass after a 1.5 s pause, and detaching stops the
 * thread, drops the posted callbacks and aborts the scroller.
 */
package org.belrenex.android.activity.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

public class ScrollTextView extends TextView
{
  private final int scrollDuration = 15000;
  private final int pauseDuration = 1500;
  private Scroller scroller;
  private boolean needsScroll;
  
  private TextPaint textPaint;
  
  private Rect textBounds = new Rect();
  private int textWidth;
  private int scrollDistance;
  private int scrollStart;
  private boolean scrollPending;

  public ScrollTextView(Context context)
  {
    this(context, null);
    this.setSingleLine();
    this.setEllipsize(null);
  }

  public ScrollTextView(Context context, AttributeSet attrs)
  {
    this(context, attrs, android.R.attr.textViewStyle);
    this.setSingleLine();
    this.setEllipsize(null);
  }

  public ScrollTextView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    this.setSingleLine();
    this.setEllipsize(null);
  }

  private final Handler handler = new Handler();
  private WidthChecker widthChecker;
  
  @Override
  protected void onAttachedToWindow() 
  {
      super.onAttachedToWindow();
      textPaint = this.getPaint();
      widthChecker = new WidthChecker();
      new Thread(widthChecker).start();
  }

  @Override
  protected void onDetachedFromWindow()
  {
      super.onDetachedFromWindow();
      widthChecker.stopped = true;
      handler.removeCallbacksAndMessages(null);
      if (scroller != null) 
      {
          needsScroll = false;
          scroller.abortAnimation();
      }
  }
  
  @Override
  public void computeScroll()
  {
    super.computeScroll();
    if ((scroller != null) && (needsScroll) && (scroller.isFinished()) && (!scrollPending))
    {
      // computeScroll runs on every draw, so this flag keeps only one restart queued during the
      // pause.
      scrollPending = true;
      this.handler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          startScroll(); 
        }
      }, pauseDuration);
      
    }
  }
  /**
   * A positive distance scrolls from 0 forward; a negative one starts at the far end and returns.
   * Negating afterwards alternates direction: with 204, the first pass goes 0→204 and the next
   * goes 204→0.
   */
  public void startScroll()
  {
    scrollPending = false;
    if (scrollDistance > 0)
      this.scrollStart = 0;
    else 
      this.scrollStart = -scrollDistance;
    this.setHorizontallyScrolling(true);
    scroller.startScroll(this.scrollStart, 0, this.scrollDistance, 0, scrollDuration);
    this.scrollDistance = -scrollDistance;
  }
  private class WidthChecker implements Runnable
  {
    private boolean ready;
    private volatile boolean stopped;
    
    @Override
    public void run()
    {
      while (!ready && !stopped)
      {
        try
        {
          Thread.sleep(100);
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              ready = ScrollTextView.this.getWidth() != 0;
              if (ready)
              {
                textWidth = measureTextWidth();
                ScrollTextView.this.scrollDistance = 
                  Math.abs(getWidth() - textWidth - getPaddingLeft() - getPaddingRight() - (int)(getTextSize()*0.2));
                needsScroll = getWidth() - textWidth < 0;
              }
            }
          });
        }
        catch (Exception ignore)
        {}
      }
      if (needsScroll && !stopped)
      {
        handler.post(new Runnable()
        {
          @Override
          public void run()
          {
            setGravity(Gravity.LEFT);
            scroller = new Scroller(getContext(), new LinearInterpolator());
            ScrollTextView.this.setScroller(scroller);
            startScroll();
          }
        });
      }
    }
  }

  /**
   * Pixel width of the current text's bounds at the view's current text size, using the view's own
   * paint.
   */
  private int measureTextWidth() 
  {
      String strTxt = ScrollTextView.this.getText().toString();
      textPaint.setTextSize(getTextSize());
      textPaint.getTextBounds(strTxt, 0, strTxt.length(), textBounds);
      return textBounds.width();
  }

}
