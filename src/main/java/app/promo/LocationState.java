package app.promo;

import addresses.RideStatus;

/**
 * Keeps one process-wide store of two addresses, two ride-status points and a level number, built
 * lazily with double-checked locking on a volatile field. reset drops the instance, so the next
 * getInstance call builds a new one with null fields and level 0. Code that kept the old reference
 * still sees the old values.
 */
public class LocationState {
  private static volatile LocationState instance;

  public static void reset() {
    instance = null;
  }

  private String primaryAddress;
  private String secondaryAddress;
  private RideStatus primaryPoint;
  private RideStatus secondaryPoint;

  private int level;

  public static LocationState getInstance() {
    if (instance == null) {
      synchronized (LocationState.class) {
        if (instance == null) {
          instance = new LocationState();
        }
      }
    }
    return instance;
  }

  public static boolean hasInstance() {
    return instance != null;
  }

  public RideStatus getPrimaryPoint() {
    return primaryPoint;
  }

  public RideStatus getSecondaryPoint() {
    return secondaryPoint;
  }

  public int getLevel() {
    return level;
  }

  public String getSecondaryAddress() {
    return secondaryAddress;
  }

  public String getPrimaryAddress() {
    return primaryAddress;
  }

  public void setPrimaryPoint(RideStatus primaryPoint) {
    this.primaryPoint = primaryPoint;
  }

  public void setSecondaryPoint(RideStatus secondaryPoint) {
    this.secondaryPoint = secondaryPoint;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public void setSecondaryAddress(String secondaryAddress) {
    this.secondaryAddress = secondaryAddress;
  }

  public void setPrimaryAddress(String primaryAddress) {
    this.primaryAddress = primaryAddress;
  }
}
