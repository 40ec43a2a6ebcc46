package trip;

/** What the route's top bar asks to edit: the departure, the destination, or a stop by its index. */
public final class TopAction {
    public static final TopAction DEPARTURE = new TopAction(-1);
    public static final TopAction ARRIVAL = new TopAction(-1);

    private final int stopIndex;

    public TopAction(int stopIndex) {
        this.stopIndex = stopIndex;
    }

    /** The stop's index; -1 for the departure and the destination. */
    public int getStopIndex() {
        return stopIndex;
    }
}
