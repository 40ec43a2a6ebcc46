/*
 * Static setters that put a presenter and a view straight into a SharingActivity's fields,
 * assigning whatever is passed, null included.
 */
package sharing;

import ru.zenrenix.taxophone.ui.sharing.SharingActivity;

public final class SharingActivityFields {

  /**
   * Задаем значение вручную
   */
  public static void setPresenterField(SharingActivity instance, SharingPresenter presenter) {
    instance.presenter = presenter;
  }

  /**
   * Задаем значение вручную
   */
  public static void setViewField(SharingActivity instance, SharingView view) {
    instance.view = view;
  }
}
