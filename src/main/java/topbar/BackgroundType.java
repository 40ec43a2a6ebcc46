package topbar;

/** The background a top bar (or its back button) stands on; null keeps the bar's own colour. */
public enum BackgroundType {
    WHITE
}
