/*
 * Sets up a PolicyPresenter in UPDATED mode on a real PrivacyPolicyView and checks the screen as
 * the user meets it: back is refused, the policy text is shown, the accept button is visible, and
 * pressing it runs the callback that opens the main screen.
 */
package policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

@RunWith(RobolectricTestRunner.class)
public class PolicyPresenterTest {
    @Test
    public void anUpdatedPolicyIsAcceptedBeforeTheMainScreen() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PrivacyPolicyView view = new PrivacyPolicyView(activity);
        AtomicBoolean mainOpened = new AtomicBoolean();
        PolicyPresenter presenter = new PolicyPresenter(activity);
        presenter.setMode(PolicyMode.UPDATED);
        presenter.setCallback(() -> mainOpened.set(true));
        presenter.bindView(view);
        presenter.setupTopBar(new TopBarView(activity), null);
        presenter.prepare();
        presenter.start();
        activity.setContentView(view);

        // In this mode the screen cannot be left with back before the policy is accepted.
        assertFalse(presenter.canGoBack());
        assertTrue(view.policyContent.getText().toString().contains("taxi service"));
        assertEquals(View.VISIBLE, view.acceptButton.getVisibility());
        // The click alone runs the callback; no other confirmation is needed.
        view.acceptButton.performClick();
        assertTrue(mainOpened.get());
    }
}
