// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): the map's list of
// drawing sublayers, kept by name.
package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

public class SublayerManager {

    private final List<String> layerIds = new ArrayList<>();

    SublayerManager() {
    }

    public void appendSublayer(String layerId, SublayerFeatureType featureType) {
        layerIds.add(layerId);
    }
}
