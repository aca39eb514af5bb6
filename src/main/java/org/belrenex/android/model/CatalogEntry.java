/*
 * Abstract named entity whose toString returns its name, or null when no name is set.
 */
package org.belrenex.android.model;

public abstract class CatalogEntry extends BaseEntity {

  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }
}
