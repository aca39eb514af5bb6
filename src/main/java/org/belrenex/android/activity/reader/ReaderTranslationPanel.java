/*
 * Shows translations for the word focused in the reader text, one flipper page per WordDetails
 * entry, with arrow, details, add-word and play buttons. onItemFocused loads the entries from
 * DatabaseGateway for the set dictionary, rebuilds the pages with showWordDetails and refreshes
 * the buttons. The details button fills the current page with definitions, and the text watcher
 * then starts SplitterAnimation, which moves the splitter's top margin and toggles the expanded
 * flag when it ends, re-rendering the pages as headlines or definitions. For audio, the play
 * button registers the content observer with DataProcessor; its onChange calls playAudio, which
 * prepares MediaPlayer asynchronously and starts it in onPrepared. release frees the player and
 * unregisters the observer.
 */
package org.belrenex.android.activity.reader;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.activity.BaseActivity;
import org.belrenex.android.activity.effects.HorizontalFlipper;
import org.belrenex.android.util.FileCache;
import org.belrenex.android.util.Logger;
import org.belrenex.android.util.AudioUtils;
import org.belrenex.android.util.FontSettings;
import org.belrenex.android.observer.BaseObserver;
import org.belrenex.android.data.DataProcessor;
import org.belrenex.android.data.DatabaseGateway;
import org.belrenex.android.model.TextContent.Section.TextChunk.TextItem;
import org.belrenex.android.model.WordDetails;
import org.belrenex.android.rss.R;

/**
 *  A panel showing word details and control buttons in the reader screen
 */
public class ReaderTranslationPanel implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, ReaderTextControl.ItemActionListener
{
  /**
   * Receives the id of the focused text item when the add-word button adds a translation id not
   * added before.
   */
  public interface WordAddedListener
  {
    void onWordAdded(Integer id);
  }

  /**
   * Called at the end of every splitter animation, after it has either expanded or collapsed the
   * panel.
   */
  public interface PanelExpandedListener
  {
    void onPanelToggled();
  }

  /**
   * Translation ids added while this panel exists, so that resetTranslation and the listener run
   * once per translation id; the confirmation toast still shows on every click.
   */
  private final List<Long> addedTranslationIds = new ArrayList<Long>();

  /**
   * Created on the thread that builds the panel; the observer is bound to it, and onPrepared posts
   * to it to start playback.
   */
  private final Handler handler = new Handler();

  private final TranslationObserver contentObserver = new TranslationObserver(handler);

  private HorizontalFlipper translationFlipper;

  private Button detailsButton;
  private Button arrowLeftButton;
  private Button arrowRightButton;
  private Button playButton;
  private Button addWordButton;

  // splitter related
  private View splitterView;
  /**
   * Read once in setupViews; collapsedShift is derived from it.
   */
  private int screenHeight;
  private SplitterAnimation splitterAnimation;
  /**
   * Distance animateSplitter uses when called while collapsed: screenHeight * 187 / 800, so an 800
   * px screen gives 187 px and a 1280 px screen gives 299 px.
   */
  private int collapsedShift;
  
  private Context context;
  
  private TextItem currentItem;
  
  private MediaPlayer mediaPlayer;
  /**
   * Separates "no dictionary set yet" from a null id; onItemFocused loads nothing until
   * setDictionaryId has run.
   */
  private boolean dictionarySet = false;
  private boolean expanded = false;
  /**
   * True from animation start to end; animateSplitter ignores calls while it is set.
   */
  private boolean animating;

  private RelativeLayout.LayoutParams splitterLayoutParams;

  private List<WordDetails> wordDetails;

  /**
   * Point at the page that was current during the last showWordDetails pass; the details button,
   * the text watcher and the animation measure these.
   */
  TextView currentTextView;
  private ScrollView currentScrollView;
  
  private WordAddedListener wordAddedListener;
  private PanelExpandedListener panelExpandedListener;

