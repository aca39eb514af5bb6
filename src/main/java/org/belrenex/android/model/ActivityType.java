/*
 * Maps each activity constant to an integer code; fromCode scans the constants in order and
 * returns null when no code matches, null included.
 */
package org.belrenex.android.model;

public enum ActivityType {

  passive(0),
  active(1),
  fib(2),;

  private Integer id;

  ActivityType(Integer id) {
    this.id = id;
  }

  public static ActivityType fromCode(Integer code) {
    for (ActivityType type : values()) {
      if (type.id.equals(code)) {
        return type;
      }
    }
    return null;
  }

  public Integer getCode() {
    return id;
  }


}
