package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * Tips paid to the driver through the card gate.
 */
public class TipsTransaction extends CashlessTransaction {
}
