package app.promo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PromoStatus {
  @SerializedName("kind")
  @Expose
  private String kind;
  @SerializedName("valid_date")
  @Expose
  private String validDate;
  @SerializedName("trips_left")
  @Expose
  private int tripsLeft;
  @SerializedName("bonus")
  @Expose
  private int bonus;
  @SerializedName("activated")
  @Expose
  private boolean activated;
  @SerializedName("name")
  @Expose
  private String name;
  private String code;

  /**
   * Placeholder whose kind is "unknown". Every other field keeps its default of null, 0 or false.
   */
  public static PromoStatus createUnknown() {
    final PromoStatus promoStatus = new PromoStatus();
    promoStatus.kind = "unknown";
    return promoStatus;
  }

  public int getBonus() {
    return bonus;
  }

  public String getCode() {
    return code;
  }

  public String getKind() {
    return kind;
  }

  public String getName() {
    return name;
  }

  public int getTripsLeft() {
    return tripsLeft;
  }

  /**
   * Two statuses are equal only by code, ignoring case. A null code matches nothing but the same
   * instance.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final PromoStatus that = (PromoStatus) o;
    return code != null && code.equalsIgnoreCase(that.code);
  }

  @Override
  public int hashCode() {
    return PromoCode.hashIgnoringCase(code);
  }

  public String getValidDate() {
    return validDate;
  }

  public boolean isActivated() {
    return activated;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setKind(String kind) {
    this.kind = kind;
  }
}
