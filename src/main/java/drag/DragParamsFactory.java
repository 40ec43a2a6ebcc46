package drag;

import menu.MenuDisplayingType;
import touch.TouchEventParams;

/**
 * The drag parameters of the main menu's address screens, the track list of all stops and the
 * combo address input; the caller adds the event and the views.
 */
public final class DragParamsFactory {

    private DragParamsFactory() {
    }

    /** The track list covers the buttons, so they take no part in the drag. */
    public static TouchEventParams createTrackListParams(MenuDisplayingType displayingType) {
        TouchEventParams params = new TouchEventParams();
        params.isMenuShown = displayingType != MenuDisplayingType.NOTHING_SELECTED;
        return params;
    }

    /**
     * On the main screen the buttons fade with the drag; over a menu screen only their additional
     * group does.
     */
    public static TouchEventParams createComboParams(MenuDisplayingType displayingType) {
        TouchEventParams params = new TouchEventParams();
        params.isMenuShown = displayingType != MenuDisplayingType.NOTHING_SELECTED;
        params.showCollapsedView = !params.isMenuShown;
        params.showAdditionalGroup = params.isMenuShown;
        return params;
    }
}
