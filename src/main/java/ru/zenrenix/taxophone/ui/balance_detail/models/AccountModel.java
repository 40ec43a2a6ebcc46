/*
 * Holds one account as the balance detail uses it: its kind, description, amount and whether the
 * amount may be shown. All fields are final and set once in the constructor; being Serializable,
 * the object can be put whole into an Intent or Bundle.
 */
package ru.zenrenix.taxophone.ui.balance_detail.models;

import java.io.Serializable;

/** One of the client's accounts as the balance shows it: its kind, a description and its balance. */
public class AccountModel implements Serializable {

    public enum Type {
        PERSONAL, BUSINESS, BONUS, FAMILY
    }

    private final Type type;
    private final String description;
    private final double balance;
    private final boolean balanceVisible;

    public AccountModel(Type type, String description, double balance, boolean balanceVisible) {
        this.type = type;
        this.description = description;
        this.balance = balance;
        this.balanceVisible = balanceVisible;
    }

    public Type getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public double getBalance() {
        return balance;
    }

    public boolean isBalanceVisible() {
        return balanceVisible;
    }
}
