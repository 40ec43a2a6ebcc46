package ru.alneria.sdk.map

import java.util.EnumSet

import ru.alneria.sdk.NativeObject

/**
 * Класс, имеющий доступ к настройкам распознавателей жестов. Чтобы получить доступ к менеджеру
 * и задать стандартные настройки, используйте [Map.gestureManager].
 */
class GestureManager internal constructor(handle: Long) : NativeObject(handle) {
    /**
     * Each settings property reads or replaces a whole settings object through a native call. To
     * change one field, assign a complete new object.
     */
    private external fun _multitouchShiftSettings(): MultiTouchShiftSettings
    private external fun _setMultitouchShiftSettings(value: MultiTouchShiftSettings)

    /**
     * Rotation, scaling and tilt settings follow the same whole-object read and write pattern as
     * the multitouch shift settings.
     */
    private external fun _rotationSettings(): RotationSettings
    private external fun _setRotationSettings(value: RotationSettings)

    private external fun _scalingSettings(): ScalingSettings
    private external fun _setScalingSettings(value: ScalingSettings)

    private external fun _tiltSettings(): TiltSettings
    private external fun _setTiltSettings(value: TiltSettings)

    /**
     * enabledGestures replaces the full set at once, while enableGesture and disableGesture change
     * one gesture. An EnumSet cannot hold null, so every entry is a real Gesture.
     */
    private external fun _enabledGestures(): EnumSet<Gesture>
    private external fun _setEnabledGestures(value: EnumSet<Gesture>)

    /**
     * Настройки перемещения на карте с использованием нескольких пальцев.
     */
    var multitouchShiftSettings: MultiTouchShiftSettings
        get() = _multitouchShiftSettings()
        set(value) = _setMultitouchShiftSettings(value)

    /**
     * Настройки вращения.
     */
    var rotationSettings: RotationSettings
        get() = _rotationSettings()
        set(value) = _setRotationSettings(value)

    /**
     * Настройки масштабирования.
     */
    var scalingSettings: ScalingSettings
        get() = _scalingSettings()
        set(value) = _setScalingSettings(value)

    /**
     * Настройки наклона.
     */
    var tiltSettings: TiltSettings
        get() = _tiltSettings()
        set(value) = _setTiltSettings(value)

    /**
     * Коллекция включенных видов жестов.
     */
    var enabledGestures: EnumSet<Gesture>
        get() = _enabledGestures()
        set(value) = _setEnabledGestures(value)

    /**
     * Включить жест.
     */
    external fun enableGesture(gesture: Gesture)

    /**
     * Запретить жест.
     */
    external fun disableGesture(gesture: Gesture)

    /**
     * Проверить разрешено ли использование жеста.
     */
    external fun gestureEnabled(gesture: Gesture): Boolean

    /**
     * Задать наборы жестов, которые нельзя выполнять одновременно.
     *
     * @param gestures наборы жестов, которые нельзя выполнять одновременно.
     */
    external fun setMutuallyExclusiveGestures(gestures: List<EnumSet<Gesture>>)

    /**
     * Задать настройки для определения центра вращения и зумирования в координатах свайпа двумя пальцами.
     *
     * @param settings Настройки [EventsProcessingSettings].
     */
    external fun setSettingsAboutMapPositionPoint(settings: EventsProcessingSettings)
}
