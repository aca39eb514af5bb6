/*
 * Catalog entry with an icon URL string, an optional parent id, an Icon object and a list of
 * Channel entries, all held in plain fields behind accessors with no checks.
 */
package org.belrenex.android.model;

import java.util.List;

public class Category extends CatalogEntry {

  /**
   * Stored under the snake-case field icon_url but read and written through getIconUrl and
   * setIconUrl.
   */
  private String icon_url;

  private Long parentId;

  private Icon icon;

  private List<Channel> channels;

  public String getIconUrl() {
    return icon_url;
  }

  public void setIconUrl(String iconUrl) {
    this.icon_url = iconUrl;
  }

  public Long getParentId() {
    return parentId;
  }

  public void setParentId(Long parentId) {
    this.parentId = parentId;
  }

  public Icon getIcon() {
    return icon;
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
  }

  public List<Channel> getChannels() {
    return channels;
  }

  public void setChannels(List<Channel> channels) {
    this.channels = channels;
  }
}
