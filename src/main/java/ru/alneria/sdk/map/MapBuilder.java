/*
 * Fluent native-backed builder that gathers map settings and sources and then starts map creation.
 * Every setter and addSource is native and returns a MapBuilder for chaining. createMap takes a
 * Context and returns a Future of Map rather than the map itself.
 */
package ru.alneria.sdk.map;

import ru.alneria.sdk.Context;
import ru.alneria.sdk.File;
import ru.alneria.sdk.Future;
import ru.alneria.sdk.NativeObject;

public final class MapBuilder extends NativeObject {
    private native void _constructor();
    public native MapBuilder addSource(Source source);
    public native Future<Map> createMap(Context context);
    public native MapBuilder setAttribute(String name, AttributeValue value);
    public native MapBuilder setAttributes(java.util.Map<String, AttributeValue> values);
    public native MapBuilder setBackgroundColor(Color value);
    public native MapBuilder setBehaviour(CameraBehaviour value);
    /**
     * Sets pixel density and the density kind together in one call.
     */
    public native MapBuilder setDevicePpi(DevicePpi ppi, DeviceDensity density);
    public native MapBuilder setFollowController(FollowController value);
    public native MapBuilder setFontIconSizeMultiplier(float value);
    public native MapBuilder setPosition(CameraPosition value);
    public native MapBuilder setPositionPoint(CameraPositionPoint value);
    public native MapBuilder setSize(ScreenSize value);
    /**
     * Pairs the style File with a Context, just as createMap needs its own Context.
     */
    public native MapBuilder setStyle(Context context, File value);
    public native MapBuilder setSystemFontIconSizeMultiplier(float value);
    public native MapBuilder setZoomRestrictions(CameraZoomRestrictions value);

    /**
     * Zero goes to the base class before native _constructor runs.
     */
    public MapBuilder() {
        super(0);
        this._constructor();
    }
    public MapBuilder(long nativePtr) {
        super(nativePtr);
    }
}
