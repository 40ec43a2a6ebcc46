package ru.zenrenix.taxophone.provider.core.models;

/**
 * A server item whose name comes in the client's language.
 */
public interface Translatable {
    String getName();
}
