package guides;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import javax.inject.Inject;

import analytics.AddressSource;
import guidespager.GuidePageFragment;
import kotlin.Unit;
import ru.zenrenix.taxophone.R;
import screens.ScreenNames;

/**
 * Shows the app's guide pages. Dismissing them, or reaching the last page, marks them seen so they
 * no longer open by themselves; dismissing goes on to the main screen.
 */
public class GuidesPresenter {

    /** AUTO: the main screen opened the guides by itself; MANUAL: the client asked for them. */
    public enum StartMode {
        AUTO,
        MANUAL
    }

    /** What the host does for the presenter. */
    public interface Listener {
        void openMainScreen();

        FragmentManager provideFragmentManager();
    }

    private final Context context;
    private StartMode startMode = StartMode.MANUAL;
    private Listener callback;
    private GuidesMvpView view;
    private String[] titles;
    private String[] texts;

    @Inject
    public GuidesPresenter(Context context) {
        this.context = context;
    }

    public void setStartMode(StartMode startMode) {
        this.startMode = startMode;
    }

    public void initialize() {
        Resources resources = context.getResources();
        titles = resources.getStringArray(R.array.guide_titles);
        texts = resources.getStringArray(R.array.guide_texts);
    }

    public void setCallback(Listener callback) {
        this.callback = callback;
    }

    public void attachView(GuidesMvpView view) {
        this.view = view;
    }

    public void loadGuides() {
        view.setupPager(this::page, callback.provideFragmentManager(), titles.length);
    }

    public void start() {
        view.setScrollHandler(this::onLastPage);
    }

    public void resume(Activity activity, Class<?> screenClass) {
        AddressSource.getInstance().setCurrentScreen(activity, ScreenNames.GUIDES, screenClass, new Bundle());
    }

    public void showContent() {
        view.setDismissButton(this::dismiss);
    }

    private Fragment page(int position) {
        return GuidePageFragment.newInstance(titles[position], texts[position]);
    }

    private Unit onLastPage() {
        GuidesProvider.getInstance().setGuidesSeen();
        return Unit.INSTANCE;
    }

    private Unit dismiss() {
        GuidesProvider.getInstance().setGuidesSeen();
        callback.openMainScreen();
        return Unit.INSTANCE;
    }
}
