/*
 * An ImageView that shows the loader drawable at image level 0 with ready false; each of the three
 * constructors runs the same init.
 */
package org.belrenex.android.activity.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import org.belrenex.android.rss.R;

public class VocabLoaderView extends ImageView
{
  boolean ready;

  public VocabLoaderView(Context context)
  {
    super(context);
    this.init();
  }

  public VocabLoaderView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.init();
  }

  public VocabLoaderView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    this.init();  
  }
  
  private void init()
  {
    this.setImageResource(R.drawable.loader);
    this.setImageLevel(0);
    ready = false;
    
  }
  
}
