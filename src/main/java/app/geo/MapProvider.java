package app.geo;

/** Which geocoding services find the addresses: the company's own (Taxi Master, its geo service) and the map makers', alone, together or one after the other. */
public final class MapProvider {
    private MapProvider() {
    }

    public enum ProviderType {
        TAXI_MASTER,
        GOOGLE,
        TAXI_MASTER_AND_GOOGLE,
        TAXI_MASTER_AND_YANDEX,
        TAXI_MASTER_THEN_YANDEX,
        TAXI_MASTER_THEN_DOUBLE_GIS,
        TAXI_MASTER_AND_DOUBLE_GIS_BY_TM,
        TM_GEO_SERVICE_AND_GOOGLE,
        TM_GEO_SERVICE_THEN_GOOGLE,
        TM_GEO_SERVICE_AND_TAXI_MASTER
    }
}
