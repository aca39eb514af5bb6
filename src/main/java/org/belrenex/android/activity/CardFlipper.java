/*
 * Drives a two-sided card view: it finds a front and a back child in a container, fills their text
 * fields, and turns the card over in two rotation halves when either side is tapped. flip() starts
 * the first half on the visible side and toggles frontShowing right away. onAnimationEnd then
 * reports the new side and posts run(), which swaps visibility and plays the second half on the
 * other side. The flipping flag and animationStep are shared by those calls and make taps do
 * nothing while a flip is under way. slideOut() and setTextInputOn() move the whole container
 * instead.
 */
package org.belrenex.android.activity;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import org.belrenex.android.util.Logger;
import org.belrenex.android.rss.R;

public final class CardFlipper implements Animation.AnimationListener, Runnable {

	private View topView;

	private View backView;

	/**
	 * True while the front is visible, or will be once the running flip ends, because flip()
	 * toggles it before any animation finishes.
	 */
	private boolean frontShowing = true;

	private TextView topMainText;

	private TextView topSecondaryText;

	private TextView backMainText;

	private TextView backSecondaryText;

	private TextView backTitle;

	private TextView askQuestionTitle;

	private FlipListener listener;

	/**
	 * Set for the whole two-half flip and cleared only when the second half ends.
	 */
	private boolean flipping = false;

	/**
	 * Starts true, so taps do nothing until setLocked(false) is called.
	 */
	private boolean locked = true;

	private View container;

