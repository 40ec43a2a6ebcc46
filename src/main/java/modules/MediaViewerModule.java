/*
 * Dagger module for the media viewer: the held activity is the Context binding, and each request
 * for MediaViewerMvpView builds a new MediaViewerView on that activity.
 */
package modules;

import android.app.Activity;
import android.content.Context;
import dagger.Module;
import dagger.Provides;
import mediaviewer.MediaViewerMvpView;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerView;

/** The view of the media viewer, made in its activity. */
@Module
public class MediaViewerModule {
    private final Activity activity;

    public MediaViewerModule(Activity activity) {
        this.activity = activity;
    }

    @Provides
    Context context() {
        return activity;
    }

    @Provides
    MediaViewerMvpView view() {
        return new MediaViewerView(activity);
    }
}
