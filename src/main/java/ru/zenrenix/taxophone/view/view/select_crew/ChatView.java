package ru.zenrenix.taxophone.view.view.select_crew;

/** The order's chat as the order layer sees it. */
public interface ChatView {

    /** Who follows the order's chat (OrderManager.setChatListener hands it to the chat repository). */
    interface Listener {
    }
}
