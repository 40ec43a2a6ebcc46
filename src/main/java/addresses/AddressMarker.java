package addresses;

/**
 * Marks the address of the draft that failed validation: the departure, the arrival, or a stop by
 * its index.
 */
public class AddressMarker {
    public static final AddressMarker DEPARTURE = new AddressMarker(-1);
    public static final AddressMarker ARRIVAL = new AddressMarker(-2);

    private final int stopIndex;

    public AddressMarker(int stopIndex) {
        this.stopIndex = stopIndex;
    }

    public int getStopIndex() {
        return stopIndex;
    }

    public boolean isStop() {
        return stopIndex >= 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AddressMarker && ((AddressMarker) o).stopIndex == stopIndex;
    }

    @Override
    public int hashCode() {
        return stopIndex;
    }
}
