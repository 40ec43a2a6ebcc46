package guides;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesView;
import ru.zenrenix.taxophone.view.activities.MainActivity;

/** J8: the guides screen, opened as the main screen opens it, shows the guides; dismissed, they no longer open by themselves. */
@RunWith(RobolectricTestRunner.class)
public class GuidesPresenterTest {
    @Test
    public void theGuidesAreShownAndOnceDismissedNoLongerOpenByThemselves() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GuidesActivity.start(host, true);
        Intent intent = shadowOf(host).getNextStartedActivity();
        GuidesActivity activity = Robolectric.buildActivity(GuidesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        GuidesView view = (GuidesView) activity.view;
        assertEquals(3, view.guidesPager.getAdapter().getCount());
        TextView title = view.guidesPager.findViewById(R.id.guide_title);
        assertEquals("Where to go", title.getText().toString());
        assertTrue(GuidesProvider.getInstance().hasUnseenGuides());
        view.dismissView.performClick();
        assertFalse(GuidesProvider.getInstance().hasUnseenGuides());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
