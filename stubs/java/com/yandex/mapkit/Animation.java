// Stand-in for Yandex MapKit (a map engine and renderer, not served by Maven Central): a camera
// animation's kind and length. Nothing is animated: camera moves take effect at once.
package com.yandex.mapkit;

public class Animation {

    public enum Type { SMOOTH, LINEAR }

    public final Type type;
    public final float duration;

    public Animation(Type type, float duration) {
        this.type = type;
        this.duration = duration;
    }
}
