package ru.zenrenix.taxophone.provider.order_provider.internal;

import clients.ClientInfoProvider;
import crewtypes.CrewTypesProvider;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * Which crew types the order screen offers and how their fares are shown.
 */
public class CrewTypeRules {
    /** A real type (not a placeholder) that can be ordered. */
    public boolean isAvailable(CrewType crewType) {
        return crewType != null && !crewType.isPlaceholder();
    }

    /** A taxi type: the order screen orders these, other groups (buses, delivery, partners) have their own screens. */
    public boolean isSupported(CrewType crewType) {
        return crewType != null && (crewType.getGroupProperties() == CrewType.CrewGroupProperties.NORMAL
                || crewType.getGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP);
    }

    /** Corporate types are for corporate clients only. */
    public boolean isAllowed(CrewType crewType) {
        ClientInfo client = ClientInfoProvider.getInstance().getClientInfo();
        return crewType != null && (!crewType.isCorporate() || client != null && client.isCorporate());
    }

    public boolean isVisible(CrewType crewType) {
        return crewType != null && !crewType.isHidden();
    }

    /** No single type is picked: any car will do. */
    public boolean isAllSelected() {
        return CrewTypesProvider.getInstance().getSelectedCrewType() == null;
    }

    /** The fare as shown: a fixed cost as it is, others rounded up to a whole unit. */
    public double calculateBasePrice(double price, CrewType crewType) {
        return crewType != null && crewType.isFixedCost() ? price : Math.ceil(price);
    }
}
