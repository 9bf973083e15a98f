package org.galvilio.security;

/**
 * Authorization levels, ordered from NONE (lowest) to GLOBAL (highest).
 */

public enum AuthLevel {
  
  NONE(0),
  SELF(1),
  LOCAL(2),
  GROUP(3),
  GLOBAL(4);
  
  private int value;
  
  private AuthLevel(int value) {
    this.value = value;
  }
  
  /**
   * Returns true when this level's value is at least the argument's value, so
   * GLOBAL.isGreaterThanOrEqualTo(SELF) is true: 4 >= 1.
   */
  public boolean isGreaterThanOrEqualTo(AuthLevel other) {
    return (this.value >= other.value);
  }
  
  public int value() {
    return value;
  }
  
  public static AuthLevel fromValue(int value) {
    switch(value) {
      case 0: return NONE;
      case 1: return SELF;
      case 2: return LOCAL;
      case 3: return GROUP;
      case 4: return GLOBAL;
    }
    // Values outside 0 to 4 map to NONE, the lowest level.
    return NONE;
  }

}
