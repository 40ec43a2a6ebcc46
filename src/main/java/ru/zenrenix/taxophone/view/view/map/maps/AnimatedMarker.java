package ru.zenrenix.taxophone.view.view.map.maps;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/** An osmdroid marker whose icon pulses: it keeps the size the pulse has grown to. */
public class AnimatedMarker extends Marker {
    private int pulseSize;

    public AnimatedMarker(MapView mapView) {
        super(mapView);
    }

    public int getPulseSize() {
        return pulseSize;
    }

    public void setPulseSize(int pulseSize) {
        this.pulseSize = pulseSize;
    }
}
