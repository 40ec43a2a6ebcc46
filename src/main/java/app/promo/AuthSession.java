package app.promo;

/**
 * Keeps one process-wide session token and device id, created on first access through
 * double-checked locking on a volatile field; hasInstance reports whether it exists without
 * creating it.
 */
public class AuthSession {

  private String sessionToken;
  private String deviceId;
  private static volatile AuthSession instance;

  public static AuthSession getInstance() {
    if (instance == null) {
      synchronized (AuthSession.class) {
        if (instance == null) {
          instance = new AuthSession();
        }
      }
    }
    return instance;
  }

  public static boolean hasInstance() {
    return instance != null;
  }

  public String getSessionToken() {
    return sessionToken;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setSessionToken(String sessionToken) {
    this.sessionToken = sessionToken;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }
}
