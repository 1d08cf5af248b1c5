package com.dordera.clientes

import androidx.test.core.app.ApplicationProvider
import com.dordera.clientes.data.CartStore
import com.dordera.clientes.data.ProductDto
import com.dordera.clientes.data.SessionExpiredException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import stubs.ApiStandIn

/** The rules the jobs rest on in the data layer, through the app's own container. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * Getters, so each use reads the current test's application and its container.
     */
    private val app get() = ApplicationProvider.getApplicationContext<DorderaApp>()
    private val container get() = app.container

    @Before
    fun resetApi() = ApiStandIn.reset()

    @Test
    fun cartKeepsTheStockLimitAndDropsALineAtZeroPerSlug() {
        val product = ProductDto(id = 7, name = "Pan", stock = 2, branchId = 3, storeSlug = "prueba", priceUsd = 1.5)
        // With stock 2, the third add returns false and the quantity stays at 2.
        val cart = CartStore(app).apply { load("prueba") }
        assertTrue(cart.add(product))
        assertTrue(cart.add(product))
        assertFalse(cart.add(product))
        // Cart lines are keyed by product id and branch id, giving "7-3". An increase at the stock
        // cap keeps the quantity at 2.
        cart.increase("7-3")
        assertEquals(2, cart.items.value.single().quantity)
        cart.decrease("7-3")

        // A new CartStore loaded with the same slug reads the stored quantity of 1. A different
        // slug ("") starts empty.
        val again = CartStore(app).apply { load("prueba") }
        assertEquals(1, again.items.value.single().quantity)
        assertTrue(CartStore(app).apply { load("") }.items.value.isEmpty())
        // Decreasing from 1 removes the line rather than keeping it at zero.
        again.decrease("7-3")
        assertTrue(again.items.value.isEmpty())
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndAFailedRefreshEndsTheSession() = runBlocking {
        container.auth.login("ana@example.com", "secreto123")
        val before = container.tokens.accessToken
        ApiStandIn.expireAccessTokens()
        assertEquals("ana@example.com", container.auth.restore()?.email)
        assertNotEquals(before, container.tokens.accessToken)
        assertEquals(1, ApiStandIn.activeSessions("ana@example.com"))

        ApiStandIn.expireAccessTokens()
        // An unknown refresh token makes the refresh fail. The call then throws
        // SessionExpiredException and the stored session is cleared.
        container.tokens.refreshToken = "revocado"
        assertTrue(runCatching { container.orders.orders() }.exceptionOrNull() is SessionExpiredException)
        assertFalse(container.tokens.hasSession)
    }

    @Test
    fun restoreWithoutAStoredSessionMakesNoCall() = runBlocking {
        val api = System.getProperty("dordera.api")
        // Points the API at a port where no server listens, so any request would fail. restore()
        // returning null therefore shows no call was made. The old value is restored in finally
        // for later tests.
        System.setProperty("dordera.api", "http://127.0.0.1:1/")
        try {
            container.tokens.clearSession()
            assertNull(container.auth.restore())
        } finally {
            System.setProperty("dordera.api", api)
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIns() {
            ApiStandIn.start()
            AndroidKeyStoreStandIn.install()
        }
    }
}
