package ru.zenrenix.taxophone.provider.order_provider.internal;

/** Errors of the order preparation the main screen answers with a dialog. */
public class OrderErrors {

    /** The order needs the client's confirmation before it is created (the backend's need_confirm). */
    public static class ConfirmationRequiredException extends Exception {
        public ConfirmationRequiredException(String message) {
            super(message);
        }
    }
}
