package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A payment at the card gate and its state.
 */
public class CashlessTransaction extends BaseTransaction {
}
