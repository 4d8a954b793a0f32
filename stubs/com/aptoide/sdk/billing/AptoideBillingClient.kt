// Stand-in for the Aptoide billing SDK's client (not served here): a plain in-memory store that
// answers unpaid. Its catalogue is empty, and it pays, or holds referral links, only when a test's
// own call sets BillingStore so.
package com.aptoide.sdk.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.aptoide.sdk.billing.listeners.AptoideBillingClientStateListener
import com.aptoide.sdk.billing.listeners.ConsumeResponseListener
import com.aptoide.sdk.billing.listeners.ProductDetailsResponseListener
import org.json.JSONObject
import java.util.UUID

/** What the stand-in store holds; only a test's own call changes it. */
object BillingStore {
    val catalogue: MutableList<ProductDetails> = mutableListOf()
    var pays = false
    var storeDeeplink: String? = null
    var fallbackDeeplink: String? = null
    internal val unconsumedTokens: MutableSet<String> = mutableSetOf()
}

class AptoideBillingClient private constructor(
    private val listener: PurchasesUpdatedListener?,
    private val publicKey: String,
) {
    private var connected = false

    fun startConnection(listener: AptoideBillingClientStateListener) {
        connected = publicKey.isNotBlank()
        listener.onBillingSetupFinished(BillingResult(if (connected) OK else DEVELOPER_ERROR))
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        if (!connected) {
            listener.onProductDetailsResponse(BillingResult(SERVICE_UNAVAILABLE), QueryProductDetailsResult(emptyList()))
            return
        }
        val found = BillingStore.catalogue.filter { p ->
            params.productList.any { it.productId == p.productId && it.productType == p.productType }
        }
        listener.onProductDetailsResponse(BillingResult(OK), QueryProductDetailsResult(found))
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!connected) return BillingResult(SERVICE_UNAVAILABLE)
        val productId = params.productDetailsParamsList.firstOrNull()?.productDetails?.productId
        if (BillingStore.catalogue.none { it.productId == productId }) return BillingResult(ITEM_UNAVAILABLE)
        Handler(Looper.getMainLooper()).post {
            if (!BillingStore.pays) {
                listener?.onPurchasesUpdated(BillingResult(USER_CANCELED), null)
                return@post
            }
            val token = UUID.randomUUID().toString()
            BillingStore.unconsumedTokens.add(token)
            val json = JSONObject()
                .put("productId", productId)
                .put("purchaseToken", token)
                .put("obfuscatedAccountId", params.obfuscatedAccountId)
                .put("developerPayload", params.developerPayload)
            listener?.onPurchasesUpdated(BillingResult(OK), listOf(Purchase(token, json.toString(), "", listOf(productId!!))))
        }
        return BillingResult(OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val code = when {
            !connected -> SERVICE_UNAVAILABLE
            BillingStore.unconsumedTokens.remove(params.purchaseToken) -> OK
            else -> ITEM_NOT_OWNED
        }
        listener.onConsumeResponse(BillingResult(code), params.purchaseToken)
    }

    val referralDeeplink: ReferralDeeplink
        get() = if (connected) {
            ReferralDeeplink(BillingResult(OK), BillingStore.storeDeeplink, BillingStore.fallbackDeeplink)
        } else {
            ReferralDeeplink(BillingResult(SERVICE_UNAVAILABLE), null, null)
        }

    class Builder internal constructor(context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        private var publicKey = ""

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun setPublicKey(publicKey: String) = apply { this.publicKey = publicKey }
        fun build(): AptoideBillingClient = AptoideBillingClient(listener, publicKey)
    }

    companion object {
        private const val OK = 0
        private const val USER_CANCELED = 1
        private const val SERVICE_UNAVAILABLE = 2
        private const val ITEM_UNAVAILABLE = 4
        private const val DEVELOPER_ERROR = 5
        private const val ITEM_NOT_OWNED = 8

        fun newBuilder(context: Context) = Builder(context)
    }
}
