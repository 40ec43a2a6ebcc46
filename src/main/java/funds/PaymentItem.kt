package funds

/** The way to pay chosen on the top-up screen: "google_pay", "add_card", "add_sber", "update" or a card's id; "" for none yet. */
class PaymentItem(val id: String)
