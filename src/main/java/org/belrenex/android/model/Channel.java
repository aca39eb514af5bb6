/*
 * Catalog entry for a channel: the name and toString come from CatalogEntry, and this adds an icon
 * url, an Icon object, a category id and a list of articles.
 */
package org.belrenex.android.model;

import java.util.List;

public class Channel extends CatalogEntry {

  private String iconUrl;

  private Long categoryId;

  private Icon icon;

  /**
   * Stored as passed to setArticles and returned as that same list.
   */
  private List<Article> articles;

  public String getIconUrl() {
    return iconUrl;
  }

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  public Long getCategoryId() {
    return categoryId;
  }

  public void setCategoryId(Long categoryId) {
    this.categoryId = categoryId;
  }

  public Icon getIcon() {
    return icon;
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
  }

  public List<Article> getArticles() {
    return articles;
  }

  public void setArticles(List<Article> articles) {
    this.articles = articles;
  }
}