  /**
   * Armed by the details button just before it sets definition text. On the first change it starts
   * the splitter animation only when page 0 is shown, with shift = text view height minus splitter
   * top margin (600 and 200 give 400). It then removes itself, so each click fires it once.
   */
  private TextWatcher textWatcher = new TextWatcher(){
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
      // after expansion of text, it's safe to shift translation panel to new textview height
      switch (translationFlipper.getCurrentPage())
      {
      case 0:
        splitterAnimation.prepare(currentTextView.getHeight()-splitterLayoutParams.topMargin).start();
        break;
      default:
        break;
      }
      currentTextView.removeTextChangedListener(textWatcher);
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }
    @Override
    public void afterTextChanged(Editable s)
    {
    }
  };

  private Long dictionaryId;

  /**
   * Views are wired before context is assigned; context is only read later, by click handlers and
   * page inflation.
   */
  public ReaderTranslationPanel(Activity activity)
  {
    this.setupViews(activity);
    this.context = activity;
    this.initMediaPlayer();
  }
  
  /**
   * The panel listens for completion, preparation and errors; onError also calls this to replace a
   * failed player.
   */
  private void initMediaPlayer()
  {
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnErrorListener(this);
  }
  
  /**
   * Must be called when the reader closes, or the player and the observer registration are kept.
   */
  public void release()
  {
    mediaPlayer.release();
    VocabApplication.getInstance().getContentResolver().unregisterContentObserver(contentObserver);
  }

  /**
   * Marks the dictionary as set even when the id is null, which enables lookups in onItemFocused.
   */
  public void setDictionaryId(Long dictionaryId)
  {
    this.dictionaryId = dictionaryId;
    this.dictionarySet = true;
  }
  
  private void setupViews(Activity activity)
  {
    // The full display height decides the collapsed shift, whatever the panel's own size.
    screenHeight = getScreenHeight(activity);
    collapsedShift = screenHeight * 187 / 800;
    // panel
    this.splitterView = activity.findViewById(R.id.reader_translation_panel_splitter);
    splitterLayoutParams = (RelativeLayout.LayoutParams) this.splitterView.getLayoutParams();
    // One SplitterAnimation is reused for every move; its constructor records the current top
    // margin as the collapsed position.
    splitterAnimation = new SplitterAnimation();
    
    // section with flipper
    this.translationFlipper = (HorizontalFlipper) activity.findViewById(R.id.reader_translation_flipper);
    // While expanded, any scroll more than 10 px from the previous callback collapses the panel;
    // lastScrollX is updated on every callback, so the threshold compares consecutive callbacks.
    this.translationFlipper.setOnScrollListener(new HorizontalFlipper.OnScrollListener()
    {
      private int lastScrollX;
      @Override public void onScroll(int scrollX)
      {
        if (Math.abs(lastScrollX-scrollX) > 10)
          if (expanded) animateSplitter();
        lastScrollX = scrollX;
      }
      
      @Override
      public void onPageChanged(int currentPage)
      {
        updateArrows();
      }
    });
    
    this.arrowLeftButton = (Button) activity.findViewById(R.id.reader_translation_arrow_left);
    this.arrowRightButton = (Button) activity.findViewById(R.id.reader_translation_arrow_right);
    this.arrowLeftButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        translationFlipper.showPreviousPage();
      }
    });
    this.arrowRightButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        translationFlipper.showNextPage();
      }
    });

    // buttons
    detailsButton = (Button) activity.findViewById(R.id.reader_translation_details_btn);
    // Details, add-word and play stay disabled until a word with details is focused.
    detailsButton.setEnabled(false);
    detailsButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Logger.info("Details button onClick");
        // Collapsed: puts definitions into the current page, numbered page + 1, and lets the text
        // watcher expand. Expanded: animates back to the collapsed margin.
        if (currentItem != null && currentTextView != null)
        {
          int curFlipperPage = translationFlipper.getCurrentPage();
          if (!expanded)
          {
            currentTextView.addTextChangedListener(textWatcher);
            currentTextView.setText(
                FontSettings.formatDetailsWithDefinitions(getCurrentWordDetail(), curFlipperPage + 1));
          }
          else
          {
            animateSplitter();
          }
        }
      }
    });
    addWordButton = (Button) activity.findViewById(R.id.reader_translation_add_word_btn);
    addWordButton.setEnabled(false);
    addWordButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Logger.info("Add word button onClick");
        // Works on the entry of the current flipper page.
        WordDetails worddetail = getCurrentWordDetail();
        if (currentItem != null)
        {
          if (worddetail != null)
          {
            WordDetails details = getCurrentWordDetail();
            if (details != null)
            {
              if (!addedTranslationIds.contains(details.getTranslationId()))
              {
                addedTranslationIds.add(worddetail.getTranslationId());
                DatabaseGateway.resetTranslation(worddetail.getId());
                // wordAddedListener is called without a null check, so it must be set before this
                // button can be clicked.
                wordAddedListener.onWordAdded(currentItem.getId().intValue());
              }
            }
            Toast.makeText(context, context.getResources().getString(R.string.reader_word_is_added_message, worddetail.getBaseform()), Toast.LENGTH_LONG).show();
          }
        }
      }
    });
    playButton = (Button) activity.findViewById(R.id.reader_translation_play_btn);
    playButton.setEnabled(false);
    playButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        Logger.info("Play button onClick");
        // The button stays disabled until onPrepared, a player error, an observer error, a missing
        // cached file or an IOException re-enables it.
        String audioFileUrl = AudioUtils.getAudioFileUrl(getCurrentWordDetail());
        if (audioFileUrl != null) 
        {
          playButton.setEnabled(false);
          DataProcessor.observeFile(audioFileUrl, contentObserver);
        }
      }
    });

  }
  
  /**
   * Moves the splitter by changing its top margin over 500 ms; the sign of the shift picks the
   * direction: positive expands, negative collapses.
   */
  private class SplitterAnimation extends Animation implements Animation.AnimationListener
  {
    private int shift;
    private int initialHeight;
    private int startMargin;
    private int initialMargin;
    
    public SplitterAnimation()
    {
      this.setAnimationListener(this);
      this.setFillEnabled(true);
      this.initialMargin = ReaderTranslationPanel.this.splitterLayoutParams.topMargin;
    }
    
    /**
     * Captures the start margin and scroll view height at the moment of the call, so the shift is
     * relative to where the splitter is now.
     */
    public SplitterAnimation prepare(int shift)
    {
      this.shift = shift;
      setDuration(500);
      this.startMargin = ReaderTranslationPanel.this.splitterLayoutParams.topMargin;
      this.initialHeight = ReaderTranslationPanel.this.currentScrollView.getHeight();
      return this;
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
      // A zero duration marks that expansion reached the text height; later frames change nothing
      // until prepare restores 500 ms.
      if (this.getDuration() == 0) return;
      int newHeight = (int)(shift * interpolatedTime);
      // Expansion is clamped so the scroll view never grows past the text. With initialHeight 150,
      // text height 300 and shift 400, at t = 0.5 newHeight is 200; 350 exceeds 300 by 50, so the
      // margin moves by 150 and the animation stops.
      if (!expanded && this.initialHeight + newHeight >= currentTextView.getHeight())
      {
        int overheight = this.initialHeight + newHeight - currentTextView.getHeight();
        newHeight -= overheight;
        if (newHeight > 0)
        {
          splitterLayoutParams.topMargin = this.startMargin + newHeight; splitterView.requestLayout();              
        }
        this.setDuration(0);
      }
      else
      {
        // Collapse path: the shift is negative, so the margin moves back toward its starting
        // value.
        ReaderTranslationPanel.this.splitterLayoutParams.topMargin = this.startMargin + newHeight;
        ReaderTranslationPanel.this.splitterView.requestLayout();        
      }
    }
    

    @Override
    public void onAnimationStart(Animation animation)
    {
      animating = true;
    }

    /**
     * Toggles expanded, restores the exact initial margin on collapse, and re-renders all pages
     * without resetting the current page. Expanded pages show definitions, collapsed pages show
     * headlines.
     */
    @Override
    public void onAnimationEnd(Animation animation)
    {
      expanded = !expanded;
      if (expanded)
        detailsButton.setBackgroundResource(R.drawable.reader_translation_details_expanded_btn);
      else
      {
        splitterLayoutParams.topMargin = this.getInitialMargin();
        detailsButton.setBackgroundResource(R.drawable.reader_translation_details_collapsed_btn);
      }
      
      showWordDetails(wordDetails, false);
      if (panelExpandedListener != null)
      {
        panelExpandedListener.onPanelToggled();
      }
      animating = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
    
    public int getInitialMargin()
    {
      return this.initialMargin;
    }
    
  }


  
  /**
   * Expanded: shift = initial margin minus current margin, e.g. 200 - 550 = -350, which brings the
   * splitter back. Collapsed: shift is collapsedShift.
   */
  final void animateSplitter()
  {
    if (!animating)
    {
      int shift;
      if (expanded)
        shift = this.splitterAnimation.getInitialMargin() - this.splitterLayoutParams.topMargin;
      else
        shift = this.collapsedShift;
      splitterView.startAnimation(this.splitterAnimation.prepare(shift));
    }
  }
  
  
  /**
   * Full display height in pixels from the default display, through the deprecated
   * Display.getHeight.
   */
  @SuppressWarnings("deprecation")
  private int getScreenHeight(Activity activity)
  {
    WindowManager w = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    Display d = w.getDefaultDisplay();
    return d.getHeight();
  }
  
  
  /**
   * Clears currentItem and replaces all pages with one info element whose FrameLayout holds the
   * message TextView; button enabled states are left as they were.
   */
  public void showMessage(String message)
  {
    this.currentItem = null;
    this.translationFlipper.removeAllViews();
    View.inflate(this.context, R.layout.translate_info_text_element, translationFlipper);
    FrameLayout frameLayout = (FrameLayout) translationFlipper.getChildAt(0);
    TextView v = (TextView) frameLayout.getChildAt(0);
    v.setText(message);
    translationFlipper.setCurrentPage(0);
    arrowRightButton.setVisibility(View.INVISIBLE);
    arrowLeftButton.setVisibility(View.INVISIBLE);
  }

  
  /**
   * wordDetails is replaced even by null, and a null result shows an empty message. Whether or not
   * a dictionary is set, a panel that is expanded collapses on each new focus.
   */
  @Override
  public void onItemFocused(TextItem item, String value)
  {
    if (dictionarySet)
    {
      wordDetails = DatabaseGateway.getWordDetails(dictionaryId, item.getId());
      
      if (wordDetails != null)
      {
        currentItem = item;
        showWordDetails(wordDetails, true);
        updateArrows();
        updatePlayButton();
        addWordButton.setEnabled(true);
        detailsButton.setEnabled(true);
      }
      else
      {
        showMessage("");
      }
    }
    if (expanded) animateSplitter();
    
  }
  
  /**
   * Inflates one preview element (a ScrollView wrapping a TextView) per entry, then fills each
   * page as a definition or a headline according to expanded, numbered from 1. A null or empty
   * list leaves the flipper empty.
   */
  private void showWordDetails(List<WordDetails> wordDetails, boolean initFirstPage)
  {
    this.translationFlipper.removeAllViews();
    if (wordDetails == null || wordDetails.size() == 0) return;
    for (int i = 0; i < wordDetails.size(); i++)
    {
      View.inflate(this.context, R.layout.translate_preview_element, translationFlipper);
    }

    for (int i=0; i<translationFlipper.getChildCount(); i++)
    {
      ScrollView scrollView = (ScrollView) translationFlipper.getChildAt(i);
      TextView v = (TextView) scrollView.getChildAt(0);
      if (i == this.translationFlipper.getCurrentPage())
      {
        currentTextView = v;
        currentScrollView = scrollView;
      }
      if (expanded)
        v.setText(FontSettings.formatDetailsWithDefinitions(wordDetails.get(i), 1+i));
      else
        v.setText(FontSettings.formatHeadline(wordDetails.get(i), 1+i));
      
    }

    // Only a new focus jumps to the first page; re-rendering after an animation keeps the page the
    // user is on.
    if (initFirstPage)
      translationFlipper.setCurrentPage(0);
  }

  /**
   * With 0 or 1 pages both arrows are hidden. Otherwise right is hidden on the last page and left
   * on the first, so page 1 of 3 shows both.
   */
  private void updateArrows()
  {
    if (this.translationFlipper != null)
    {
      if (this.translationFlipper.getChildCount() <= 1)
      {
        arrowRightButton.setVisibility(View.INVISIBLE);
        arrowLeftButton.setVisibility(View.INVISIBLE);
      }
      else
      {
        if (this.translationFlipper.getCurrentPage() != this.translationFlipper.getChildCount() - 1)
          arrowRightButton.setVisibility(View.VISIBLE);
        else
          arrowRightButton.setVisibility(View.INVISIBLE);
        if (this.translationFlipper.getCurrentPage() > 0)
          arrowLeftButton.setVisibility(View.VISIBLE);
        else
          arrowLeftButton.setVisibility(View.INVISIBLE);
      }
    }
  }

  private void updatePlayButton()
  {
    String audioFileUrl = AudioUtils.getAudioFileUrl(getCurrentWordDetail());
    this.playButton.setEnabled(audioFileUrl != null);
  }


  public void setWordAddedListener(WordAddedListener listener)
  {
    this.wordAddedListener = listener;
  }

  public void setPanelExpandedListener(PanelExpandedListener panelExpandedListener)
  {
    this.panelExpandedListener = panelExpandedListener;
  }
  
  /**
   * Null when there are no details or the current page index is past the end of the list.
   */
  private WordDetails getCurrentWordDetail()
  {
    return ((wordDetails == null ) || (this.translationFlipper.getCurrentPage() >= wordDetails.size()))? null : wordDetails.get(this.translationFlipper.getCurrentPage());    
  }
  
  /**
   * Plays the cached file for the current entry's audio URL. The player is reset before a new data
   * source, the descriptor is handed over before the stream is closed, and onPrepared starts
   * playback.
   */
  public synchronized void playAudio()
  {
    String audioFileUrl = AudioUtils.getAudioFileUrl(getCurrentWordDetail());
    if (audioFileUrl != null)
    {
      String pathToFile = FileCache.getFilePath(audioFileUrl, VocabApplication.getInstance());

      mediaPlayer.reset();
      try
      {
        File file = new File(pathToFile);
        if (file.exists())
        {
          FileInputStream fis = new FileInputStream(file);
          mediaPlayer.setDataSource(fis.getFD());
          fis.close();
          mediaPlayer.prepareAsync();
        }
        else
          this.playButton.setEnabled(true);
      } 
      catch (IOException e)
      {
        this.playButton.setEnabled(true);
        Logger.logThrowable(e);
      } 
    }
  }
  
  /**
   * Posts the start to the panel's handler, which also re-enables the play button.
   */
  @Override
  public void onPrepared(MediaPlayer mp)
  {
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        mediaPlayer.start();
        playButton.setEnabled(true);
      }
    });
  }

  @Override
  public void onCompletion(MediaPlayer mp)
  {
    this.playButton.setEnabled(true);
  }

  /**
   * Replaces the failed player with a fresh one. Returning true marks the error handled, so
   * MediaPlayer does not also call onCompletion.
   */
  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    mediaPlayer.release();
    this.initMediaPlayer();
    this.playButton.setEnabled(true);
    return true;
  }
  
  /**
   * Registered per play click. On change it hides the activity's progress (context must be a
   * BaseActivity), queues playAudio on the UI thread and unregisters itself, so one notification
   * gives one playback attempt. On error it re-enables the play button.
   */
  private final class TranslationObserver extends BaseObserver
  {
    public TranslationObserver(Handler handler)
    {
      super(handler);
    }

    @Override
    public void onChange(boolean selfChange)
    {
      super.onChange(selfChange);
      ((BaseActivity) context).hideProgress();
      addWordButton.post(new Runnable()
      {
        @Override
        public void run()
        {
          playAudio();
        }
      });
      VocabApplication.getInstance().getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onError(String message)
    {
      super.onError(message);
      ((BaseActivity) context).hideProgress();
      playButton.setEnabled(true);
    }
  }

}
