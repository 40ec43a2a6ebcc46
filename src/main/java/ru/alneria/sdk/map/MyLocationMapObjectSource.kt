/*
 * Wraps a native source for the my-location object. Both public constructors pass 0 as the handle,
 * then give the context and direction behaviour to the matching native _constructor, with an
 * optional controller. Reading item and calling setDirectionBehaviour each go straight to native
 * code.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.Context

/**
 * Источник данных для маркера "my location". Может содержать не более одного объекта.
 */
class MyLocationMapObjectSource : Source {

    /**
     * Wraps an existing native handle as is, without calling any _constructor.
     */
    constructor(handle: Long) : super(handle)

    constructor(context: Context, directionBehaviour: MyLocationDirectionBehaviour) : this(0) {
        _constructor(context, directionBehaviour)
    }
    constructor(
        context: Context,
        directionBehaviour: MyLocationDirectionBehaviour,
        controller: MyLocationController
    ) : this(0) {
        _constructor(context, directionBehaviour, controller)
    }

    /**
     * Единственный элемент в источнике.
     */
    val item: MyLocationMapObject
        get() = _item()

    /**
     * Задает поведение режима чтения направления.
     */
    external fun setDirectionBehaviour(directionBehaviour: MyLocationDirectionBehaviour)

    private external fun _constructor(context: Context, directionBehaviour: MyLocationDirectionBehaviour)

    private external fun _constructor(
        context: Context,
        directionBehaviour: MyLocationDirectionBehaviour,
        controller: MyLocationController
    )

    private external fun _item(): MyLocationMapObject
}
