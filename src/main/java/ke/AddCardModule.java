/*
 * Supplies the add-card screen's graph from its activity. The activity serves as the Context, and
 * AddCardView built on it fills the AddCardScreenView type.
 */
package ke;

import android.app.Activity;
import android.content.Context;

import dagger.Module;
import dagger.Provides;
import ru.zenrenix.taxophone.ui.add_card.AddCardView;
import zi.AddCardScreenView;

/** The view of the add-card screen, made in its activity. */
@Module
public class AddCardModule {
    private final Activity activity;

    public AddCardModule(Activity activity) {
        this.activity = activity;
    }

    @Provides
    Context context() {
        return activity;
    }

    @Provides
    AddCardScreenView view() {
        return new AddCardView(activity);
    }
}
