// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): how a placemark's
// icon sits on its point.
package com.yandex.mapkit.map;

import android.graphics.PointF;

public class IconStyle {

    private PointF anchor;

    public IconStyle setAnchor(PointF anchor) {
        this.anchor = anchor;
        return this;
    }
}
