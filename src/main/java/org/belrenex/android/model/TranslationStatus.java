/*
 * Records one status update for a translation: a type string, the translation id, a timestamp and
 * a nested StatusInfo. StatusInfo carries an integer status code, a view count, a cValue and a
 * negative-factor flag, each held in a plain field behind a getter and setter.
 */
package org.belrenex.android.model;

public class TranslationStatus extends BaseEntity {

  private String type;

  private Long translationId;

  private Long timestamp;

  private StatusInfo status;

  public void setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  public StatusInfo getStatus() {
    return status;
  }

  public void setStatus(StatusInfo status) {
    this.status = status;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public Long getTranslationId() {
    return translationId;
  }

  public void setTranslationId(Long translationId) {
    this.translationId = translationId;
  }


  public static final class StatusInfo {

    /**
     * Codes 0 to 3 for the status field; setStatus accepts any Integer, so a value outside this
     * set is stored as given.
     */
    public static final int STATUS_NOT_LEARNT             = 0;
    public static final int STATUS_MY_KNOWLEDGE           = 1;
    public static final int STATUS_ESTIMATED_MY_KNOWLEDGE = 2;
    public static final int STATUS_REPETITION             = 3;

    /**
     * All four fields are boxed and start as null, so a caller must check them before unboxing
     * viewCount or status.
     */
    private Integer status;

    private Integer viewCount;

    private Integer cValue;

    private Boolean isnegativefactor;

    public Integer getStatus() {
      return status;
    }

    public void setStatus(Integer status) {
      this.status = status;
    }

    public Integer getViewCount() {
      return viewCount;
    }

    public void setViewCount(Integer viewCount) {
      this.viewCount = viewCount;
    }

    public Integer getcValue() {
      return cValue;
    }

    public void setcValue(Integer cValue) {
      this.cValue = cValue;
    }

    public void setIsnegativefactor(Boolean isnegativefactor) {
      this.isnegativefactor = isnegativefactor;
    }

    public Boolean getIsnegativefactor() {
      return isnegativefactor;
    }
  }

}
