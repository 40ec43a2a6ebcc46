package guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.guides.GuidesView;

@RunWith(RobolectricTestRunner.class)
public class GuidesPresenterTest {
    @Test
    public void theGuidesAreShownAndOnceDismissedNoLongerOpenByThemselves() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        GuidesView view = new GuidesView(activity);
        activity.setContentView(view);
        AtomicBoolean mainOpened = new AtomicBoolean();
        GuidesPresenter presenter = new GuidesPresenter(activity);
        presenter.setStartMode(GuidesPresenter.StartMode.AUTO);
        presenter.initialize();
        presenter.setCallback(new GuidesPresenter.Listener() {
            @Override
            public void openMainScreen() {
                mainOpened.set(true);
            }

            @Override
            public FragmentManager provideFragmentManager() {
                return activity.getSupportFragmentManager();
            }
        });
        presenter.attachView(view);
        presenter.loadGuides();
        presenter.start();
        presenter.showContent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, view.guidesPager.getAdapter().getCount());
        TextView title = view.guidesPager.findViewById(R.id.guide_title);
        assertEquals("Where to go", title.getText().toString());
        assertTrue(GuidesProvider.getInstance().hasUnseenGuides());
        view.dismissView.performClick();
        assertFalse(GuidesProvider.getInstance().hasUnseenGuides());
        assertTrue(mainOpened.get());
    }
}
