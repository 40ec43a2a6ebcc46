/*
 * Wraps a native traffic score, giving its current value and a stateful channel for following
 * changes, both fetched from native code on each getter call.
 */
package ru.alneria.sdk.traffic;

import ru.alneria.sdk.NativeObject;
import ru.alneria.sdk.StatefulChannel;

public final class TrafficScore extends NativeObject {
    public TrafficScore(long nativeId) {
        super(nativeId);
    }

    private final native TrafficScoreValue _value();

    private final native StatefulChannel<TrafficScoreValue> _valueChannel();

    public final TrafficScoreValue getValue() {
        return this._value();
    }

    public final StatefulChannel<TrafficScoreValue> getValueChannel() {
        return this._valueChannel();
    }
}
