/*
 * Wraps a native map camera: each property read or write calls a private native function, so
 * values are fetched from the native side on every access. Most readable values have a matching
 * StatefulChannel for observing changes. The position can be set directly, or changed through
 * move, which returns a Future with the animation result. The animatedMoveStarted and
 * animatedMoveFinished channels report when animated moves begin and end. The size and device PPI
 * members are internal, so only SDK code can change the screen metrics the camera works with.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Channel
import ru.alneria.sdk.Duration
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.coordinates.GeoRect
import ru.alneria.sdk.geometry.Geometry

/**
 * The constructor is internal, so the SDK creates cameras from an existing native handle held by
 * NativeObject.
 */
class Camera internal constructor(handle: Long) : NativeObject(handle) {
    val projection: Projection
        get() = _projection()

    val positionChannel: StatefulChannel<CameraPosition>
        get() = _positionChannel()

    /**
     * The property is nullable on both get and set, and the setter passes null straight through to
     * the native side.
     */
    var zoomToTiltRelation: ZoomToTiltRelation?
        get() = _zoomToTiltRelation()
        set(relation) = _setZoomToTiltRelation(relation)

    val zoomToTiltRelationChannel: StatefulChannel<ZoomToTiltRelation>
        get() = _zoomToTiltRelationChannel()

    val visibleRect: GeoRect
        get() = _visibleRect()

    /**
     * Unlike visibleRect, this returns a general Geometry and has no change channel.
     */
    val visibleArea: Geometry
        get() = _visibleArea()

    val visibleRectChannel: StatefulChannel<GeoRect>
        get() = _visibleRectChannel()

    var zoomRestrictions: CameraZoomRestrictions
        get() = _zoomRestrictions()
        set(value) = _setZoomRestrictions(value)

    val zoomRestrictionsChannel: StatefulChannel<CameraZoomRestrictions>
        get() = _zoomRestrictionsChannel()

    /**
     * Read-only here; changes go through setPadding so a CameraPositionPointChangeBehaviour can be
     * given with them.
     */
    val padding: Padding
        get() = _padding()

    val paddingChannel: StatefulChannel<Padding>
        get() = _paddingChannel()

    val behaviour: CameraBehaviourChange
        get() = _behaviour()

    val behaviourChannel: StatefulChannel<CameraBehaviourChange>
        get() = _behaviourChannel()

    /**
     * Read-only here; setPositionPoint changes it and needs an explicit change behaviour.
     */
    val positionPoint: CameraPositionPoint
        get() = _positionPoint()

    val positionPointChannel: StatefulChannel<CameraPositionPoint>
        get() = _positionPointChannel()

    val state: CameraState
        get() = _state()

    val stateChannel: StatefulChannel<CameraState>
        get() = _stateChannel()

    val deviceDensity: DeviceDensity
        get() = _deviceDensity()

    val deviceDensityChannel: StatefulChannel<DeviceDensity>
        get() = _deviceDensityChannel()

    /**
     * Internal, so only SDK code can set the screen size; sizeChannel reports each change.
     */
    internal var size: ScreenSize
        get() = _size()
        set(value) = _setSize(value)

    internal val sizeChannel: StatefulChannel<ScreenSize>
        get() = _sizeChannel()

    /**
     * Read-only; it changes only through setDevicePpi, together with the device density.
     */
    internal val devicePpi: DevicePpi
        get() = _devicePpi()

    internal val devicePpiChannel: StatefulChannel<DevicePpi>
        get() = _devicePpiChannel()

    /**
     * Setting this applies the position directly with no animation; use move for an animated
     * change.
     */
    var position: CameraPosition
        get() = _position()
        set(value) = _setPosition(value)

    /**
     * Shows in which way this camera will react to map content changes.
     */
    external fun setBehaviour(behaviour: CameraBehaviour)

    /**
     * Sets style padding for the map.
     */
    external fun setPadding(padding: Padding, positionPointBehaviour: CameraPositionPointChangeBehaviour = CameraPositionPointChangeBehaviour.KEEP_POSITION)

