package ie;

import dagger.Component;
import ke.SharingModule;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import sharing.SharingActivityFields;
import sharing.SharingPresenter;
import sharing.SharingView;

/** The sharing screen's presenter and view; SharingActivityFields puts them in the activity. */
@Component(modules = SharingModule.class)
public interface SharingComponent {

    SharingPresenter presenter();

    SharingView view();

    default void inject(SharingActivity activity) {
        SharingActivityFields.setPresenterField(activity, presenter());
        SharingActivityFields.setViewField(activity, view());
    }
}
