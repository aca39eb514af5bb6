/*
 * Holds four image strings by size (small, medium, large and extra large), each set on its own. An
 * unset size is null and doesn't fall back to another.
 */
package org.belrenex.android.model;

public class ProductImage extends BaseEntity {

  private String small;

  private String medium;

  private String large;

  private String extraLarge;

  public String getSmall() {
    return small;
  }

  public void setSmall(String small) {
    this.small = small;
  }

  public String getMedium() {
    return medium;
  }

  public void setMedium(String medium) {
    this.medium = medium;
  }

  public String getLarge() {
    return large;
  }

  public void setLarge(String large) {
    this.large = large;
  }

  public String getExtraLarge() {
    return extraLarge;
  }

  public void setExtraLarge(String extraLarge) {
    this.extraLarge = extraLarge;
  }
}
