/*
 * Notified when a list row's drag or swipe begins and when it ends.
 */
package app.recycler.swipe;

public interface ItemStateListener {
    void onItemCleared();
    void onItemSelected();
}
