/*
 * Formats a distance in metres as a rounded label in Russian units, and converts speeds between
 * m/s and km/h with the factor 3.6.
 */
package ru.alneria.sdk.navigation;

public final class NavigationExtraKt {
    public static final String metersToUiString(int value) {
        // Integer division truncates: 3500 gives "3 км", 1550 gives "1.5 км", exactly 1000 gives
        // "1000 м", and 260 gives "250 м".
        if (value > 3000) {
            return (value / 1000) + " км";
        } else if (value > 1000) {
            return (((float) (value / 100)) / 10f) + " км";
        } else if (value > 500) {
            return ((value / 100) * 100) + " м";
        } else if (value > 250) {
            return ((value / 50) * 50) + " м";
        } else {
            return ((value / 10) * 10) + " м";
        }
    }

    public static final double metersPerSecondToKilometersPerHour(double value) {
        return value * 3.6;
    }

    public static final double kilometersPerHourToMetersPerSecond(double value) {
        return value / 3.6;
    }
}
