package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * The card gate's answer to a card binding: the card it keeps ({@link PaymentCard}), or its page
 * where the bank authorises the card ({@link CardForGate}).
 */
public abstract class CardBinding {
}
