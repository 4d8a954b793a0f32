package com.miterix.run_tracker

import android.os.Looper
import com.aptoide.sdk.billing.BillingStore
import com.aptoide.sdk.billing.ProductDetails
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The billing channel as the Dart side calls it, through the MainActivity that the launcher starts. */
@RunWith(RobolectricTestRunner::class)
class BillingChannelTest {

    private class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false

        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { this.errorCode = errorCode; done = true }
        override fun notImplemented() { notImplemented = true; done = true }
    }

    private lateinit var channel: MethodChannel.MethodCallHandler

    @Before
    fun startApp() {
        BillingStore.catalogue.clear()
        BillingStore.pays = false
        BillingStore.storeDeeplink = null
        BillingStore.fallbackDeeplink = null
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        channel = activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers[CHANNEL]!!
    }

    private fun call(method: String, vararg args: Pair<String, Any?>): Reply {
        val reply = Reply()
        channel.onMethodCall(MethodCall(method, mapOf(*args)), reply)
        val deadline = System.currentTimeMillis() + 5_000
        while (!reply.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("no reply to $method", reply.done)
        return reply
    }

    private fun addProduct() {
        BillingStore.catalogue.add(
            ProductDetails("gems_100", "inapp", "100 gems", "A bag of gems",
                ProductDetails.OneTimePurchaseOfferDetails("€1.99", 1_990_000L, "EUR"))
        )
    }

    @Test
    fun `init connects, and fails before init or with a blank key`() {
        assertEquals("NOT_INIT", call("getProducts", "skus" to listOf("gems_100")).errorCode)
        assertEquals("NOT_INIT", call("purchase", "sku" to "gems_100").errorCode)
        assertEquals("NOT_INIT", call("consume", "purchaseToken" to "t").errorCode)
        assertEquals("INIT_FAILED", call("init", "publicKey" to " ").errorCode)
        assertEquals(true, call("init", "publicKey" to "key").value)
    }

    @Test
    fun `getProducts maps the store's products`() {
        addProduct()
        call("init", "publicKey" to "key")
        val products = call("getProducts", "skus" to listOf("gems_100", "missing")).value as List<*>
        assertEquals(1, products.size)
        val p = products[0] as Map<*, *>
        assertEquals("gems_100", p["id"])
        assertEquals("100 gems", p["title"])
        assertEquals("€1.99", p["price"])
        assertEquals(1_990_000L, p["priceAmountMicros"])
        assertEquals("EUR", p["priceCurrencyCode"])
        // Asked as subscriptions, the one-time product is not found.
        assertEquals(emptyList<Any>(), call("getProducts", "skus" to listOf("gems_100"), "type" to "subs").value)
    }

    @Test
    fun `purchase needs product details, is unpaid by default and pays when the store does`() {
        addProduct()
        call("init", "publicKey" to "key")
        assertEquals("NO_PRODUCT_DETAILS", call("purchase", "sku" to "gems_100").errorCode)
        call("getProducts", "skus" to listOf("gems_100"))

        val unpaid = call("purchase", "sku" to "gems_100")
        assertNull(unpaid.errorCode)
        assertNull(unpaid.value)

        BillingStore.pays = true
        val paid = call("purchase", "sku" to "gems_100", "obfuscatedAccountId" to "acc-1").value as Map<*, *>
        assertEquals("gems_100", paid["sku"])
        assertTrue((paid["purchaseToken"] as String).isNotEmpty())
        assertTrue((paid["originalJson"] as String).contains("acc-1"))
    }

    @Test
    fun `consume takes a purchase's token once`() {
        addProduct()
        BillingStore.pays = true
        call("init", "publicKey" to "key")
        call("getProducts", "skus" to listOf("gems_100"))
        val token = (call("purchase", "sku" to "gems_100").value as Map<*, *>)["purchaseToken"]
        assertEquals(true, call("consume", "purchaseToken" to token).value)
        assertEquals("CONSUME_FAILED", call("consume", "purchaseToken" to token).errorCode)
        assertEquals("CONSUME_FAILED", call("consume", "purchaseToken" to "unknown").errorCode)
    }

    @Test
    fun `getReferralDeeplink prefers the store link, then the fallback`() {
        assertNull(call("getReferralDeeplink").value)
        call("init", "publicKey" to "key")
        BillingStore.fallbackDeeplink = "https://example.org/fallback"
        assertEquals("https://example.org/fallback", call("getReferralDeeplink").value)
        BillingStore.storeDeeplink = "store://app"
        assertEquals("store://app", call("getReferralDeeplink").value)
    }

    @Test
    fun `an unknown method is not implemented`() {
        assertTrue(call("refund").notImplemented)
    }

    private companion object {
        const val CHANNEL = "com.miterix.run_tracker/aptoide_iap"
    }
}
