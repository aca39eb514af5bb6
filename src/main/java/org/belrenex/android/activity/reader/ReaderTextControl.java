package org.belrenex.android.activity.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.belrenex.android.VocabApplication;
import org.belrenex.android.model.KnowledgeStatusEntry;
import org.belrenex.android.model.TextContent;
import org.belrenex.android.model.TextContent.Section;
import org.belrenex.android.model.TranslationStatus;
import org.belrenex.android.util.FontSettings;
import org.belrenex.android.util.Logger;
import org.belrenex.android.rss.R;

/**
 * This class is responsible for displaying text of a chapter (or preferably part of a chapter )
 */
public class ReaderTextControl implements
		View.OnKeyListener, ViewChangerControl.ViewChangerHelper<ReaderWebView> {

	// We have to save, load next and previous pages because when at the end or
	// at the start of the section, changer needs to scroll to the next page
	private ViewChangerControl<ReaderWebView> viewChanger;

	// Saved data for current page
	private Section currentSection;

	// Saved data for prev page
	private Section previousSection;

	// Saved data for next page
	private Section nextSection;

	// current text content
	private TextContent chapter;

	// current section, just used for reference what section is shown
	private int sectionIndex;

	/**
	 * Must be called before showSection, canMove or any page switch, since those read this
	 * chapter's section list.
	 */
	public void setChapter(TextContent chapter) {
		this.chapter = chapter;
	}

	private Section.HtmlItemId currentItemId;

	private JavaScriptTapListener tapListener;

	/**
	 * Item id to color mode, passed to Section.getHTML. It stays null until a color method runs.
	 * Every method except setItemNotLearned replaces the whole map.
	 */
	private HashMap<Integer, Section.TextChunk.TextItem.ColorMode> itemColors;

	/**
	 * Status code to color mode. A status missing here is stored in itemColors as a null color.
	 */
	private final Map<Integer, Section.TextChunk.TextItem.ColorMode> statusColors = new HashMap<Integer, Section.TextChunk.TextItem.ColorMode>(
			3);

	private List<ItemActionListener> itemListeners;

	private ReaderTextActionListener readerTextListener;

	public ReaderTextControl(Activity activity) {
		// Handler() binds to the constructing thread, so JavaScript callbacks posted through it
		// run there. tapListener must exist before setupView, because initViews calls createView,
		// which registers it.
		tapListener = new JavaScriptTapListener(new Handler());
		setupView(activity);
		initColorMap();
	}

	private void initColorMap() {
		statusColors.put(TranslationStatus.StatusInfo.STATUS_NOT_LEARNT, Section.TextChunk.TextItem.ColorMode.ColorNotLearned);
		statusColors.put(TranslationStatus.StatusInfo.STATUS_MY_KNOWLEDGE, Section.TextChunk.TextItem.ColorMode.ColorMyKnowledge);
		statusColors.put(TranslationStatus.StatusInfo.STATUS_REPETITION, Section.TextChunk.TextItem.ColorMode.ColorRepetition);
	}

	/**
	 * Create views and set ups listeners
	 * 
	 * @param activity
	 *            activity containing the changer view
	 */
	private void setupView(Activity activity) {
		// The layout view must be a WebViewChangerControl, or this cast throws.
		viewChanger = (WebViewChangerControl) activity
				.findViewById(R.id.reader_text);
		viewChanger.setViewChangerHelper(this);
		viewChanger.initViews();
		viewChanger.setOnKeyListener(this);
	}

	/**
	 * Creates inner web view for text presentation
	 * 
	 * @return created view
	 */
	@Override
	public ReaderWebView createView(Context context) {
		ReaderWebView webView = new ReaderWebView(context);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		// Alpha 0 makes the view fully transparent, so whatever lies behind it shows through.
		webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
		webView.setBackgroundDrawable(null);
		// Page scripts reach tapListener's public methods under the name nativeNotifier.
		webView.addJavascriptInterface(tapListener, "nativeNotifier");
		// Together with the changer refusing focus for descendants, this keeps focus off the web
		// views, so D-pad keys reach onKey.
		webView.setFocusableInTouchMode(false);
		webView.setFocusable(false);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onConsoleMessage(String message, int lineNumber,
					String sourceID) {
				Log.d("MyApplication", message + " -- From line " + lineNumber
						+ " of " + sourceID);
			}
		});

		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(false);
		webSettings.setJavaScriptEnabled(true);
		return webView;
	}

	/**
	 * Method is called when page is switched It loads new current section(since
	 * one of the two neighbors is now at the center)
	 */
	@Override
	public void onPageSwitched(boolean isNext) {
		// The changer has already rotated its views, so only the view now on the far side holds
		// stale content. For example, going from section 3 to 4, the right view gets section 5, or
		// is hidden if 4 is the last.
		int pageNumber = sectionIndex + (isNext ? 1 : -1);
		setCurrentSection(pageNumber);
		if (isNext) {
			loadSection(nextSection, viewChanger.getRightView(), false);
		} else {
			loadSection(previousSection, viewChanger.getLeftView(), false);
		}
		// readerTextListener must be set before the first swipe.
		readerTextListener.onReaderTextPageChanged(pageNumber);
	}

	/**
	 * Method is used by changer to check if there is a page to move to
	 */
	@Override
	public boolean canMove(boolean isNext) {
		if (isNext) {
			// With 5 sections, moving forward is allowed only from index 0 to 3.
			return sectionIndex < chapter.getSectionList().size() - 1;
		} else {
			return sectionIndex > 0;
		}
	}

	/**
	 * Reloads current, previous and next section pages
	 */
	private void reloadPages(boolean saveScroll) {
		// saveScroll keeps each view's vertical offset across the reload. The color methods use it
		// so a recolor does not jump the page.
		loadSection(currentSection, viewChanger.getCenterView(), saveScroll);
		loadSection(previousSection, viewChanger.getLeftView(), saveScroll);
		loadSection(nextSection, viewChanger.getRightView(), saveScroll);
	}

	/**
	 * Loads section html text into specific webView
	 * 
	 * @param section
	 *            section to be loaded to webview
	 * @param view
	 *            webView
	 */
	private void loadSection(Section section, WebView view, boolean saveScroll) {
		if (section != null && section.getTextChunk() != null) {
			String html = section.getHTML(itemColors);
			html = wrapHtml(html);

			if (saveScroll) {
				// The offset is read before loading resets it. It is restored once, on the first
				// picture of the new page. Later pictures are ignored so the user can scroll
				// freely.
				final int scrollPos = view.getScrollY();
				view.setPictureListener(new WebView.PictureListener() {
					boolean isAlreadyScrolled = false;

					@Override
					public void onNewPicture(WebView view, Picture picture) {
						if (!isAlreadyScrolled) {
							view.scrollTo(0, scrollPos);
						}
						isAlreadyScrolled = true;
					}
				});
			} else {
				view.setPictureListener(null);
			}

			// This base lets the relative reader.js, reader.css and 10x10.png in wrapHtml resolve
			// from the reader asset folder.
			view.loadDataWithBaseURL("file:///android_asset/reader/", html,
					"text/html", "UTF-8", "");
			view.setVisibility(View.VISIBLE);
		} else {
			// A missing section or text chunk hides the view, so old content never shows. For
			// example, section 0 has no left page.
			view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Just wrap plain text into html
	 * 
	 * @param plainText
	 *            text to be wrapped
	 * @return wrapped text
	 */
	private String wrapHtml(String plainText) {
		// The configured font size goes into the body style in points. For example, 14 gives
		// font-size:14pt.
		int screenHeight = FontSettings.getFontSize(VocabApplication.getInstance());
		StringBuffer buff = new StringBuffer();
		buff.append("<html><head>");
		buff.append("<script type=\"text/javascript\" src=\"reader.js\"></script>");
		buff.append("<link rel='stylesheet' href='reader.css' type='text/css'/>");
		buff.append("</head>");
		buff.append(
				"<body  background=\"10x10.png\" bgproperties=\"fixed\" style=\"font-size:")
				.append(screenHeight).append("pt;\">");
		buff.append(plainText);
		buff.append("</body></html>");
		return buff.toString();
	}

	/**
	 * Handle next and prev item click from hardware buttons
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean toReturn = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				Logger.debug("Catch right");
				selectNextItem();
				toReturn = true;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				Logger.debug("Catch left");
				selectPrevItem();
				toReturn = true;
				break;
			default:
				break;
			}
		}
		return toReturn;
	}

	/**
	 * Sets new section for reading
	 */
	public void showSection(int sectionNumber, int chapterIndex) {
		// sectionNumber must be a valid index into the chapter's section list.
		setCurrentSection(sectionNumber);
		reloadPages(false);
		this.viewChanger.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets new current section
	 * 
	 * @param sectionIndex
	 *            index of the new section
	 */
	private void setCurrentSection(int sectionIndex) {
		this.sectionIndex = sectionIndex;
		// At either end the neighbour is set to null, which loadSection turns into a hidden view.
		currentSection = chapter.getSectionList().get(sectionIndex);
		previousSection = sectionIndex > 0 ? chapter.getSectionList().get(
				sectionIndex - 1)
				: null;
		nextSection = sectionIndex < chapter.getSectionList().size() - 1 ? chapter
				.getSectionList().get(sectionIndex + 1)
				: null;
	}

	/**
	 * It scrolls central view to current active item
	 */
	public void scrollToCurrentItem() {
		if (currentItemId != null) {
			viewChanger.getCenterView().loadUrl(
					"javascript:scrollToItem(\""
							+ currentItemId.getHTMLSpanId() + "\")");
		}
	}

	/**
	 * Selects next item inside current section
	 * 
	 */
	public void selectNextItem() {
		Section.HtmlItemId nextItemId = null;
		if (currentItemId != null) {
			// Without a current item, or past the last one, selection stays put. Keys never change
			// the section.
			nextItemId = currentSection.getNextItemId(currentItemId);
		}
		if (nextItemId != null) {
			selectItem(nextItemId);
		}
	}

	/**
	 * It selects prev item inside current section
	 * 
	 */
	public void selectPrevItem() {
		Section.HtmlItemId prevItem = null;
		if (currentItemId != null) {
			prevItem = currentSection.getPrevItemId(currentItemId);
		}
		if (prevItem != null) {
			selectItem(prevItem);
		}
	}

	public interface ItemActionListener {
		public void onItemFocused(Section.TextChunk.TextItem item,
				String itemText);
	}

	public interface ReaderTextActionListener {
		public void onReaderTextPageChanged(int page);
	}

	/**
	 * This class is used to call select item after it was clicked on from
	 * javascript
	 */
	private class JavaScriptTapListener {
		private Handler handler;

		public JavaScriptTapListener(Handler handler) {
			this.handler = handler;
		}

		/**
		 * This method is called in javascript
		 * 
		 * @param itemId
		 *            item HTML id that was selected
		 */
		@SuppressWarnings("unused")
		public void tapItem(final String itemId) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					tapItemByHtmlId(itemId);
				}
			});
		}

		@SuppressWarnings("unused")
		public void scrollTo(final int x, final int y) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// Only y is used. It animates the center view's vertical scroll from its
					// current offset to y over 1000 ms.
					ReaderWebView rwView = viewChanger
							.getCenterView();
					rwView.getScroller().startScroll(rwView.getScrollX(),
							rwView.getScrollY(), 0,
							y - rwView.getScrollY(), 1000);
				}
			});
		}
	}

	/**
	 * This method is called, when item in a text was selected
	 * 
	 * @param itemIdStr
	 *            id item (in the HTML dom) item that was clicked on in java
	 *            script
	 */
	private void tapItemByHtmlId(String itemIdStr) {
		// The id is resolved against the center section only.
		Section.HtmlItemId itemId = currentSection.parseItemHTMLId(itemIdStr);
		selectItem(itemId);
	}

	/**
	 * Selects pointed item
	 * 
	 * @param itemId
	 *            id of the item that must be selected
	 */
	private void selectItem(Section.HtmlItemId itemId) {
		// The id is stored first, so key navigation continues from a tapped item.
		currentItemId = itemId;
		viewChanger.getCenterView()
				.loadUrl("javascript:selectItemByTap(\""
						+ itemId.getHTMLSpanId()
						+ "\")");
		Section.TextChunk.TextItem item = currentSection.getItemByHTMLId(itemId);
		String itemText = currentSection.getItemTextByHTMLId(itemId);
		notifyItemFocused(item, itemText);
	}

	/**
	 * Notifies listeners that an item was selected
	 */
	private void notifyItemFocused(Section.TextChunk.TextItem item,
			String itemText) {
		if (itemListeners != null) {
			for (ItemActionListener listener : itemListeners) {
				listener.onItemFocused(item, itemText);
			}
		}
	}

	/**
	 * Updates item colors according to the given knowledge statuses
	 */
	public void setKnowledges(List<KnowledgeStatusEntry> statuses) {
		// The map is rebuilt from scratch, so items absent from statuses lose their color.
		itemColors = new HashMap<Integer, Section.TextChunk.TextItem.ColorMode>();
		if (statuses != null) {
			for (KnowledgeStatusEntry item : statuses) {
				itemColors.put(item.getId(),
						statusColors.get(item.getKnowledgestatus()));
			}
		}
		reloadPages(true);
	}

	public void setDictionaryFilter(List<Integer> checkedIds) {
		itemColors = new HashMap<Integer, Section.TextChunk.TextItem.ColorMode>();
		if (checkedIds != null) {
			for (Integer item : checkedIds) {
				// Every checked id gets the dictionary color, and all knowledge colors are
				// dropped.
				itemColors
						.put(item,
								Section.TextChunk.TextItem.ColorMode.ColorDictionary);
			}
		}
		reloadPages(true);
	}

	public void clearColors() {
		itemColors = new HashMap<Integer, Section.TextChunk.TextItem.ColorMode>();
		reloadPages(true);
	}

	/**
	 * Adds listener, that will be notified on each change of item
	 * 
	 * @param itemActionListener
	 *            listener to be added
	 */
	public void addItemListener(ItemActionListener itemActionListener) {
		if (itemListeners == null) {
			itemListeners = new LinkedList<ItemActionListener>();
		}
		itemListeners.add(itemActionListener);
	}

	/**
	 * Sets item k/s to not known
	 * 
	 * @param itemId
	 *            id of the item to change
	 */
	public void setItemNotLearned(Integer itemId) {
		// Unlike the other color methods, this adds to the existing map and keeps the other items'
		// colors.
		if (itemColors == null) {
			itemColors = new HashMap<Integer, Section.TextChunk.TextItem.ColorMode>();
		}
		itemColors
				.put(itemId,
						Section.TextChunk.TextItem.ColorMode.ColorNotLearned);
		reloadPages(true);
	}

	public void selectChunk(int index) {
		// Chunk elements use the id chunk_<index>; index 2 gives "chunk_2".
		viewChanger.getCenterView().loadUrl(
				"javascript:selectChunkOnPause(\"chunk_" + index + "\")");
	}

	public void setReaderTextListener(
			ReaderTextActionListener readerTextActionListener) {
		this.readerTextListener = readerTextActionListener;
	}

}
