/*
 * Checks under Robolectric that a CustomChips view given two chips adds no children to its
 * rootView row until it becomes an activity's content view, after which the row holds one TextView
 * per chip.
 */
package ru.zenrenix.taxophone.view.view.base;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.family.views.CustomChips;

@RunWith(RobolectricTestRunner.class)
public class BaseViewTest {
    @Test
    public void aViewShowsItsDataOnceItIsAttached() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CustomChips chips = new CustomChips(activity, null);
        chips.setList(Arrays.asList(new CustomChips.Chip("Me", 0, true), new CustomChips.Chip("Anna", 1, false)));
        LinearLayout row = chips.findViewById(R.id.rootView);
        assertEquals(0, row.getChildCount());

        // Attaching the view to the activity's window is the step that fills the row; setList
        // alone left it empty.
        activity.setContentView(chips);

        assertEquals(2, row.getChildCount());
        // Child 1 reads "Anna", the second chip given, so the children follow the list's order.
        assertEquals("Anna", ((TextView) row.getChildAt(1)).getText().toString());
    }
}
