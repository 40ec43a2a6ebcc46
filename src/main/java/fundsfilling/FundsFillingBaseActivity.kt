package fundsfilling

import app.payment.PaymentManager
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions
import ru.zenrenix.taxophone.view.activities.base.BaseActivity

/**
 * A screen that pays through Google Pay: asks the payment sheet for the amount to pay (its answer
 * comes back to onActivityResult under request code 42) and reads the token and card it returns.
 */
abstract class FundsFillingBaseActivity : BaseActivity() {

    /** The sheet for the amount the payment manager holds; nothing without a gateway or an amount. */
    protected fun requestPaymentData() {
        val payments = PaymentManager.getInstance()
        val amount = payments.paymentAmount ?: return
        val request = payments.gatewayConfig?.buildPaymentRequest(amount) ?: return
        AutoResolveHelper.resolveTask(payments.paymentsClient.loadPaymentData(PaymentDataRequest.fromJson(request.toString())), this, 42)
    }

    /** The gateway's token of the payment data (paymentMethodData.tokenizationData.token), null for none. */
    protected fun getPaymentToken(paymentData: PaymentData?): String? {
        val token = methodData(paymentData)?.getAsJsonObject("tokenizationData")?.get("token")
        return if (token == null || token.isJsonNull) null else token.asString
    }

    /** The paying card's network and last digits (paymentMethodData.info). */
    protected fun getCardInfo(paymentData: PaymentData): PaymentOptions.GpayCardInfo {
        val info = methodData(paymentData)?.getAsJsonObject("info")
        return PaymentOptions.GpayCardInfo().apply {
            cardNetwork = info?.get("cardNetwork")?.asString
            cardDetails = info?.get("cardDetails")?.asString
        }
    }

    private fun methodData(paymentData: PaymentData?): JsonObject? {
        val json = paymentData?.toJson() ?: return null
        return JsonParser.parseString(json).asJsonObject.getAsJsonObject("paymentMethodData")
    }
}
