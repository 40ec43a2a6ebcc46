package geo;

import addresses.Address;
import addresses.RideStatus;

/** An address offered to the client while an address is searched or picked. */
public class SuggestedAddress extends RideStatus {

    public SuggestedAddress() {
    }

    public SuggestedAddress(Address address) {
        super(address);
    }
}
