package ru.zenrenix.taxophone.view.view.main_menu;

import java.util.Calendar;

/** The main menu's pre-order time choice. */
public class MenuSelectPreOrderView {

    /** The time picker of a pre-order. */
    public static class Picker {
        /** A pre-order is made at least this long ahead. */
        private static final int MIN_LEAD_MINUTES = 30;

        /** The earliest time a pre-order can take, on a whole minute. */
        public static Calendar getDefaultTime() {
            Calendar time = Calendar.getInstance();
            time.add(Calendar.MINUTE, MIN_LEAD_MINUTES);
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            return time;
        }
    }
}
