// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): the kind of a
// drawing sublayer.
package com.yandex.mapkit.map;

public enum SublayerFeatureType { GROUND }
