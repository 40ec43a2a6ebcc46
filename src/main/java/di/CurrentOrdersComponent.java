/*
 * Gives the current orders screen its presenter and view from CurrentOrdersModule; inject asks the
 * component for each once and hands them to CurrentOrdersActivityFields, which puts them in the
 * activity's fields.
 */
package di;

import currentorders.CurrentOrdersActivityFields;
import currentorders.CurrentOrdersPresenter;
import currentorders.CurrentOrdersView;
import dagger.Component;
import modules.CurrentOrdersModule;
import ru.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;

/** The current orders screen's presenter and view; CurrentOrdersActivityFields puts them in the activity. */
@Component(modules = CurrentOrdersModule.class)
public interface CurrentOrdersComponent {

    CurrentOrdersPresenter presenter();

    CurrentOrdersView view();

    default void inject(CurrentOrdersActivity activity) {
        CurrentOrdersActivityFields.setPresenterField(activity, presenter());
        CurrentOrdersActivityFields.setViewField(activity, view());
    }
}
