/*
 * Manages a panel that shows formatted word details in a scrolling text view and slides in from
 * above. show() moves the container by a computed offset, makes it visible and slides it down by
 * the flexible content's height. hide() slides it back up by the same height and then makes it
 * invisible. The expanded flag, set by both, is what the details button checks before hiding.
 */
package org.belrenex.android.activity;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import org.belrenex.android.model.WordDetails;
import org.belrenex.android.util.FontSettings;
import org.belrenex.android.rss.R;

/**
 * A translation panel, can show and hide itself.
 */
public class TranslationPanel {

	private TextView translationText;
	private Button detailsButton;

	private View container;
	private View flexibleContent;

	private boolean expanded;

	public TranslationPanel(View container) {
		this.container = container;

		flexibleContent = container.findViewById(R.id.lesson_translation_flexible_content);

		translationText = (TextView) container
				.findViewById(R.id.lesson_translation_text);
		// Lets long details scroll inside the text view.
		translationText.setMovementMethod(ScrollingMovementMethod.getInstance());

		detailsButton = (Button) container
				.findViewById(R.id.lesson_translation_details_btn);
		detailsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The button only hides the panel; taps while it is collapsed do nothing.
				if (expanded) {
					hide();
				}
			}
		});
	}

	public void showWordDetails(WordDetails worddetails) {
		// Scrolls back to the top so a new entry is not shown at the previous entry's offset.
		translationText.scrollTo(0, 0);
		translationText.setText(FontSettings.formatFullDetails(worddetails
				.getBaseform(), worddetails));
	}

	private int getFlexibleHeight() {
		// The measured height, which is 0 before layout and then gives no slide distance.
		return flexibleContent.getHeight();
	}

	private void adjustPosition() {
		// Get the in-window positions of the container and the text view.
		int containerPosTop[] = new int[] { 0, 0 };
		container.getLocationInWindow(containerPosTop);

		int textPosTop[] = new int[] { 0, 0 };
		translationText.getLocationInWindow(textPosTop);

		// The density is used to adjust the number of dips into pixels for
		// current display.
		Context context = container.getContext();
		float density = context.getResources().getDisplayMetrics().density;
		// 50 dp in pixels, for example 100 at density 2. With the container at window y 200 and
		// top 200, and the text at 260, the offset is (200-260)+100-200 = -160, moving the
		// container 160 px up.
		int keyboardHeightSimulated = (int) (50.0F * density);
		// How to adjust the container.
		int posYAdjust = (containerPosTop[1] - textPosTop[1])
				+ keyboardHeightSimulated - container.getTop();

		// Apply position adjustment.
		container.offsetTopAndBottom(posYAdjust);

		// Refresh.
		container.forceLayout();
	}

	public void show() {

		expanded = true;

		adjustPosition();

		container.setVisibility(View.VISIBLE);
		// Starts one flexible-content height above its resting place, for example 300 px, and
		// decelerates down to rest over 500 ms.
		TranslateAnimation anim = new TranslateAnimation(0, 0,
				getFlexibleHeight() * -1, 0);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(500);
		container.startAnimation(anim);
	}

	public final boolean isExpanded() {
		return expanded;
	}

	public void hide() {

		expanded = false;

		TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
				getFlexibleHeight() * -1);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The animation has no fill-after, so the view would jump back to its place once
				// the slide ends; it is made invisible instead. INVISIBLE keeps its layout space.
				container.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationStart(Animation arg0) {

			}

		});
		container.startAnimation(anim);
	}
}
