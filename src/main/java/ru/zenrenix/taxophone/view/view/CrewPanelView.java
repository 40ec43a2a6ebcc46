package ru.zenrenix.taxophone.view.view;

/** The panel that shows the order's crew. */
public class CrewPanelView {
    /** How much of the panel is shown. */
    public enum PanelDisplayState {
        COLLAPSED,
        EXPANDED
    }
}
