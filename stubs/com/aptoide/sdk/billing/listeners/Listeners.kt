// Stand-in for the Aptoide billing SDK's listeners (not served here).
package com.aptoide.sdk.billing.listeners

import com.aptoide.sdk.billing.BillingResult
import com.aptoide.sdk.billing.QueryProductDetailsResult

interface AptoideBillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, queryResult: QueryProductDetailsResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}
