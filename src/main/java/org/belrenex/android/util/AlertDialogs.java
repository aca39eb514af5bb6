/*
 * Builds themed Android Dialog instances: a statistics popup with a progress bar, message popups
 * with one or two buttons, a multi-page hint and an info popup with three variants. Each method
 * puts a layout into a new Dialog, fills its views and wires buttons that dismiss the dialog and
 * forward to the caller's optional listener. None of them calls show(), so the caller decides when
 * the returned dialog appears. The four methods that use the popup layout differ in which buttons
 * they reveal and in whether the caller's listener runs before or after dismiss().
 */
package org.belrenex.android.util;

import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.belrenex.android.rss.R;

/**
 * UI helpers.
 */
public class AlertDialogs
{

	/**
	 * totalCount is only used as the progress bar maximum, never shown as text; the two other
	 * progress counts fill the bar's primary and secondary layers.
	 */
	public static Dialog showStatsPopup(Context context, String title, int numToRepeat, int learned, int totalCount,
	        int progressMainCount, int progressTotalCount, String progressTxt,
	        final View.OnClickListener clickListener, final View.OnClickListener shareClickListener)
	{
		final Dialog result = new Dialog(context, R.style.PopupDialogTheme);
		result.setContentView(R.layout.popup_double);

		Button okBtn = (Button) result.findViewById(R.id.btnOk);
		okBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// dismiss() comes first, so the caller's listener runs after the dialog has been
				// asked to close; a null listener leaves the button as a plain close.
				result.dismiss();
				if (clickListener != null)
				{
					clickListener.onClick(v);
				}
			}
		});

		// The share button follows the same pattern as OK: close first, then the optional share
		// listener.
		Button shareButton = (Button) result.findViewById(R.id.shareButton);
		shareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				result.dismiss();
				if (shareClickListener != null)
				{
					shareClickListener.onClick(v);
				}
			}
		});

		((TextView) result.findViewById(R.id.tvPopupTitle)).setText(title);
		((TextView) result.findViewById(R.id.tvPopupStatistics1)).setText(String.valueOf(numToRepeat));
		((TextView) result.findViewById(R.id.tvPopupStatistics2)).setText(String.valueOf(learned));
		((TextView) result.findViewById(R.id.tvPopupStatistics3)).setText(progressTxt);

		// Example: max 200, primary 50 and secondary 120 fill a quarter of the bar, with a lighter
		// layer reaching three fifths behind it.
		ProgressBar progressBar = (ProgressBar) result.findViewById(R.id.pbPopupProgress);
		progressBar.setMax(totalCount);
		progressBar.setProgress(progressMainCount);
		progressBar.setSecondaryProgress(progressTotalCount);

		return result;
	}

	/**
	 * Builds a message popup whose only button closes it, with no callback.
	 */
	public static Dialog showPopup(Context context, String title, String content)
	{
		final Dialog result = new Dialog(context, R.style.PopupDialogTheme);
		result.setContentView(R.layout.popup);

		Button okBtn = (Button) result.findViewById(R.id.btnOk);
		okBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				result.dismiss();
			}
		});

		((TextView) result.findViewById(R.id.tvPopupTitle)).setText(title);
		((TextView) result.findViewById(R.id.tvPopupContent)).setText(content);

		return result;
	}

	public static Dialog showPopupWithOk(Context context, String title, String content,
	        final View.OnClickListener clickListener)
	{
		final Dialog result = new Dialog(context, R.style.PopupDialogTheme);
		result.setContentView(R.layout.popup);

		Button okBtn = (Button) result.findViewById(R.id.btnOk);
		okBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Here the caller's listener runs first and dismiss() follows, the reverse of
				// showStatsPopup, so the listener still sees an open dialog.
				if (clickListener != null)
				{
					clickListener.onClick(v);
				}
				result.dismiss();
			}
		});

		((TextView) result.findViewById(R.id.tvPopupTitle)).setText(title);
		((TextView) result.findViewById(R.id.tvPopupContent)).setText(content);

		return result;
	}

	public static Dialog showOkCancelPopup(Context context, String title, String content,
	        final View.OnClickListener okClickListener, final View.OnClickListener cancelClickListener)
	{
		final Dialog result = new Dialog(context, R.style.PopupDialogTheme);
		result.setContentView(R.layout.popup);

		// The popup layout holds both a single OK button and a pair of plain OK and Cancel buttons
		// in their own containers; this hides the single button and reveals the pair.
		result.findViewById(R.id.btnOk).setVisibility(View.GONE);

		result.findViewById(R.id.llBtnOk).setVisibility(View.VISIBLE);
		((Button) result.findViewById(R.id.btnPlainOk)).setText(R.string.create_account_btn_text);
		result.findViewById(R.id.btnPlainOk).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (okClickListener != null)
				{
					okClickListener.onClick(v);
				}
				result.dismiss();
			}
		});

		result.findViewById(R.id.llBtnCancel).setVisibility(View.VISIBLE);
		((Button) result.findViewById(R.id.btnPlainCancel)).setText(R.string.btn_later_text);
		result.findViewById(R.id.btnPlainCancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (cancelClickListener != null)
				{
					cancelClickListener.onClick(v);
				}
				result.dismiss();
			}
		});

		((TextView) result.findViewById(R.id.tvPopupTitle)).setText(title);
		((TextView) result.findViewById(R.id.tvPopupContent)).setText(content);

		return result;
	}

	/**
	 * Same two-button popup as showOkCancelPopup, but the button labels stay as defined in the
	 * layout.
	 */
	public static Dialog showOkCancelPopupDefault(Context context, String title, String content,
	        final View.OnClickListener okClickListener, final View.OnClickListener cancelClickListener)
	{
		final Dialog result = new Dialog(context, R.style.PopupDialogTheme);
		result.setContentView(R.layout.popup);

		result.findViewById(R.id.btnOk).setVisibility(View.GONE);

		result.findViewById(R.id.llBtnOk).setVisibility(View.VISIBLE);
		result.findViewById(R.id.btnPlainOk).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (okClickListener != null)
				{
					okClickListener.onClick(v);
				}
				result.dismiss();
			}
		});

		result.findViewById(R.id.llBtnCancel).setVisibility(View.VISIBLE);
		result.findViewById(R.id.btnPlainCancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (cancelClickListener != null)
				{
					cancelClickListener.onClick(v);
				}
				result.dismiss();
			}
		});

		((TextView) result.findViewById(R.id.tvPopupTitle)).setText(title);
		((TextView) result.findViewById(R.id.tvPopupContent)).setText(content);

		return result;
	}

	/**
	 * Each pair holds a drawable resource id (first) and a string resource id (second) for one
	 * page; the list must hold at least one pair, because the first page is read with get(0).
	 */
	public static Dialog showHintPopup(final Context context, final List<Pair<Integer, Integer>> contentSequence)
	{
		final Dialog result = new Dialog(context, R.style.PopupDialogTheme);

		result.setContentView(R.layout.hint);

		final ImageView imageHint = (ImageView) result.findViewById(R.id.ivHintImage);
		final TextView textHint = (TextView) result.findViewById(R.id.tvHintContent);
		final Button btnSkip = (Button) result.findViewById(R.id.btnSkip);
		final Button btnNext = (Button) result.findViewById(R.id.btnNext);
		final Button btnOk = (Button) result.findViewById(R.id.btnOK);

		// A single page starts with only OK visible. With more pages, Skip and Next stay visible
		// and Next moves forward one page per tap.
		if (contentSequence.size() == 1)
		{
			btnSkip.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
		}
		else
		{
			btnNext.setOnClickListener(new View.OnClickListener()
			{
				// This field belongs to the listener object and counts the page on screen,
				// starting at 0 to match the first page set below. With three pairs, the first tap
				// shows index 1; the second shows index 2, and since 2 equals size minus 1, Skip
				// and Next are swapped for OK, so Next can never pass the end.
				private int index;

				@Override
				public void onClick(View v)
				{
					index++;
					imageHint.setImageDrawable(context.getResources().getDrawable(
					        contentSequence.get(index).first.intValue()));
					textHint.setText(contentSequence.get(index).second.intValue());

					if ((contentSequence.size() - 1) == index)
					{
						btnSkip.setVisibility(View.GONE);
						btnNext.setVisibility(View.GONE);
						btnOk.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		// The first page is shown here for both branches, after the Next listener has been set up.
		imageHint.setImageDrawable(context.getResources().getDrawable(contentSequence.get(0).first.intValue()));
		textHint.setText(contentSequence.get(0).second.intValue());

		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				result.dismiss();
			}
		});

		btnSkip.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				result.dismiss();
			}
		});

		// Lets a long hint text scroll inside its TextView.
		textHint.setMovementMethod(ScrollingMovementMethod.getInstance());

		return result;
	}

	public static Dialog showInfoPopup(Context context, Spanned content, int type,
	        final View.OnClickListener openLessonClickListener, final View.OnClickListener readNextChapterClickListener)
	{
		final Dialog result = new Dialog(context, R.style.PopupDialogTheme);

		result.setContentView(R.layout.popup_small);

		// 0 = copyright, 1 = legend, 2 = reminder
		switch (type)
		{
			case 1:
				result.findViewById(R.id.tlLegend).setVisibility(View.VISIBLE);
				Button btnOk = (Button) result.findViewById(R.id.btnOK);
				btnOk.setVisibility(View.VISIBLE);
				btnOk.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						result.dismiss();
					}
				});
				break;
			case 0:
				TextView textView = (TextView) result.findViewById(R.id.tvHintContentCopyright);
				textView.setText(content);
				result.findViewById(R.id.rlPopupStateCopyright).setVisibility(View.VISIBLE);
				Button btnOk2 = (Button) result.findViewById(R.id.btnOK);
				btnOk2.setVisibility(View.VISIBLE);
				btnOk2.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						result.dismiss();
					}
				});
				break;
			case 2:
				TextView tvHintContentReminder = (TextView) result.findViewById(R.id.tvHintContentReminder);
				tvHintContentReminder.setText(content);
				tvHintContentReminder.setVisibility(View.VISIBLE);

				Button btnOpenLesson = (Button) result.findViewById(R.id.btnOpenLesson);
				btnOpenLesson.setVisibility(View.VISIBLE);
				// With no listener, the button is relabelled with the close string and only
				// dismisses the dialog.
				if (openLessonClickListener == null)
				{
					btnOpenLesson.setText(R.string.close);
				}

				btnOpenLesson.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						result.dismiss();
						if (openLessonClickListener != null)
						{
							openLessonClickListener.onClick(v);
						}
					}
				});

				Button btnReadNextChapter = (Button) result.findViewById(R.id.btnReadNextChapter);
				btnReadNextChapter.setVisibility(View.VISIBLE);
				if (readNextChapterClickListener == null)
				{
					btnReadNextChapter.setText(R.string.close);
				}
				btnReadNextChapter.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						result.dismiss();
						if (readNextChapterClickListener != null)
						{
							readNextChapterClickListener.onClick(v);
						}
					}
				});

				break;

		}

		return result;
	}
}
