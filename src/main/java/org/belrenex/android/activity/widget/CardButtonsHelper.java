/*
 * Places up to three card buttons (audio, image, details) into five slots of a card container and
 * shows the card-line image that matches how many are shown. The buttons are inflated once in the
 * constructor and moved between slots on every layoutButtons call.
 */
package org.belrenex.android.activity.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.belrenex.android.util.Logger;
import org.belrenex.android.rss.R;

public class CardButtonsHelper
{
  public ImageButton audioButton;
  public ImageButton detailsButton;
  public ImageButton imageButton;

  private View container;

  private ImageView cardLine1;
  private ImageView cardLine2;
  private ImageView cardLine3;

  private ViewGroup cardLineSlot1;
  private ViewGroup cardLineSlot2;
  private ViewGroup cardLineSlot3;
  private ViewGroup cardLineSlot4;
  private ViewGroup cardLineSlot5;


  public CardButtonsHelper(View container)
  {
    this.container = container;
    LayoutInflater inflater = (LayoutInflater) this.container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    audioButton = (ImageButton) inflater.inflate(R.layout.card_audio_button, null);
    detailsButton = (ImageButton) inflater.inflate(R.layout.card_details_button, null);
    imageButton = (ImageButton) inflater.inflate(R.layout.card_image_button, null);

    cardLine1 = (ImageView) this.container.findViewById(R.id.lesson_cardLine_1);
    cardLine2 = (ImageView) this.container.findViewById(R.id.lesson_cardLine_2);
    cardLine3 = (ImageView) this.container.findViewById(R.id.lesson_cardLine_3);

    cardLineSlot1 = (ViewGroup) this.container.findViewById(R.id.lesson_cardLineSlot_1);
    cardLineSlot2 = (ViewGroup) this.container.findViewById(R.id.lesson_cardLineSlot_2);
    cardLineSlot3 = (ViewGroup) this.container.findViewById(R.id.lesson_cardLineSlot_3);
    cardLineSlot4 = (ViewGroup) this.container.findViewById(R.id.lesson_cardLineSlot_4);
    cardLineSlot5 = (ViewGroup) this.container.findViewById(R.id.lesson_cardLineSlot_5);
  }


  public void layoutButtons(boolean audio, boolean image, boolean details)
  {
    // All slots are emptied first because a view can't be added to a new parent while it still has
    // one.
    this.cardLineSlot1.removeAllViews();
    this.cardLineSlot2.removeAllViews();
    this.cardLineSlot3.removeAllViews();
    this.cardLineSlot4.removeAllViews();
    this.cardLineSlot5.removeAllViews();
    this.cardLine1.setVisibility(View.INVISIBLE);
    this.cardLine2.setVisibility(View.INVISIBLE);
    this.cardLine3.setVisibility(View.INVISIBLE);
    int count = (audio ? 1 : 0) + (image ? 1 : 0) + (details ? 1 : 0);
    Logger.debug("count=" + Integer.toString(count));
    switch (count)
    {
    case 1:
      this.cardLine1.setVisibility(View.VISIBLE);
      this.cardLineSlot3.addView(audio ? audioButton : (image ? imageButton : detailsButton));
      break;
    case 2:
      this.cardLine2.setVisibility(View.VISIBLE);
      this.cardLineSlot2.addView(details ? detailsButton : audioButton);
      this.cardLineSlot4.addView(image ? imageButton : audioButton);
      break;
    case 3:
      this.cardLine3.setVisibility(View.VISIBLE);
      this.cardLineSlot1.addView(detailsButton);
      this.cardLineSlot3.addView(audioButton);
      this.cardLineSlot5.addView(imageButton);
      break;
    }
    container.forceLayout();
  }

  /**
   * GONE also removes the container from layout.
   */
  public void setVisible(boolean visible)
  {
    container.setVisibility((visible ? View.VISIBLE : View.GONE));
  }

}
