/*
 * Holds only a name string and extends no base entity.
 */
package org.belrenex.android.model;

public class Icon {

  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
