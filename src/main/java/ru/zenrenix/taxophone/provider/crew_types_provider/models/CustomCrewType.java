package ru.zenrenix.taxophone.provider.crew_types_provider.models;

/**
 * A crew type whose minimal cost comes with the custom data the order layer gives it
 * ("minimal_cost"), in place of the server's list.
 */
public class CustomCrewType extends CrewType {
    @Override
    public double getMinimalCost() {
        if (customData != null && customData.has("minimal_cost")) {
            return customData.get("minimal_cost").getAsDouble();
        }
        return super.getMinimalCost();
    }
}