	public CardFlipper(View container, FlipListener listener) {
		this.listener = listener;

		this.container = container;

		topView = container.findViewById(R.id.CardTopView);
		backView = container.findViewById(R.id.CardBackView);

		// initialize visibility
		topView.setVisibility(View.VISIBLE);
		backView.setVisibility(View.GONE);

		topMainText = (TextView) topView.findViewById(R.id.CardTopMainText);
		topSecondaryText = (TextView) topView
				.findViewById(R.id.CardTopSecondaryText);

		this.backMainText = (TextView) backView
				.findViewById(R.id.CardBackMainText);
		this.backSecondaryText = (TextView) backView
				.findViewById(R.id.CardBackSecondaryText);

		backTitle = (TextView) backView
				.findViewById(R.id.tvCardTitle);

		this.askQuestionTitle = (TextView) container
				.findViewById(R.id.tvCardTitleAskQuestion);

		topView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A tap flips only when the card is unlocked, no flip is running and the listener
				// allows it.
				if (!locked && !flipping && CardFlipper.this.listener.isFlipEnabled()) {
					flip();
				}
			}
		});

		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!locked && !flipping && CardFlipper.this.listener.isFlipEnabled()) {
					flip();
				}
			}
		});

	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void refresh() {
		topView.invalidate();
		topView.requestLayout();
	}

	/**
	 * Slides the container out to the left by its own width, then back in from the right. For
	 * example, with a width of 480 it moves from 0 to -480 over 500 ms, the callback runs, and it
	 * then enters from 480 back to 0 over another 500 ms.
	 */
	public void slideOut(final SlideOutListener listener) {

		Logger.info(String.valueOf(container.getWidth()));

		TranslateAnimation anim = new TranslateAnimation(0F,
				container.getWidth() * -1, 0F, 0F);

		anim.setInterpolator(new AccelerateInterpolator());
		anim.setDuration(500);
		container.startAnimation(anim);

		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
				Logger.info("second part");

				// The caller's callback runs after the outgoing slide ends and before the incoming
				// slide starts.
				listener.onSlideOutEnd();

				Logger.info(String.valueOf(container.getWidth()));
				TranslateAnimation anim = new TranslateAnimation(container
						.getWidth(), 0F, 0F, 0F);

				anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(500);
				container.startAnimation(anim);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationStart(Animation arg0) {

			}

		});
	}

	/**
	 * Returns to the front side outside of a flip. clearAnimation drops any fill-after rotation
	 * still applied, so the front is not left turned edge-on.
	 */
	public void reset() {

		frontShowing = true;

		backView.setVisibility(View.GONE);
		topView.setVisibility(View.VISIBLE);

		topView.clearAnimation();
	}

	public void flip() {
		this.flipping = true;
		this.animationStep = 0;

		// rotate() reads frontShowing before the toggle below, so the side now visible is the one
		// turned: the front to 90 degrees, the back to -90.
		if (frontShowing) {
			rotate(0.0F, 90.0F);
		} else {
			rotate(0.0F, -90.0F);
		}

		// Toggled immediately, so onFlipped and run() both see the side that will end up showing.
		frontShowing = !frontShowing;
	}

	private void rotate(float start, float end) {
		// Both sides turn around the top view's center.
		float centerX = topView.getWidth() / 2.0f;
		float centerY = topView.getHeight() / 2.0f;

		RotationAnimation rotation = new RotationAnimation(start, end, centerX,
				centerY);

		rotation.setDuration(500);
		// Keeps the end angle after the half finishes, so the side stays edge-on until run() hides
		// it instead of snapping back flat.
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		// This object hears the end of both halves, and animationStep tells them apart.
		rotation.setAnimationListener(this);

		if (frontShowing) {
			topView.startAnimation(rotation);
		} else {
			backView.startAnimation(rotation);
		}
	}

	private int animationStep = 0;

	public interface FlipListener {
		/**
		 * Receives the side that ends up showing (true for the front) when the first half ends.
		 */
		void onFlipped(Boolean isFrontShowing);

		boolean isFlipEnabled();
	}

	public interface SlideOutListener {
		void onSlideOutEnd();
	}

	/**
	 * Step 0 reports the new side and queues run() through the top view's post. The second end
	 * sets step 2 and clears flipping, which lets the next tap through, so a full flip takes two
	 * 500 ms halves, about one second.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// first half of the flip is done: notify and start the second half
		if (animationStep == 0) {
			listener.onFlipped(frontShowing);
			topView.post(this);
			animationStep = 1;
		} else {
			animationStep = 2;
			flipping = false;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Swaps the sides and turns the newly shown one from edge-on to flat. After a front-to-back
	 * flip the back goes from -90 to 0; after a back-to-front flip the front goes from 90 to 0, so
	 * each side enters from the edge the other left at.
	 */
	@Override
	public void run() {
		float centerX = topView.getWidth() / 2.0f;
		float centerY = topView.getHeight() / 2.0f;

		RotationAnimation rotation;

		if (!frontShowing) {
			topView.setVisibility(View.GONE);
			backView.setVisibility(View.VISIBLE);
			backView.requestFocus();

			rotation = new RotationAnimation(-90, 0, centerX, centerY);
		} else {
			backView.setVisibility(View.GONE);
			topView.setVisibility(View.VISIBLE);
			topView.requestFocus();

			rotation = new RotationAnimation(90, 0, centerX, centerY);
		}

		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new DecelerateInterpolator());
		rotation.setAnimationListener(this);

		if (!frontShowing) {
			backView.startAnimation(rotation);
		} else {
			topView.startAnimation(rotation);
		}
	}

	public void setTopMainText(String text) {
		topMainText.setText(text);
	}

	public void setTopSecondaryText(String text) {
		topSecondaryText.setText(text);
	}

	public void setBackTitle(String text) {
		backTitle.setText(text);
	}

	public void setAskQuestionTitle(String text) {
		askQuestionTitle.setText(text);
	}

	public void setBackMainText(String text) {
		backMainText.setText(text);
	}

	public void setBackSecondaryText(String text) {
		backSecondaryText.setText(text);
	}

	/**
	 * The container's layout params are cast to FrameLayout params, so its parent must be a
	 * FrameLayout. With text input on, the card is pinned bottom-center; with it off, top-center.
	 */
	public void setTextInputOn(boolean isTextInputOn) {
		ViewGroup.LayoutParams params = container.getLayoutParams();

		android.widget.FrameLayout.LayoutParams flparams = (android.widget.FrameLayout.LayoutParams) params;

		if (isTextInputOn) {
			flparams.gravity = Gravity.CENTER_HORIZONTAL
					| Gravity.BOTTOM;

		} else {
			flparams.gravity = Gravity.CENTER_HORIZONTAL
					| Gravity.TOP;
		}

		// Setting the params again and requesting layout applies the new gravity.
		container.setLayoutParams(flparams);

		container.requestLayout();
	}

}
