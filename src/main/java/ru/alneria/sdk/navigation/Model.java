/*
 * Exposes navigation values held in native code, among them durations, distance counters, route
 * info, the road camera, speed limits, lane and maneuver indices, the road name, a better route,
 * tolls and the overall State. Each of the 16 values is offered twice: as a snapshot getter and as
 * a StatefulChannel getter of the same type. Every public getter only delegates to a private
 * native method of the matching name, with no Java state or caching in between. applyBetterRoute
 * is the only public method that passes an argument into native code.
 */
package ru.alneria.sdk.navigation;

import ru.alneria.sdk.Duration;
import ru.alneria.sdk.NativeObject;
import ru.alneria.sdk.StatefulChannel;

public final class Model extends NativeObject {
    public Model(long p0) {
        super(p0);
    }

    /**
     * Channel counterpart of getDuration. Every value in this class is paired this way, so a new
     * value needs a channel getter, a snapshot getter and two private natives.
     */
    public final StatefulChannel<Duration> getDurationChannel() {
        return _durationChannel();
    }

    public final StatefulChannel<Duration> getRouteDurationChannel() {
        return _routeDurationChannel();
    }

    public final StatefulChannel<DistanceCounters> getDistanceCountersChannel() {
        return _distanceCountersChannel();
    }

    public final StatefulChannel<RouteInfo> getRouteInfoChannel() {
        return _routeInfoChannel();
    }

    public final StatefulChannel<RoadCamera> getCameraChannel() {
        return _cameraChannel();
    }

    /**
     * Float is a boxed type, so values on this channel and the result of getMaxSpeedLimit can be
     * null, unlike the boolean snapshots.
     */
    public final StatefulChannel<Float> getMaxSpeedLimitChannel() {
        return _maxSpeedLimitChannel();
    }

    public final StatefulChannel<Boolean> getExceedingMaxSpeedLimitChannel() {
        return _exceedingMaxSpeedLimitChannel();
    }

    /**
     * Indices come as boxed Long objects, so assigning getManeuverInstructionIndex's result to a
     * primitive long throws NullPointerException if it is null.
     */
    public final StatefulChannel<Long> getManeuverInstructionIndexChannel() {
        return _maneuverInstructionIndexChannel();
    }

    public final StatefulChannel<Long> getLaneSignIndexChannel() {
        return _laneSignIndexChannel();
    }

    public final StatefulChannel<String> getRoadNameChannel() {
        return _roadNameChannel();
    }

    public final StatefulChannel<TrafficRouteDuration> getBetterRouteChannel() {
        return _betterRouteChannel();
    }

    public final StatefulChannel<Boolean> getBadLocationChannel() {
        return _badLocationChannel();
    }

    public final StatefulChannel<Float> getCameraProgressChannel() {
        return _cameraProgressChannel();
    }

    public final StatefulChannel<Double> getCurrentSpeedChannel() {
        return _currentSpeedChannel();
    }

    public final StatefulChannel<State> getStateChannel() {
        return _stateChannel();
    }

    public final StatefulChannel<Boolean> getTollsChannel() {
        return _tollsChannel();
    }

    /**
     * Snapshot getters call one private native each and keep no copy, so every call crosses into
     * native code again.
     */
    public final Duration getDuration() {
        return _duration();
    }

    public final Duration getRouteDuration() {
        return _routeDuration();
    }

    public final DistanceCounters getDistanceCounters() {
        return _distanceCounters();
    }

    public final RouteInfo getRouteInfo() {
        return _routeInfo();
    }

    public final RoadCamera getCamera() {
        return _camera();
    }

    /**
     * The return type is boxed, so check for null before unboxing into a float.
     */
    public final Float getMaxSpeedLimit() {
        return _maxSpeedLimit();
    }

    /**
     * Returns a primitive boolean, so this getter and getBadLocation and getTolls have no null
     * case.
     */
    public final boolean getExceedingMaxSpeedLimit() {
        return _exceedingMaxSpeedLimit();
    }

    public final Long getManeuverInstructionIndex() {
        return _maneuverInstructionIndex();
    }

    public final Long getLaneSignIndex() {
        return _laneSignIndex();
    }

    public final String getRoadName() {
        return _roadName();
    }

    public final TrafficRouteDuration getBetterRoute() {
        return _betterRoute();
    }

    public final boolean getBadLocation() {
        return _badLocation();
    }

    public final Float getCameraProgress() {
        return _cameraProgress();
    }

    /**
     * Boxed Double that can be null. If it is in metres per second,
     * NavigationExtraKt.metersPerSecondToKilometersPerHour converts it.
     */
    public final Double getCurrentSpeed() {
        return _currentSpeed();
    }

    public final State getState() {
        return _state();
    }

    public final boolean getTolls() {
        return _tolls();
    }

    /**
     * The boolean's meaning is decided in native code, and nothing in Java checks it.
     */
    public final native void applyBetterRoute(boolean p0);

    /**
     * Renaming any private native or changing its signature breaks its link to native code,
     * because methods bind by exact name and signature.
     */
    private final native StatefulChannel<Boolean> _badLocationChannel();

    private final native boolean _badLocation();

    private final native StatefulChannel<RoadCamera> _cameraChannel();

    private final native RoadCamera _camera();

    private final native StatefulChannel<Float> _cameraProgressChannel();

    private final native Float _cameraProgress();

    private final native StatefulChannel<Double> _currentSpeedChannel();

    private final native Double _currentSpeed();

    private final native StatefulChannel<DistanceCounters> _distanceCountersChannel();

    private final native DistanceCounters _distanceCounters();

    private final native StatefulChannel<Duration> _durationChannel();

    private final native Duration _duration();

    private final native StatefulChannel<Boolean> _exceedingMaxSpeedLimitChannel();

    private final native boolean _exceedingMaxSpeedLimit();

    private final native StatefulChannel<Long> _laneSignIndexChannel();

    private final native Long _laneSignIndex();

    private final native StatefulChannel<Long> _maneuverInstructionIndexChannel();

    private final native Long _maneuverInstructionIndex();

    private final native StatefulChannel<Float> _maxSpeedLimitChannel();

    private final native Float _maxSpeedLimit();

    private final native StatefulChannel<String> _roadNameChannel();

    private final native String _roadName();

    private final native StatefulChannel<Duration> _routeDurationChannel();

    private final native Duration _routeDuration();

    private final native StatefulChannel<RouteInfo> _routeInfoChannel();

    private final native RouteInfo _routeInfo();

    private final native StatefulChannel<State> _stateChannel();

    private final native State _state();

    private final native StatefulChannel<Boolean> _tollsChannel();

    private final native boolean _tolls();

    /**
     * The betterRoute pair sits apart from the name order of the others, and the order of
     * declarations has no effect on binding.
     */
    private final native StatefulChannel<TrafficRouteDuration> _betterRouteChannel();

    private final native TrafficRouteDuration _betterRoute();
}
