/*
 * Abstract base that gives subclasses a nullable Long id.
 */
package org.belrenex.android.model;

public abstract class BaseEntity {

  Long id;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }
}
