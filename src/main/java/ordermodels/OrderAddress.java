package ordermodels;

import addresses.Address;

/** An order's pickup address as one line of text. */
public class OrderAddress {
    private final Address address;

    public OrderAddress(Address address) {
        this.address = address;
    }

    public String getText() {
        return address.getTitle();
    }
}
