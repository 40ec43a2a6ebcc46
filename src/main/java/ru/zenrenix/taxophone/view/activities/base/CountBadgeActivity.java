/*
 * Formats a count badge. A count of zero shows a plus sign at the family-invite text size when
 * AppSettings enables family invites; in every other case the number is shown at the small text
 * size. getDimension returns pixels, which is why the size is set with COMPLEX_UNIT_PX.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.util.TypedValue;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

import settings.AppSettings;

public class CountBadgeActivity extends OrderActivity {

    protected void setCountText(int count, TextView countText) {
        String textViewText = String.valueOf(count);
        if (count == 0 && AppSettings.getInstance().isFamilyInviteEnabled()) {
            countText.setText("＋");
            countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.family_invite_comment_size));
        }
        else {
            countText.setText(textViewText);
            countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.small_text_size));
        }

    }
}
