package ru.alneria.sdk.map;

import ru.alneria.sdk.Duration;

public final class ZoomFollowController extends FollowController {

  public ZoomFollowController(long ptr) {
    super(ptr);
  }

  /*
   Объект класса ZoomFollowController содержит в себе заново инициализируемый контроллер управления
   зумом при отслеживании позиции.
   */

  public final native void setZoom(Zoom zoom);

  public final native void setAnimationDuration(Duration duration);

  private final native void _constructor();

  /**
   * Same two steps as TiltFollowController: a zero handle first, then _constructor() on the
   * already built object.
   */
  public ZoomFollowController() {
    this(0L);
    _constructor();
  }
}
