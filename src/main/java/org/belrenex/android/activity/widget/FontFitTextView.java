/*
 * A TextView that, on every measure, starts at maxTextSize and lowers the font one pixel at a time
 * until the measured height fits the parent's height or minTextSize (12) is reached. maxTextSize
 * comes from the initial text size; a size below 13 is replaced by 27 (13 * 2.1 truncated).
 */
package org.belrenex.android.activity.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FontFitTextView extends TextView
{
  private float maxTextSize;
  private float minTextSize;
  private Paint paint;
  
  public FontFitTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.initPaint();
  }

  public FontFitTextView(Context context)
  {
    super(context);
    this.initPaint();
  }

  private void initPaint()
  {
    this.paint = new Paint();
    this.paint.set(getPaint());
    this.maxTextSize = getTextSize(); 
    if (maxTextSize < 13)
      maxTextSize = (int) (13 * 2.1);  
    this.minTextSize = 12;  
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // Starting from the maximum each time lets text grow back after shorter text replaces longer.
    // A height spec of 0 is UNSPECIFIED, so super measures the natural height. E.g. with 100 px
    // available and 130 px at size 27, the size drops until the height is at most 100.
    int textsize = (int) this.getMaxTextSize();
    
    // MUST SET TEXT SIZE FIRST for getMeasureHeight to have effect
    setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
    super.onMeasure(widthMeasureSpec, 0);

    // If text height not fit, shrink font size down to the minimum.
    while (textsize > this.minTextSize && this.getMeasuredHeight() > MeasureSpec.getSize(heightMeasureSpec)) 
    {
        textsize--;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);

        super.onMeasure(widthMeasureSpec, 0);
    }
  }
  
  /**
   * Each text change requests a new layout, which re-runs the fitting in onMeasure.
   */
  @Override
  protected void onTextChanged(CharSequence text, int start, int before, int after)
  {
    requestLayout();
  }

  public void setMinTextSize(int minTextSize)
  {
    this.minTextSize = minTextSize;
  }

  public float getMaxTextSize()
  {
    return this.maxTextSize;
  }
  
  public void setMaxTextSize(int maxTextSize)
  {
    this.maxTextSize = maxTextSize;
  }

}
