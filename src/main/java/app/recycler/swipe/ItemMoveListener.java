/*
 * Receives item drag moves and swipe dismissals, given as adapter positions.
 */
package app.recycler.swipe;

public interface ItemMoveListener {
    void onItemMoved(int from_position, int to_position);
    void onItemDismissed(int position);
}
