package markers;

import addresses.RideStatus;

/**
 * An address the map shows as a marker, with its place in the route: 0 the departure, 1 the
 * arrival, 2 a stop, 3 and 4 the arrival of an order in the history list and in its details.
 */
public class AddressItem {
    public static final int DEPARTURE = 0;
    public static final int ARRIVAL = 1;
    public static final int STOP = 2;
    public static final int HISTORY_ARRIVAL = 3;
    public static final int HISTORY_DETAIL_ARRIVAL = 4;

    public final RideStatus address;
    public final int type;

    public AddressItem(RideStatus address, int type) {
        this.address = address;
        this.type = type;
    }
}
