package geo;

import addresses.Address;
import addresses.RideStatus;
import app.search.SearchPlace;

/** An address offered to the client while an address is searched or picked. */
public class SuggestedAddress extends RideStatus {

    public SuggestedAddress() {
    }

    public SuggestedAddress(Address address) {
        super(address);
    }

    /** A place an address search found. */
    public SuggestedAddress(SearchPlace place) {
        super(place, "search");
    }
}
