package ru.zenrenix.taxophone.provider.client_info_provider.models;

/**
 * Stands for the client while none is loaded: an individual with the defaults of ClientInfo.
 */
public class DefaultClientInfo extends ClientInfo {
}
