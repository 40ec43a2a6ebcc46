/*
 * Static setters that place a presenter and a view directly into a CurrentOrdersActivity's fields,
 * assigning whatever is passed, null included.
 */
package currentorders;

import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;

public final class CurrentOrdersActivityFields {

  public static void setPresenterField(CurrentOrdersActivity instance,
      CurrentOrdersPresenter presenter) {
    instance.presenter = presenter;
  }

  public static void setViewField(CurrentOrdersActivity instance, CurrentOrdersView view) {
    instance.view = view;
  }
}
