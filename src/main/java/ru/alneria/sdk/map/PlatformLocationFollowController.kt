package ru.alneria.sdk.map

import ru.alneria.sdk.Duration

/**
 * Контроллер следования за позицией.
 */
class PlatformLocationFollowController(handle: Long) : FollowController(handle) {
    /**
     * Starts with handle 0; _constructor then binds the native controller to map.
     */
    constructor(map: Map) : this(0){
        _constructor(map)
    }

    /**
     * Устанавливает длительность анимации смены позиции
     *
     * @param duration - длительность анимации
     */
    external fun setAnimationDuration(duration: Duration)

    private external fun _constructor(map: Map)

}