    /**
     * Unlike setPadding, there is no default here, so the caller must choose how the position
     * point change is handled.
     */
    external fun setPositionPoint(positionPoint: CameraPositionPoint, positionPointBehaviour: CameraPositionPointChangeBehaviour)

    /**
     * Internal Kotlin members get mangled JVM names, so the JvmName fixes the JVM-level name this
     * native method is bound under.
     */
    @JvmName("\$setDevicePpi")
    internal external fun setDevicePpi(devicePpi: DevicePpi, deviceDensity: DeviceDensity)

    /**
     * Add the follow controller for the follow object.
     */
    external fun addFollowController(followController: FollowController)

    /**
     * Remove the follow controller.
     */
    external fun removeFollowController(followController: FollowController)

    /**
     * The default duration literal 30_0 is 300 milliseconds. The Future completes with the same
     * result type that animatedMoveFinished emits.
     */
    external fun move(position: CameraPosition, duration: Duration = Duration.ofMilliseconds(30_0), type: CameraAnimationType = CameraAnimationType.DEFAULT): Future<CameraAnimatedMoveResult>

    /**
     * In this overload the controller drives the movement, so it takes no duration or animation
     * type.
     */
    external fun move(moveController: CameraMoveController): Future<CameraAnimatedMoveResult>

    /**
     * Stops all current camera animations. The camera position will be frozen in the point it had
     * when processMovementAndStop was called.
     */
    external fun processMovementAndStop()

    /**
     * This is a plain Channel rather than a StatefulChannel, and it carries the reason an animated
     * move began.
     */
    val animatedMoveStarted: Channel<CameraAnimatedMoveReason>
        get() = _animatedMoveStarted()

    val animatedMoveFinished: Channel<CameraAnimatedMoveResult>
        get() = _animatedMoveFinished()

    /**
     * The private natives below back the public properties one-for-one; the underscore names keep
     * them apart from the Kotlin properties.
     */
    private external fun _animatedMoveFinished(): Channel<CameraAnimatedMoveResult>

    private external fun _animatedMoveStarted(): Channel<CameraAnimatedMoveReason>

    private external fun _behaviour(): CameraBehaviourChange

    private external fun _behaviourChannel(): StatefulChannel<CameraBehaviourChange>

    private external fun _deviceDensity(): DeviceDensity

    private external fun _deviceDensityChannel(): StatefulChannel<DeviceDensity>

    private external fun _devicePpi(): DevicePpi

    private external fun _devicePpiChannel(): StatefulChannel<DevicePpi>

    private external fun _padding(): Padding

    private external fun _paddingChannel(): StatefulChannel<Padding>

    private external fun _position(): CameraPosition

    private external fun _positionChannel(): StatefulChannel<CameraPosition>

    private external fun _positionPoint(): CameraPositionPoint

    private external fun _positionPointChannel(): StatefulChannel<CameraPositionPoint>

    private external fun _projection(): Projection

    private external fun _setPosition(position: CameraPosition)

    private external fun _setSize(size: ScreenSize)

    private external fun _setZoomRestrictions(zoomRestrictions: CameraZoomRestrictions)

    private external fun _setZoomToTiltRelation(relation: ZoomToTiltRelation?)

    private external fun _size(): ScreenSize

    private external fun _sizeChannel(): StatefulChannel<ScreenSize>

    private external fun _state(): CameraState

    private external fun _stateChannel(): StatefulChannel<CameraState>

    private external fun _visibleArea(): Geometry

    private external fun _visibleRect(): GeoRect

    private external fun _visibleRectChannel(): StatefulChannel<GeoRect>

    private external fun _zoomRestrictions(): CameraZoomRestrictions

    private external fun _zoomRestrictionsChannel(): StatefulChannel<CameraZoomRestrictions>

    private external fun _zoomToTiltRelation(): ZoomToTiltRelation?

    private external fun _zoomToTiltRelationChannel(): StatefulChannel<ZoomToTiltRelation>

}
