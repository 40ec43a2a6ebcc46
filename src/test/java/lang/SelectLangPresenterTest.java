package lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import locale.LocaleManager;
import ru.zenrenix.taxophone.ui.select_lang.SelectLangView;

@RunWith(RobolectricTestRunner.class)
public class SelectLangPresenterTest {
    @Test
    public void anotherLanguageIsConfirmedKeptAndTheAppStartsAgain() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SelectLangView view = new SelectLangView(activity);
        AtomicBoolean asked = new AtomicBoolean();
        SelectLangPresenter presenter = new SelectLangPresenter(activity);
        presenter.bindView(view);
        presenter.setCallback(new SelectLangPresenter.PresenterCallback() {
            @Override
            public void goBack() {
            }

            @Override
            public void showLangChangeDialog() {
                asked.set(true);
            }
        });
        presenter.start();
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        view.languagesRecyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(asked.get());
        presenter.applyLanguageChange();

        assertEquals("ru", LocaleManager.getInstance().getLanguage(activity));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
