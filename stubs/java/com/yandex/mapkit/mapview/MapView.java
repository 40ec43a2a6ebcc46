// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): the map view, a
// plain View that draws nothing; its window keeps the camera, layers and listeners.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.map.GestureFocusPointMode;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapWindow;

public class MapView extends View {

    private final MapWindow mapWindow = new MapWindow(this);
    private ScreenPoint gestureFocusPoint;
    private GestureFocusPointMode gestureFocusPointMode;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWindow getMapWindow() {
        return mapWindow;
    }

    public Map getMap() {
        return mapWindow.getMap();
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void setGestureFocusPoint(ScreenPoint point) {
        gestureFocusPoint = point;
    }

    public void setGestureFocusPointMode(GestureFocusPointMode mode) {
        gestureFocusPointMode = mode;
    }
}
