/*
 * Forwards the star count the user picks on a rating bar to a listener as the new tip value.
 */
package app.jaldato.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RatingBar;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** The rate of special transport work the client offers, in stars of the base rate. */
public class RatingView extends BaseView {

    public interface RatingListener {
        void onTipsChanged(double newTip);
    }

    private RatingListener listener;
    private final RatingBar ratingBar;

    public RatingView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_rating_view, this, true);
        ratingBar = findViewById(R.id.menu_rating_bar);
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            // The fromUser check keeps ratings set from code from reaching the listener. The value
            // passes through unchanged, so 3.5 stars arrive as 3.5.
            if (fromUser && listener != null) listener.onTipsChanged(rating);
        });
    }

    public void setListener(RatingListener listener) {
        this.listener = listener;
    }

    public boolean onBackPressed() {
        return false;
    }
}
