package transitions;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionSet;

/** A view's root layout changing: views fade in and out while the others move to their new bounds. */
public class RootTransition extends TransitionSet {
    public RootTransition() {
        setOrdering(ORDERING_TOGETHER);
        addTransition(new Fade()).addTransition(new ChangeBounds());
    }
}
