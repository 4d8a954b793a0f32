// Stand-in for the Aptoide billing SDK's results and products (not served here).
package com.aptoide.sdk.billing

class BillingResult(val responseCode: Int)

class ProductDetails(
    val productId: String,
    val productType: String,
    val title: String,
    val description: String,
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? = null,
) {
    class OneTimePurchaseOfferDetails(
        val formattedPrice: String,
        val priceAmountMicros: Long,
        val priceCurrencyCode: String,
    )

    class SubscriptionOfferDetails
}

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)

class Purchase(
    val purchaseToken: String,
    val originalJson: String,
    val signature: String,
    val products: List<String>?,
)

class ReferralDeeplink(
    val billingResult: BillingResult,
    val storeDeeplink: String?,
    val fallbackDeeplink: String?,
)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}
