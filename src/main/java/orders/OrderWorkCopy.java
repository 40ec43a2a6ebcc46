package orders;

import java.util.ArrayList;
import java.util.List;

import addresses.RideStatus;

/**
 * The addresses of a placed order while the client edits them, and the one being edited (-1 for
 * the departure).
 */
public class OrderWorkCopy {
    private final List<RideStatus> addresses;
    private final int selectedAddressIndex;

    public OrderWorkCopy(List<RideStatus> addresses, int selectedAddressIndex) {
        this.addresses = addresses != null ? new ArrayList<>(addresses) : new ArrayList<>();
        this.selectedAddressIndex = selectedAddressIndex;
    }

    public int getSelectedAddressIndex() {
        return selectedAddressIndex;
    }

    public RideStatus getDeparture() {
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    public void setDeparture(RideStatus departure) {
        setAddress(departure, 0);
    }

    /** The address at the index (0 is the departure), null outside the route. */
    public RideStatus getAddress(int index) {
        return index >= 0 && index < addresses.size() ? addresses.get(index) : null;
    }

    /** Puts the address at the index (0 is the departure), growing the route up to it. */
    public void setAddress(RideStatus address, int index) {
        while (addresses.size() <= index) {
            addresses.add(null);
        }
        addresses.set(index, address);
    }
}
