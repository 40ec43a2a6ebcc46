package ru.zenrenix.taxophone.provider.taxi_company_provider.models;

/** The taxi company's chat links, as kept in the order cache's preferences. */
public class ChatsLinks {
}
