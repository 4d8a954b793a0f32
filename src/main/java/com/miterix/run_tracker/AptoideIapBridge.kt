/*
 * Routes Flutter method-channel calls to an Aptoide billing client and answers each through its
 * MethodChannel.Result. init builds the client and stores it in client. getProducts queries
 * product details and caches them in productCache. purchase needs both the client and a cached
 * entry for its sku, launches the billing flow and parks its Result until purchasesUpdatedListener
 * receives the outcome. init must therefore come before every other call, and getProducts must
 * return a sku before that sku can be purchased. The referral lookup runs on a single-thread
 * executor and posts its reply back to the main looper.
 */
package com.miterix.run_tracker

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.aptoide.sdk.billing.AptoideBillingClient
import com.aptoide.sdk.billing.BillingFlowParams
import com.aptoide.sdk.billing.BillingResult
import com.aptoide.sdk.billing.ConsumeParams
import com.aptoide.sdk.billing.ProductDetails
import com.aptoide.sdk.billing.PurchasesUpdatedListener
import com.aptoide.sdk.billing.QueryProductDetailsParams
import com.aptoide.sdk.billing.ReferralDeeplink
import com.aptoide.sdk.billing.listeners.AptoideBillingClientStateListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Bridge between a Flutter MethodChannel and the Aptoide Billing SDK.
 *
 * Channel methods:
 *   - init(publicKey)                  → start connection, reply on connect
 *   - getProducts(skus, type)          → query details, reply with list of maps
 *   - purchase(sku, obfuscatedAccountId?, developerPayload?)
 *                                      → launch flow, reply when the purchase update arrives
 *   - consume(purchaseToken)           → consume a single-use product
 *   - getReferralDeeplink()            → store or fallback deeplink, or null
 */
