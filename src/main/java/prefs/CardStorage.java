/*
 * Keeps bank card lists as Gson JSON text in the preferences that PaymentServer.prefs returns. The
 * client's list is stored under "cards", and each account's list under "account_cards_" plus the
 * account id. Every change reads the whole list, edits that copy and writes it back.
 */
package prefs;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;

/**
 * The client's bank cards as last loaded, and the cards of each company account, kept as JSON in
 * the "payment" preferences.
 */
public final class CardStorage {
    private static final String CARDS = "cards";
    private static final String ACCOUNT = "account_cards_";

    private CardStorage() {
    }

    private static List<PaymentCard> read(String key) {
        // A missing key reads as "[]", giving an empty list. If the text parses to null, a new
        // empty list is returned, so callers never get null.
        List<PaymentCard> cards = new Gson().fromJson(PaymentServer.prefs().getString(key, "[]"),
                new TypeToken<List<PaymentCard>>() { }.getType());
        return cards != null ? cards : new ArrayList<>();
    }

    private static void write(String key, List<PaymentCard> cards) {
        PaymentServer.prefs().edit().putString(key, new Gson().toJson(cards)).apply();
    }

    public static int getCardsCount() {
        return getCards().size();
    }

    public static List<PaymentCard> getCards() {
        return read(CARDS);
    }

    public static void saveCards(List<PaymentCard> cards) {
        write(CARDS, cards);
    }

    public static List<PaymentCard> getAccountCards(String accountId) {
        return read(ACCOUNT + accountId);
    }

    public static void saveAccountCards(String accountId, List<PaymentCard> cards) {
        write(ACCOUNT + accountId, cards);
    }

    /**
     * Appends even when a card with the same id is already stored.
     */
    public static void add(PaymentCard card) {
        List<PaymentCard> cards = getCards();
        cards.add(card);
        saveCards(cards);
    }

    public static void remove(PaymentCard card) {
        List<PaymentCard> cards = getCards();
        // Drops every stored card whose id equals the given card's id.
        cards.removeIf(c -> c.getId().equals(card.getId()));
        saveCards(cards);
    }

    public static void clear() {
        // Clears only the client's list; account lists stay until clearAccounts.
        PaymentServer.prefs().edit().remove(CARDS).apply();
    }

    public static void clearAccounts() {
        SharedPreferences.Editor editor = PaymentServer.prefs().edit();
        for (String key : PaymentServer.prefs().getAll().keySet()) {
            // Every matching key goes into one editor, and the removals are applied together.
            if (key.startsWith(ACCOUNT)) editor.remove(key);
        }
        editor.apply();
    }
}
