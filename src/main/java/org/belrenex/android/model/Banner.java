/*
 * Data holder for a banner: an application id, a purchase url, a numeric image reference and an
 * image object.
 */
package org.belrenex.android.model;

public class Banner extends BaseEntity {

  private String applicationid;

  private String purchaseurl;

  /**
   * A Long, so it can be null. It is kept apart from productimage, and setting one leaves the
   * other as it was.
   */
  private Long imageRef;

  private ProductImage productimage;

  public String getApplicationid() {
    return applicationid;
  }

  public void setApplicationid(String applicationid) {
    this.applicationid = applicationid;
  }

  public String getPurchaseurl() {
    return purchaseurl;
  }

  public void setPurchaseurl(String purchaseurl) {
    this.purchaseurl = purchaseurl;
  }

  public Long getImageRef() {
    return imageRef;
  }

  public void setImageRef(Long imageRef) {
    this.imageRef = imageRef;
  }

  public ProductImage getProductimage() {
    return productimage;
  }

  public void setProductimage(ProductImage productimage) {
    this.productimage = productimage;
  }
}
