/*
 * Data holder for a product listing: descriptive text fields, a purchase url, a numeric icon
 * reference with an icon image, and a list of further images. Every descriptive field is a String,
 * including price, pages, length and year, so nothing here parses or checks them.
 */
package org.belrenex.android.model;

import java.util.List;

public class Product extends BaseEntity {

  /**
   * Same field name as Banner's applicationid; the two classes hold no link to each other.
   */
  private String applicationid;

  private String title;

  private String type;

  private String author;

  private String difficulty;

  private String category;

  private String length;

  private String pages;

  private String shortdescription;

  private String fulldescription;

  /**
   * The price is text, and its currency is held separately; formatting or comparing prices needs
   * parsing outside this class.
   */
  private String price;

  private String currency;

  private String purchaseurl;

  private String publisher;

  /**
   * Year and edition are strings too, so an unset value is null rather than 0.
   */
  private String year;

  private String edition;

  private String retoldBy;

  /**
   * A Long, so it can be null. It is set apart from icon, and neither setter updates the other.
   */
  private Long iconRef;

  /**
   * Same ProductImage type as each entry of images, with its four size strings.
   */
  private ProductImage icon;

  /**
   * Stored as passed to setImages. getImages returns that same list, so a change made through
   * either reference shows through both.
   */
  private List<ProductImage> images;

  public String getApplicationid() {
    return applicationid;
  }

  public void setApplicationid(String applicationid) {
    this.applicationid = applicationid;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public String getDifficulty() {
    return difficulty;
  }

  public void setDifficulty(String difficulty) {
    this.difficulty = difficulty;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public String getLength() {
    return length;
  }

  public void setLength(String length) {
    this.length = length;
  }

  public String getPages() {
    return pages;
  }

  public void setPages(String pages) {
    this.pages = pages;
  }

  public String getShortdescription() {
    return shortdescription;
  }

  public void setShortdescription(String shortdescription) {
    this.shortdescription = shortdescription;
  }

  public String getFulldescription() {
    return fulldescription;
  }

  public void setFulldescription(String fulldescription) {
    this.fulldescription = fulldescription;
  }

  public String getPrice() {
    return price;
  }

  public void setPrice(String price) {
    this.price = price;
  }

  public String getCurrency() {
    return currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public String getPurchaseurl() {
    return purchaseurl;
  }

  public void setPurchaseurl(String purchaseurl) {
    this.purchaseurl = purchaseurl;
  }

  public String getPublisher() {
    return publisher;
  }

  public void setPublisher(String publisher) {
    this.publisher = publisher;
  }

  public String getYear() {
    return year;
  }

  public void setYear(String year) {
    this.year = year;
  }

  public String getEdition() {
    return edition;
  }

  public void setEdition(String edition) {
    this.edition = edition;
  }

  public String getRetoldBy() {
    return retoldBy;
  }

  public void setRetoldBy(String retoldBy) {
    this.retoldBy = retoldBy;
  }

  public Long getIconRef() {
    return iconRef;
  }

  public void setIconRef(Long iconRef) {
    this.iconRef = iconRef;
  }

  public ProductImage getIcon() {
    return icon;
  }

  public void setIcon(ProductImage icon) {
    this.icon = icon;
  }

  public List<ProductImage> getImages() {
    return images;
  }

  public void setImages(List<ProductImage> images) {
    this.images = images;
  }
}
