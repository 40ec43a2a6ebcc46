package touch;

import android.view.MotionEvent;
import android.view.View;

/** One touch of the main menu's drag, with the views MainMenuDragAnimator moves and fades. */
public class TouchEventParams {
    public MotionEvent motionEvent;
    public View bottomExpandedView;
    public View bottomCollapsedView;
    public View extraView;
    public View secondExtraView;
    public boolean isMenuShown;
    public boolean showCollapsedView;
    public boolean showAdditionalGroup;
}
