package ke;

import android.app.Activity;
import android.content.Context;

import contract.FamilyContract;
import dagger.Module;
import dagger.Provides;
import ru.zenrenix.taxophone.ui.family.FamilyView;

/** The view of the family account screen, made in its activity. */
@Module
public class FamilyModule {
    private final Activity activity;

    public FamilyModule(Activity activity) {
        this.activity = activity;
    }

    @Provides
    Context context() {
        return activity;
    }

    @Provides
    FamilyContract view() {
        return new FamilyView(activity);
    }
}
