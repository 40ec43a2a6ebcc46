package components;

import component.AppComponent;
import dagger.Component;
import di.ScreenScope;
import modules.MediaViewerModule;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;

/** Injects the media viewer: its view and presenter. */
@ScreenScope
@Component(dependencies = AppComponent.class, modules = MediaViewerModule.class)
public interface MediaViewerComponent {

    /** The builder with the app's component already given. */
    static Builder builder() {
        return DaggerMediaViewerComponent.builder().appComponent(AppComponent.getInstance());
    }

    void inject(MediaViewerActivity activity);

    @Component.Builder
    interface Builder {
        Builder module(MediaViewerModule module);

        Builder appComponent(AppComponent appComponent);

        MediaViewerComponent build();
    }
}
