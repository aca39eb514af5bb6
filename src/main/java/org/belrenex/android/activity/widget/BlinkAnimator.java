/*
 * Blinks a view by running 500 ms alpha animations that alternate between fading from 1.0 to 0.2
 * and back, each posted to the handler when the previous one ends. start removes any pending task
 * before posting, so repeated starts don't stack. stop clears pending posts and running, which
 * keeps onAnimationEnd from reposting. BlinkTask is shared, so its direction carries over across
 * restarts.
 */
package org.belrenex.android.activity.widget;

import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class BlinkAnimator
{
  private final BlinkTask blinkTask = new BlinkTask();
  private boolean running = false;
  private Handler handler;
  private View view;

  public void start(Handler handler, View view)
  {
    this.handler = handler;
    this.view = view;
    
    handler.removeCallbacks(blinkTask);
    handler.post(blinkTask);
    running = true; 
  }

  public void stop()
  {
    if (running)
    {
      handler.removeCallbacks(blinkTask);
      running = false;
    }
  }

  private final class BlinkTask implements Animation.AnimationListener, Runnable
  {
    private int direction = -1;
    private boolean stopped = false;

    @Override
    public void run()
    {
      if (!stopped)
      {
        Animation animation;
        if (direction > 0)
          animation = new AlphaAnimation(0.2f, 1.0f);
        else
          animation = new AlphaAnimation(1.0f, 0.2f);

        animation.setDuration(500);
        animation.setAnimationListener(this);
        
        view.startAnimation(animation);
      }
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
      if (running)
      {
        // Direction starts at -1, so the first pass fades out and the next fades back in.
        direction *= -1;
        BlinkAnimator.this.handler.post(this);
      }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }

  }

}
