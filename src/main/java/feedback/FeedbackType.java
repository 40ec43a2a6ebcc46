package feedback;

/** A way to reach support: one row of the contact list each. */
public enum FeedbackType {
    PHONE, MAIL, WHATSAPP, VIBER, VK, TELEGRAM, OK, INSTAGRAM, FACEBOOK, NONE
}
