/*
 * Models a text as sections of chunks, each chunk holding positioned items, and renders a section
 * to HTML in which each chunk becomes a span chunk_N and each item a clickable span item_N_M. Both
 * render steps sort their lists in place by positionStart, and the indexes in those ids are
 * positions in the sorted lists. HtmlItemId values parsed from the ids, or produced by the
 * navigation methods, are resolved against the same lists, so they stay valid only while the lists
 * keep the order getHTML gave them. Navigation crosses chunk boundaries and skips chunks whose
 * item list is null or empty.
 */
package org.belrenex.android.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class TextContent extends BaseEntity {

  private List<Section> sectionList;

  private Long currentTimePosition;

  public List<Section> getSectionList() {
    return sectionList;
  }

  public void setSectionList(List<Section> sectionList) {
    this.sectionList = sectionList;
  }

  public Long getCurrentTimePosition() {
    return currentTimePosition;
  }

  public void setCurrentTimePosition(Long currentTimePosition) {
    this.currentTimePosition = currentTimePosition;
  }

  /**
   * Owns the chunk list that every HtmlItemId in this class indexes into, along with its position
   * and time bounds.
   */
  public static final class Section extends BaseEntity {

    private Integer positionEnd;

    private Integer positionStart;

    private Integer timeEnd;

    private Integer timeStart;

    private List<TextChunk> textChunk;

    public Integer getPositionEnd() {
      return positionEnd;
    }

    public void setPositionEnd(Integer positionEnd) {
      this.positionEnd = positionEnd;
    }

    public Integer getPositionStart() {
      return positionStart;
    }

    public void setPositionStart(Integer positionStart) {
      this.positionStart = positionStart;
    }

    public Integer getTimeEnd() {
      return timeEnd;
    }

    public void setTimeEnd(Integer timeEnd) {
      this.timeEnd = timeEnd;
    }

    public Integer getTimeStart() {
      return timeStart;
    }

    public void setTimeStart(Integer timeStart) {
      this.timeStart = timeStart;
    }

    public List<TextChunk> getTextChunk() {
      return textChunk;
    }

    public void setTextChunk(List<TextChunk> textChunk) {
      this.textChunk = textChunk;
    }

    @Override
    public String toString() {
      return "Section{" +
              ", positionEnd=" + positionEnd +
              ", positionStart=" + positionStart +
              ", timeEnd=" + timeEnd +
              ", timeStart=" + timeStart +
              ", textChunk=" + textChunk +
              '}';
    }

    /**
     * Sorts textChunk in place, then wraps each chunk's HTML in a span whose id is its index in
     * the sorted list; that same index is passed down so the chunk's items get ids of the form
     * item_index_M.
     */
    public String getHTML(HashMap<Integer, TextChunk.TextItem.ColorMode> colorMap) {
      Collections.sort(textChunk, new Comparator<TextChunk>() {
        @Override
        public int compare(TextChunk first, TextChunk second) {
          int result = 0;
          // Null chunks compare equal to anything, and a missing positionStart counts as 0; for
          // starts 10 and null the result is 10 - 0 = 10, so the null-start chunk sorts first.
          if (first != null && second != null) {
            int t1 = first.getPositionStart() != null ? first.getPositionStart() : 0;
            int t2 = second.getPositionStart() != null ? second.getPositionStart() : 0;
            result = t1 - t2;
          }
          return result;
        }
      });

      int chunkId = 0;
      StringBuffer buff = new StringBuffer();
      for (TextChunk oneChunk : textChunk) {
        // The index is assigned after sorting, so chunk_0 is the first chunk in sorted order.
        buff.append("<span id=\"chunk_").append(chunkId).append("\">");
        buff.append(oneChunk.getHTML(chunkId, colorMap));
        buff.append("</span>");
        chunkId++;
      }
      return buff.toString();
    }

    /**
     * Reads ids of the form prefix_chunk_item as written by getHTMLSpanId; item_2_5 yields chunk
     * 2, item 5 only if chunk 2 exists and has more than five items. Fewer than three parts, a
     * non-numeric part or an index at or past the end gives null; the prefix is not checked and
     * parts after the third are ignored.
     */
    public HtmlItemId parseItemHTMLId(String htmlId) {
      HtmlItemId result = null;
      String[] sections = htmlId.split("_");
      if (sections.length>=3) {
        try {
          int chunkId = Integer.parseInt(sections[1]);
          int itemId = Integer.parseInt(sections[2]);
          if (chunkId<textChunk.size()) {
            TextChunk textChunk = this.textChunk.get(chunkId);
            if (textChunk!=null && itemId<textChunk.getItem().size()) {
              result = new HtmlItemId(chunkId, itemId);
            }
          }
        } catch (NumberFormatException e) {}
      }
      return result;
    }

    /**
     * Indexes the lists directly with no range check, so the id should come from parseItemHTMLId
     * or the navigation methods run on the same lists.
     */
    public TextChunk.TextItem getItemByHTMLId(HtmlItemId htmlId) {
      TextChunk chunk = textChunk.get(htmlId.getChunkId());
      return chunk.item.get(htmlId.itemId);
    }

    /**
     * Item positions are absolute while the chunk text starts at index 0, so the chunk's
     * positionStart is subtracted: a chunk starting at 100 with an item at 104..109 returns
     * text.substring(4, 9).
     */
    public String getItemTextByHTMLId(HtmlItemId htmlId) {
      TextChunk chunk = textChunk.get(htmlId.getChunkId());
      TextChunk.TextItem item = chunk.item.get(htmlId.itemId);
      return chunk.text.substring(
              item.getPositionStart() - chunk.getPositionStart(),
              item.getPositionEnd() - chunk.getPositionStart());
    }

    /**
     * Steps to the next item in the same chunk, or from the chunk's last item to item 0 of the
     * next chunk with a non-empty list, and returns null after the last item of the text. From (1,
     * last) with chunk 2 empty and chunk 3 holding items, the result is (3, 0). The focused
     * chunk's item list is read, so it must not be null.
     */
    public HtmlItemId getNextItemId(HtmlItemId focusedHtmlId) {
      TextChunk chunk = textChunk.get(focusedHtmlId.getChunkId());
      HtmlItemId result;
      if (focusedHtmlId.getItemId() == chunk.getItem().size()-1) {
        if (focusedHtmlId.getChunkId() != textChunk.size()-1) {
          int plus = 1;
          // Scans the following chunks in order, skipping any with a null or empty item list; if
          // every remaining chunk is skipped, the method returns null.
          while (focusedHtmlId.getChunkId() + plus < textChunk.size()) {
            if (textChunk.get(focusedHtmlId.getChunkId() + plus).item != null
                    && textChunk.get(focusedHtmlId.getChunkId() + plus).item.size() != 0) {
              return new HtmlItemId(focusedHtmlId.getChunkId() + plus, 0);
            }
            plus++;
          }
          return null;
        }
          // Last item of the last chunk: nothing follows.
          result = null;
      } else {
        result = new HtmlItemId(
                focusedHtmlId.getChunkId(),
                focusedHtmlId.getItemId() + 1);
      }
      return result;
    }

    /**
     * Mirror of getNextItemId: steps back within the chunk, or from item 0 to the last item of the
     * nearest earlier chunk with items, and returns null before the first item. From (3, 0) with
     * chunk 2 empty and chunk 1 holding four items, the result is (1, 3).
     */
    public HtmlItemId getPrevItemId(HtmlItemId focusedHtmlId) {
      HtmlItemId result;
      if (focusedHtmlId.getItemId() == 0) {
        if (focusedHtmlId.getChunkId() != 0) {
          int minus = 1;
          // For chunkId 3, minus takes 1, 2 and 3, testing chunks 2, 1 and 0, and the loop ends
          // once minus passes chunkId, so chunk 0 is tested last.
          do {
            if (textChunk.get(focusedHtmlId.getChunkId() - minus).item != null
                    && textChunk.get(focusedHtmlId.getChunkId() - minus).item.size() != 0) {
              return new HtmlItemId(focusedHtmlId.getChunkId() - minus,
                            textChunk.get(focusedHtmlId.getChunkId() - minus).item.size() - 1);
            }
            minus++;
          } while (focusedHtmlId.getChunkId() >= minus);
          return null;
        }
        result = null;
      } else {
        result = new HtmlItemId(
                focusedHtmlId.getChunkId(),
                focusedHtmlId.getItemId() - 1);
      }
      return result;
    }

    /**
     * A (chunk, item) index pair into the sorted lists with no setters; getHTMLSpanId rebuilds the
     * item_chunk_item id that TextChunk.getHTML writes, so an id read back by parseItemHTMLId
     * gives an equal pair.
     */
    public static class HtmlItemId {

      private int chunkId;
      private int itemId;

      public HtmlItemId(int chunkId, int itemId) {
        this.chunkId = chunkId;
        this.itemId = itemId;
      }

      public int getChunkId() {
        return chunkId;
      }

      public int getItemId() {
        return itemId;
      }

      public String getHTMLSpanId() {
        return "item_" + chunkId + "_" + itemId;
      }
    }

    /**
     * Holds its own text with absolute start and end positions: index 0 of text corresponds to
     * positionStart, and its items carry absolute positions within that range.
     */
    public static final class TextChunk extends BaseEntity {

      private Integer positionEnd;

      private Integer positionStart;

      private String text;

      private Long timeEnd;

      private Long timeStart;

      /**
       * May be null, in which case getHTML writes the text from 0 to positionEnd - positionStart
       * as plain escaped content with no item spans.
       */
      private List<TextItem> item;

      /**
       * An item covers the half-open range [positionStart, positionEnd) in absolute text
       * positions, and its id is the key looked up in the color map passed to getHTML.
       */
      public static final class TextItem extends BaseEntity {

        private Integer positionEnd;

        private Integer positionStart;

        public Integer getPositionEnd() {
          return positionEnd;
        }

        public void setPositionEnd(Integer end) {
          this.positionEnd = end;
        }

        public Integer getPositionStart() {
          return positionStart;
        }

        public void setPositionStart(Integer begin) {
          this.positionStart = begin;
        }

        @Override
        public String toString() {
          final StringBuilder sb = new StringBuilder();
          sb.append("Item{");
          sb.append("id=").append(id);
          sb.append(", positionEnd=").append(positionEnd);
          sb.append(", positionStart=").append(positionStart);
          sb.append('}');
          return sb.toString();
        }

        /**
         * getClassIdByColorMode turns each mode into the CSS class written on the item span.
         */
        public static enum ColorMode {

          ColorDictionary,
          ColorNotLearned,
          ColorMyKnowledge,
          ColorRepetition;
        }

      }

      public Integer getPositionEnd() {
        return positionEnd;
      }

      public void setPositionEnd(Integer positionEnd) {
        this.positionEnd = positionEnd;
      }

      public Integer getPositionStart() {
        return positionStart;
      }

      public void setPositionStart(Integer positionStart) {
        this.positionStart = positionStart;
      }

      public String getText() {
        return text;
      }

      public void setText(String text) {
        this.text = text;
      }

      public Long getTimeEnd() {
        return timeEnd;
      }

      public void setTimeEnd(Long timeEnd) {
        this.timeEnd = timeEnd;
      }

      public Long getTimeStart() {
        return timeStart;
      }

      public void setTimeStart(Long timeStart) {
        this.timeStart = timeStart;
      }

      public List<TextItem> getItem() {
        return item;
      }

      public void setItem(List<TextItem> item) {
        this.item = item;
      }

      @Override
      public String toString() {
        return "TextChunk{" +
                "positionEnd=" + positionEnd +
                ", positionStart=" + positionStart +
                ", text='" + text + '\'' +
                ", timeEnd=" + timeEnd +
                ", timeStart=" + timeStart +
                ", item=" + item +
                '}';
      }

      /**
       * Written verbatim as class attribute values, so any styling must use exactly these
       * spellings.
       */
      private static final String CLASS_IN_DICT = "inDictionary";
      private static final String CLASS_MY_KNOWLEDGE = "inMyKnowlege";
      private static final String CLASS_NO_LEARNED = "notLearned";
      private static final String CLASS_REPETITION = "Repetition";

      public String getHTML(int chapterId, HashMap<Integer, TextItem.ColorMode> colorMap) {
        StringBuffer buff = new StringBuffer();
        int prevPos = 0;
        if (item!=null) {
          Collections.sort(item, new Comparator<TextItem>() {
            @Override
            public int compare(TextItem first, TextItem second) {
              int result = 0;
              if (first != null && second != null) {
                int t1 = first.getPositionStart() != null ? first.getPositionStart() : 0;
                int t2 = second.getPositionStart() != null ? second.getPositionStart() : 0;
                result = t1 - t2;
              }
              return result;
            }
          });

          int itemId = 0;
          for (TextItem oneItem : item) {
            if (oneItem.getPositionStart() > prevPos) {
              buff.append(escapeHtml(text.substring(prevPos, oneItem.getPositionStart() - positionStart)));
            }
            String classId = "";
            // A null map, or an item id absent from it, leaves the class empty; the Long id is
            // converted to int because a Long key would never match the map's Integer keys.
            if (colorMap!=null && colorMap.containsKey(oneItem.getId().intValue())) {
              classId = getClassIdByColorMode(colorMap.get(oneItem.getId().intValue()));
            }
            // The span calls the page's onTapItem function with itself when tapped, and its id
            // follows item_chunk_item so parseItemHTMLId can read it back.
            buff.append("<span onClick=\"onTapItem(this)\" id=\"item_").append(chapterId).append("_").append(itemId).append("\"")
                    .append(" class=\"").append(classId).append("\">");
            buff.append(escapeHtml(text.substring(
                    oneItem.getPositionStart() - positionStart,
                    oneItem.getPositionEnd() - positionStart)));
            buff.append("</span>");
            // The cursor moves to this item's end, relative to the chunk, so the next gap starts
            // right after it.
            prevPos = oneItem.getPositionEnd() - positionStart;
            itemId++;
          }
        }
        // Writes the remaining text after the last item, up to positionEnd, as plain escaped
        // content.
        if (prevPos < getPositionEnd()) {
          buff.append(escapeHtml(text.substring(prevPos, positionEnd - positionStart)));
        }
        //newlines don't work in HTML
        return buff.toString().replaceAll("\\n", "<br>");
      }

      /**
       * Replaces the five characters that HTML reads as markup with entities so the chunk text
       * shows literally; a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
       */
      private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
          }
        }
        return sb.toString();
      }

      /**
       * A null mode, which the map can hold for a key it contains, makes the switch throw
       * NullPointerException.
       */
      private String getClassIdByColorMode(TextItem.ColorMode colorMode) {
        String s;
        switch (colorMode) {
          case ColorDictionary:
            s = CLASS_IN_DICT;
            break;
          case ColorRepetition:
            s = CLASS_REPETITION;
            break;
          case ColorMyKnowledge:
            s = CLASS_MY_KNOWLEDGE;
            break;
          case ColorNotLearned:
            s = CLASS_NO_LEARNED;
            break;
          default:
            s= "";
        }
        return s;
      }
    }
  }

}
