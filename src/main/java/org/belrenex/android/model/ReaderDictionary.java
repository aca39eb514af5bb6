/*
 * Groups a base audio URL with a list of dictionary descriptors and a list of per-text-item word
 * entries. TextItemWordInfo links one text item, by the id bound through JsonProperty, to its list
 * of WordDetails, while DictionaryInfo pairs a numeric id with a name. All state sits in plain
 * fields behind getters and setters, with no checks or defaults.
 */
package org.belrenex.android.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class ReaderDictionary extends BaseEntity {

  private String baseAudioURL;
  private List<DictionaryInfo> dictionaryInfo;
  private List<TextItemWordInfo> textItemWordInfo;

  public String getBaseAudioURL() {
    return baseAudioURL;
  }

  public void setBaseAudioURL(String baseAudioURL) {
    this.baseAudioURL = baseAudioURL;
  }

  public List<DictionaryInfo> getDictionaryInfo() {
    return dictionaryInfo;
  }

  public void setDictionaryInfo(List<DictionaryInfo> dictionaryInfo) {
    this.dictionaryInfo = dictionaryInfo;
  }

  public List<TextItemWordInfo> getTextItemWordInfo() {
    return textItemWordInfo;
  }

  public void setTextItemWordInfo(List<TextItemWordInfo> textItemWordInfo) {
    this.textItemWordInfo = textItemWordInfo;
  }

  public static class TextItemWordInfo {

    /**
     * _id and textItemId are separate fields: the JsonProperty annotation binds the JSON key id to
     * textItemId, while _id is reached through get_id and set_id.
     */
    private Integer _id;
    @JsonProperty("id")
    private Integer textItemId;
    private List<WordDetails> worddetails;

    public Integer get_id() {
      return _id;
    }

    public void set_id(Integer _id) {
      this._id = _id;
    }

    public Integer getTextItemId() {
      return textItemId;
    }

    public void setTextItemId(Integer textItemId) {
      this.textItemId = textItemId;
    }

    public List<WordDetails> getWorddetails() {
      return worddetails;
    }

    public void setWorddetails(List<WordDetails> worddetails) {
      this.worddetails = worddetails;
    }
  }

  /**
   * Integer id and display name of one dictionary, both nullable.
   */
  public static class DictionaryInfo {

    private Integer id;
    private String name;

    public Integer getId() {
      return id;
    }

    public void setId(Integer id) {
      this.id = id;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }
  }
}