class AptoideIapBridge(
    private val activity: Activity,
    private val context: Context,
) : MethodChannel.MethodCallHandler {

    /**
     * Assigned by every init call, even when the builder returns null. While it is null,
     * getProducts, purchase and consume reply NOT_INIT, and the referral lookup replies null.
     */
    private var client: AptoideBillingClient? = null

    /** Single pending `purchase` call; cleared on callback. */
    private var pendingPurchaseResult: MethodChannel.Result? = null

    /**
     * Puts replies back on the main thread; both the purchase listener and the referral lookup
     * answer through it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Background thread for the referral deeplink lookup. */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    /** Product details from getProducts(), looked up by startPurchase(). */
    private val productCache: MutableMap<String, ProductDetails> = mutableMapOf()

    /**
     * Gives the parked purchase Result exactly one reply. For example, code 0 with purchases [p]
     * yields a map of p's token, JSON, signature and first product id (or ""). Code 0 with a null
     * or empty list yields NO_PURCHASE, and any code other than 0 or 1 yields PURCHASE_FAILED
     * carrying that code.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { result, purchases ->
            val pending = pendingPurchaseResult
            // The field is cleared before the reply is posted, so a later update with no purchase
            // waiting is ignored rather than answering the same Result twice.
            pendingPurchaseResult = null
            if (pending == null) return@PurchasesUpdatedListener
            mainHandler.post {
                when (result.responseCode) {
                    0 -> {
                        // Only the first purchase in the update is reported; any others are not
                        // passed on.
                        val p = purchases?.firstOrNull()
                        if (p != null) {
                            pending.success(
                                mapOf(
                                    "purchaseToken" to p.purchaseToken,
                                    "originalJson" to p.originalJson,
                                    "signature" to p.signature,
                                    "sku" to (p.products?.firstOrNull() ?: "")
                                )
                            )
                        } else {
                            pending.error("NO_PURCHASE", "Purchase list was empty", null)
                        }
                    }
                    // Code 1, which startPurchase's table names USER_CANCELED, replies null rather
                    // than an error, so the caller sees a cancel as an empty success.
                    1 -> pending.success(null)
                    else -> pending.error("PURCHASE_FAILED", "code=${result.responseCode}", null)
                }
            }
        }

    /**
     * Missing string arguments fall back to "" and a missing sku list to an empty list. The
     * sub-methods then run with those values instead of rejecting the call.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "init" -> init(call.argument<String>("publicKey") ?: "", result)
            "getProducts" -> {
                val skus = call.argument<List<String>>("skus") ?: emptyList()
                // Only the exact string "subs" selects subscriptions; a missing value or any other
                // value becomes "inapp".
                val type = if ((call.argument<String>("type") ?: "inapp") == "subs") "subs" else "inapp"
                getProducts(skus, type, result)
            }
            "purchase" -> startPurchase(
                sku = call.argument<String>("sku") ?: "",
                obfuscatedAccountId = call.argument<String>("obfuscatedAccountId"),
                developerPayload = call.argument<String>("developerPayload"),
                result = result,
            )
            "consume" -> consume(call.argument<String>("purchaseToken") ?: "", result)
            "getReferralDeeplink" -> {
                // The lookup reads the client off the calling thread; the result, including null,
                // is posted back to the main looper.
                io.execute {
                    val link = fetchAptoideReferralLink()
                    mainHandler.post { result.success(link) }
                }
            }
            else -> result.notImplemented()
        }
    }

    /** Returns the store deeplink if available, else the fallback deeplink,
     *  else null. Called on the background executor. */
    private fun fetchAptoideReferralLink(): String? {
        // Returns null when init has not run or built no client.
        val c = client ?: return null
        val dl: ReferralDeeplink = c.referralDeeplink
        // Any non-zero response gives null; otherwise the store deeplink is preferred and the
        // fallback deeplink is used only when the store one is null.
        if (dl.billingResult.responseCode != 0) return null
        return (dl.storeDeeplink ?: dl.fallbackDeeplink)
    }

    private fun init(publicKey: String, result: MethodChannel.Result) {
        try {
            // The built client replaces any earlier one, even when the result is null.
            val v: AptoideBillingClient? = AptoideBillingClient
                .newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .setPublicKey(publicKey)
                .build()
            client = v
            if (v == null) {
                result.error("INIT_FAILED", "Client build returned null", null)
                return
            }
            // init replies from the setup callback, not on return, so the Dart call completes only
            // when setup finishes: true on code 0, INIT_FAILED with the code otherwise.
            v.startConnection(object : AptoideBillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == 0) {
                        result.success(true)
                    } else {
                        result.error(
                            "INIT_FAILED",
                            "Billing setup failed: ${billingResult.responseCode}",
                            null
                        )
                    }
                }

                // A disconnect neither replies nor clears client, so later calls keep using the
                // same client.
                override fun onBillingServiceDisconnected() {
                }
            })
        } catch (t: Throwable) {
            // Any throwable from building or connecting becomes INIT_EXCEPTION carrying its
            // message.
            result.error("INIT_EXCEPTION", t.message, null)
        }
    }

    private fun getProducts(
        skus: List<String>,
        productType: String,
        result: MethodChannel.Result,
    ) {
        // One product entry per requested sku, each with the same product type; an empty sku list
        // sends an empty product list.
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                skus.map { sku ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(productType)
                        .build()
                }
            )
            .build()

        val c = client ?: run {
            result.error("NOT_INIT", "Billing client not initialized", null)
            return
        }
        // A non-zero code replies QUERY_FAILED and caches nothing.
        c.queryProductDetailsAsync(params) { billingResult, queryResult ->
            if (billingResult.responseCode != 0) {
                result.error("QUERY_FAILED", "code=${billingResult.responseCode}", null)
                return@queryProductDetailsAsync
            }
            val products = queryResult.productDetailsList
            // Entries are keyed by productId and overwrite earlier ones, so startPurchase always
            // uses the details from the latest query that returned that sku.
            for (p in products) productCache[p.productId] = p

            // The price fields come only from the one-time offer; products without one get null
            // prices, and hasSubscriptionOffers is true only for a non-null, non-empty offer list.
            val mapped = products.map { p ->
                val oneTime = p.oneTimePurchaseOfferDetails
                mapOf(
                    "id" to p.productId,
                    "title" to p.title,
                    "description" to p.description,
                    "type" to p.productType,
                    "price" to oneTime?.formattedPrice,
                    "priceAmountMicros" to oneTime?.priceAmountMicros,
                    "priceCurrencyCode" to oneTime?.priceCurrencyCode,
                    "hasSubscriptionOffers" to
                        (p.subscriptionOfferDetails?.isNotEmpty() == true),
                )
            }
            result.success(mapped)
        }
    }

    private fun startPurchase(
        sku: String,
        obfuscatedAccountId: String?,
        developerPayload: String?,
        result: MethodChannel.Result,
    ) {
        val c = client ?: run {
            result.error("NOT_INIT", "Billing client not initialized", null)
            return
        }
        // Purchasing requires the details object itself, so a sku not returned by any earlier
        // getProducts is rejected here.
        val details = productCache[sku] ?: run {
            result.error(
                "NO_PRODUCT_DETAILS",
                "Call getProducts() first for sku=$sku",
                null,
            )
            return
        }

        val detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .build()

        val b = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(detailsParams))
        // The account id and payload are set on the builder only when the caller passed them.
        if (obfuscatedAccountId != null) {
            b.setObfuscatedAccountId(obfuscatedAccountId)
        }
        if (developerPayload != null) {
            b.setDeveloperPayload(developerPayload)
        }

        val params = b.build()

        // This return code only reports whether the flow launched; the purchase outcome arrives
        // later through purchasesUpdatedListener.
        val r = c.launchBillingFlow(activity, params)
        // Readable names for the launch code, used in the debug log and in error messages;
        // unlisted codes become UNKNOWN(n).
        val codeName = when (r.responseCode) {
            0 -> "OK"
            1 -> "USER_CANCELED"
            2 -> "SERVICE_UNAVAILABLE"
            3 -> "BILLING_UNAVAILABLE"
            4 -> "ITEM_UNAVAILABLE"
            5 -> "DEVELOPER_ERROR"
            6 -> "ERROR"
            7 -> "ITEM_ALREADY_OWNED"
            8 -> "ITEM_NOT_OWNED"
            else -> "UNKNOWN(${r.responseCode})"
        }
        Log.d("AptoideIapBridge", "Purchase launch response: $codeName (code=${r.responseCode})")
        
        if (r.responseCode == 0) {
            // The Result stays parked here until the listener answers and clears it.
            pendingPurchaseResult = result
        } else {
            // Provide more context for common errors
            val installerPkg = activity.packageManager.getInstallerPackageName(activity.packageName)
            // True only when the installer package name equals this exact literal; a null
            // installer gives false.
            val isAptoideInstall = installerPkg == "cm.aptoide.pt"
            // Only code 5 gets a tailored message, which differs by installer; any other code
            // becomes, for example, "ITEM_UNAVAILABLE (code=4)".
            val errorMsg = when (r.responseCode) {
                5 -> {
                    if (!isAptoideInstall) {
                        "DEVELOPER_ERROR: App not installed from Aptoide store. Installer: $installerPkg"
                    } else {
                        "DEVELOPER_ERROR: Check public key and product configuration"
                    }
                }
                else -> "$codeName (code=${r.responseCode})"
            }
            Log.e("AptoideIapBridge", "Purchase failed: $errorMsg")
            result.error("PURCHASE_LAUNCH_FAILED", errorMsg, null)
        }
    }

    private fun consume(purchaseToken: String, result: MethodChannel.Result) {
        val c = client ?: run {
            result.error("NOT_INIT", "Billing client not initialized", null)
            return
        }
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        // Replies true on code 0 and CONSUME_FAILED with the code otherwise; the callback's second
        // value is ignored.
        c.consumeAsync(params) { billingResult, _ ->
            if (billingResult.responseCode == 0) {
                result.success(true)
            } else {
                result.error("CONSUME_FAILED", "code=${billingResult.responseCode}", null)
            }
        }
    }
}
