/*
 * A feed article with its link, description, timestamp, owning channel id and an index; two
 * articles count as equal when they share both index and channel id, whatever else they hold.
 */
package org.belrenex.android.model;

public class Article extends CatalogEntry {

  private String link;

  private Long channelId;

  private String description;

  private Long timestamp;

  private Long index;

  public String getLink() {
    return link;
  }

  public void setLink(String link) {
    this.link = link;
  }

  public Long getChannelId() {
    return channelId;
  }

  public void setChannelId(Long channelId) {
    this.channelId = channelId;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
  }

  public Long getIndex() {
    return index;
  }

  public void setIndex(Long index) {
    this.index = index;
  }

  /**
   * An article is the same one when it has the same index in the same channel.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof Article)) {
      return false;
    }
    Article other = (Article) obj;
    // Both fields must be non-null on this object, so an article missing its index or channel
    // equals only itself.
    return index != null && index.equals(other.index)
            && channelId != null && channelId.equals(other.channelId);
  }

  @Override
  public int hashCode() {
    // Mixes the same two fields as equals, using 0 for a null, so equal articles hash alike; index
    // 3 in channel 11 gives 3 * 31 + 11 = 104.
    return (index != null ? index.hashCode() : 0) * 31 + (channelId != null ? channelId.hashCode() : 0);
  }
}
