/*
 * Models a promo code that is built from a server PromoStatus or restored from JSON through Gson
 * under short keys. The constructor turns the status's yyyyMMdd expiry date into epoch
 * milliseconds, moving midnight by the whole-hour gap between the device zone and the
 * environment's zone. Equality and hashing compare codes without regard to case, and PromoStatus
 * reuses the same hash. The text getters format trips left, the bonus and the expiry date for
 * display, and return empty or zero values when the data is missing or cannot be parsed.
 */
package app.promo;

import androidx.annotation.Nullable;

import environment.Environment;
import locale.LocaleManager;
import logging.AppLogger;
import app.timezone.TimeZoneInfo;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class PromoCode {

  @SerializedName("c")
  private final String code;
  @SerializedName("v")
  private String bonus;
  @SerializedName("u")
  private long validUntil;
  @SerializedName("co")
  private int tripsLeft;
  @SerializedName("i")
  private int index;
  @SerializedName("ki")
  private String kind;

  /**
   * A null status leaves code and bonus null and validUntil at 0, so getValidUntilText returns an
   * empty string; tripsLeft, index and kind keep their defaults.
   */
  public PromoCode(PromoStatus promoStatus, int index) {
    if (promoStatus != null) {
      this.code = promoStatus.getCode();
      // The integer bonus is stored as text, for example 150 becomes "150", and getBonusValue
      // parses it back.
      this.bonus = String.valueOf(promoStatus.getBonus());
      this.validUntil = parseValidUntil(promoStatus.getValidDate());
      this.tripsLeft = promoStatus.getTripsLeft();
      this.index = index;
      this.kind = promoStatus.getKind();
    } else {
      this.code = null;
      this.bonus = null;
      this.validUntil = 0;
    }
  }

  /**
   * Returns 0 for a null or empty date and for any parse failure, which is logged first.
   */
  private long parseValidUntil(String validDate) {
    if (validDate != null && !validDate.isEmpty()) {
      try {
        final Calendar calendar = Calendar.getInstance();
        final Date parsed = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).parse(validDate);
        if (parsed != null) {
          calendar.setTime(parsed);
        }
        // Truncates to midnight of the parsed day in the device's default zone before the hour
        // shift.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.HOUR_OF_DAY, getTimezoneOffset());
        return calendar.getTimeInMillis();
      } catch (Exception e) {
        AppLogger.getInstance().logException(e);
        return 0;
      }
    }
    return 0;
  }

  @Nullable
  public static PromoCode fromJson(String json, @Nullable Gson gson) {
    PromoCode promo = null;
    // Returns null when the JSON is null or empty, or when no Gson instance is given.
    if (json != null && !json.isEmpty() && gson != null) {
      promo = gson.fromJson(json, PromoCode.class);
    }
    return promo;
  }

  /**
   * Orders higher indexes first: indexes 5 and 2 compare as 2 - 5 = -3, so the code with index 5
   * sorts before the one with index 2.
   */
  public static Comparator<PromoCode> descendingByIndex() {
    return (o1, o2) -> compareByIndex(o1, o2);
  }

  // Difference between the local and the current time zone, in hours
  private int getTimezoneOffset() {
    final TimeZoneInfo currentTimeZone = Environment.getInstance().getTimeZone();
    final TimeZoneInfo locaLimeZone = TimeZoneInfo.LOCAL;
    if (currentTimeZone != null && locaLimeZone != null && !currentTimeZone.equals(locaLimeZone)) {
      // Integer division drops any remainder, so a difference of 90 becomes 1.
      return (locaLimeZone.getUtcOffset() - currentTimeZone.getUtcOffset()) / 60;
    }
    return 0;
  }

  private static int compareByIndex(PromoCode promoCode, PromoCode promoCode2) {
    return promoCode2.index - promoCode.index;
  }

  public String getCode() {
    return code;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final PromoCode promoCode = (PromoCode) o;
    // A null code equals no other object, including another PromoCode whose code is also null.
    return code != null && code.equalsIgnoreCase(promoCode.code);
  }

  public int getIndex() {
    return index;
  }

  public String getKind() {
    return kind;
  }

  public int getTripsLeft() {
    return tripsLeft;
  }

  @Override
  public int hashCode() {
    // Codes that differ only in case hash the same, so equal objects share a hash as hash-based
    // collections require.
    return hashIgnoringCase(code);
  }

  /** A code's hash as equalsIgnoreCase compares codes: each character folded as it folds them. */
  static int hashIgnoringCase(String code) {
    if (code == null) {
      return 0;
    }
    int result = 0;
    for (int i = 0; i < code.length(); i++) {
      // "Ab" and "aB" both fold to 'a' and 'b', giving 31 * 97 + 98 = 3105.
      result = 31 * result + Character.toLowerCase(Character.toUpperCase(code.charAt(i)));
    }
    return result;
  }

  public String getTripsLeftText() {
    return String.valueOf(tripsLeft);
  }

  public double getBonusValue() {
    try {
      // A null or non-numeric bonus throws here; the exception is logged and 0 is returned.
      return Double.parseDouble(bonus);
    } catch (Exception e) {
      AppLogger.getInstance().logException(e);
    }
    return 0;
  }

  public String getValidUntilText() {
    // Only a positive timestamp is shown, formatted as dd.MM.yyyy in the app locale inside the
    // localized template.
    if (validUntil > 0) {
      final String format =
          TaxophoneApplication.instance().getString(R.string.promocode_valid_until_fmt);
      final Locale locale = LocaleManager.getInstance().getLocale();
      return String.format(format, new SimpleDateFormat("dd.MM.yyyy", locale).format(new Date(validUntil)));
    } else {
      return "";
    }
  }

  public String getBonus() {
    return bonus;
  }

  public boolean isCodeEmpty() {
    return code == null || code.isEmpty();
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void setBonus(String bonus) {
    this.bonus = bonus;
  }

  public String toJson(Gson gson) {
    if (gson != null) {
      // Writes the short field keys, so fromJson can read the output back.
      return gson.toJson(this);
    }
    return null;
  }

  @Override
  public String toString() {
    return "PromoCode{" + "code='" + code + '\'' + '}';
  }
}
