package ru.zenrenix.taxophone.view.view.main_menu;

/** A view that presents one point of the route, as the departure, a numbered stop or the arrival. */
public interface AddressPresentationView {

    enum AddressType {
        DEPARTURE,
        STOP,
        ARRIVAL
    }

    void setAddressType(AddressType addressType);
}
