package ru.zenrenix.taxophone.view.view.base;

/** The touch routing between a panel's content and the drag of the panel. */
public interface TouchHandler {

    /** Told whether the main container takes its children's touches for a drag. */
    interface TouchListener {
        void setMainContainerDraggingState(boolean state);
    }
}
