package com.dordera.clientes

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.test.platform.app.InstrumentationRegistry
import com.dordera.clientes.data.CreateOrderRequest
import com.dordera.clientes.data.OrderLineRequest
import com.dordera.clientes.push.PushService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AppShellTest : AppTestBase() {
    @Test
    fun startReachesTheMarketplaceCatalogue() {
        waitForText("Todo tu barrio en un solo lugar")
        waitForText("Bodega Central")
        waitForText("Harina de maíz 1 kg")
        waitForText("20 productos")
    }

    @Test
    fun notificationPermissionIsAskedOnceSignedIn() {
        waitForText("20 productos")
        // No permission request exists before sign-in, which ties the later request to the
        // session.
        assertNull(shadowOf(compose.activity).lastRequestedPermission)
        signIn()
        compose.waitUntil { shadowOf(compose.activity).lastRequestedPermission != null }
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.toList(),
        )
    }

    @Test
    fun pushMessageIsNotifiedAndItsTapOpensTheOrder() {
        signIn()
        // Creates the order straight through the container's repository, so a real order id exists
        // for the push data to point at.
        val order = runBlocking {
            (compose.activity.application as DorderaApp).container.orders.create(
                CreateOrderRequest("panaderia-sol", listOf(OrderLineRequest(301, 30, 1.0)), "pickup", 0, "123", "10:00"),
            )
        }
        val push = Robolectric.setupService(PushService::class.java)
        // The title and orden_id data keys are what the posted notification's title and its tap
        // target come from.
        push.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("titulo", "Pedido en camino")
            putString("orden_id", order.orderId.toString())
        }))

        val manager = compose.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails the test if no notification or more than one was posted.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("Pedido en camino", shadowOf(posted).contentTitle)
        // savedIntent is the Intent wrapped by the notification's PendingIntent. Passing it to
        // onNewIntent acts as a tap while the activity is already running.
        val tap = shadowOf(posted.contentIntent).savedIntent
        compose.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tap)
        }
        waitForText("Pedido #${order.orderId}")
    }
}
