package ru.alneria.sdk.map;

import ru.alneria.sdk.Duration;

public final class TiltFollowController extends FollowController {

  public TiltFollowController(long ptr) {
    super(ptr);
  }

  /*
   Объект класса TiltFollowController содержит в себе заново инициализируемый контроллер управления
   наклоном камеры при отслеживании позиции.
   */

  /**
   * Параметр, описывающий наклон (тилт) камеры.
   */
  public final native void setTilt(Tilt tilt);
  /**
   * Длительность анимации изменения наклона (тилта) камеры при отслеживании позиции.
   */
  public final native void setAnimationDuration(Duration duration);

  private final native void _constructor();

  /**
   * Chains with a zero handle first, then calls _constructor(); the order is fixed because
   * _constructor() is an instance method and needs the object to exist.
   */
  public TiltFollowController() {
    this(0L);
    _constructor();
  }
}
