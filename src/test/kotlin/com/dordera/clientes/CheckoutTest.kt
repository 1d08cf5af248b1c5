/*
 * Checkout tests that run the screens' coroutines on Dispatchers.Main. A cart spanning two stores
 * is ordered store by store, and a payment reference is required before confirming. A new address
 * is saved through the dialog using a fixed GPS fix and geocoder answer. costoEnvio's fee rules
 * are checked directly.
 */
package com.dordera.clientes

import android.Manifest
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dordera.clientes.data.DeliveryDto
import com.dordera.clientes.ui.costoEnvio
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

class CheckoutTest : AppTestBase(Dispatchers.Main) {

    /**
     * Needs the first 20 products loaded, because each id is looked up in the state's product
     * list, where first() throws if the id is missing.
     */
    private fun checkoutWith(vararg ids: Int) {
        signIn()
        compose.waitUntil(10_000) { vm.state.value.products.size >= 20 }
        // The cart's preferences outlive a test here, so it starts from empty.
        compose.runOnIdle {
            vm.clearCart()
            ids.forEach { id -> vm.addToCart(vm.state.value.products.first { it.id == id }) }
        }
        clickText("Carrito")
        // With more than one product added, the cart button reads "Elegir tienda" instead of
        // "Habilitar compra".
        clickText(if (ids.size > 1) "Elegir tienda · Checkout" else "Habilitar compra · Checkout")
    }

    // Scrolls the checkout's column first, so the click lands on the node and not on the tab bar.
    private fun tap(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Matches only the editable node whose text includes the label, so a plain label elsewhere is
     * skipped.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    @Test
    fun ordersFromTheCartToTheDetailAndThenTheNextStore() {
        checkoutWith(101, 201)
        // hasClickAction picks the store choice and skips other nodes that only show the store
        // name.
        compose.onNode(hasText("Bodega Central") and hasClickAction()).performClick()
        waitForText("Confirmar pedido")
        // Paid delivery to Ana's primary address: 1.20 + 2.50.
        waitForText("$3.70")
        tap("Transferencia")
        // Confirming Transferencia with no reference is refused with a prompt to add one.
        tap("Confirmar pedido")
        waitForText("Indica la referencia del pago")
        type("Referencia del pago", "778899")
        tap("Confirmar pedido")
        // After the first order, the other store's items are still in the cart.
        clickText("Pagar siguiente tienda")
        waitForText("Frutas La Esquina")
        // Pickup instead of delivery, shown later on the detail as "Entrega: pickup".
        tap("Retiro en tienda")
        type("Referencia del pago", "112233")
        tap("Confirmar pedido")
        waitForText("Referencia de pago: 112233")
        waitForText("Entrega: pickup")
        // Orders for both stores were placed, so the cart count is back to zero.
        assertEquals(0, vm.state.value.cartCount)
    }

    /** The device's geocoder: Robolectric's own answers per instance, which the app creates itself. */
    @Implements(Geocoder::class)
    class FixedGeocoder {
        /**
         * Returns the same address for any coordinates.
         */
        @Implementation
        fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> =
            listOf(Address(Locale("es")).apply { adminArea = "Miranda"; subAdminArea = "Municipio Baruta"; locality = "Baruta" })
    }

    // Wider than 320dp, a text field in a dialog never gets idle under Robolectric (its issue 8460).
    @Test
    @Config(qualifiers = "w320dp-h914dp-xhdpi", shadows = [FixedGeocoder::class])
    fun savesANewAddressThroughTheDialog() {
        checkoutWith(101)
        // Grants location and sets the GPS provider's last known fix, which "Usar mi ubicación"
        // then shows.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(compose.activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 10.48; longitude = -66.85 },
        )
        tap("Nueva dirección")
        // Saving the empty form first shows the validation message.
        clickText("Guardar")
        waitForText("Completa nombre, teléfono, dirección, estado y municipio")
        tap("Usar mi ubicación")
        // Coordinates are shown with five decimals.
        waitForText("10.48000, -66.85000")
        // Matched by the locality when the sub-admin area is not a municipio of the geo data.
        waitForText("Miranda · Baruta")
        type("Nombre", "Ana Pérez")
        type("Teléfono", "04141234567")
        type("Dirección", "Calle 5, casa 3")
        // Another estado clears the municipio, which is then picked by hand.
        tap("Estado")
        clickText("Carabobo")
        // The separator with nothing after it is the municipio left blank.
        waitForText("Carabobo · ")
        tap("Municipio")
        clickText("Valencia")
        clickText("Guardar")
        waitForText("Ana Pérez · Calle 5, casa 3, Valencia")
        // The new address comes first in the list and is marked primary.
        val nueva = vm.state.value.addresses.first()
        assertEquals(listOf("Carabobo", "Valencia"), listOf(nueva.state, nueva.municipality))
        assertEquals(10.48, nueva.lat!!, 1e-9)
        assertEquals(true, nueva.isPrimary)
    }

    @Test
    fun costoEnvioFollowsTheStoreMode() {
        // With mode none there is no fee, even when a cost is set. With paid the fee is always
        // costUsd, since freeFromUsd is ignored (10 ≥ 5 still pays 3). With free, a subtotal below
        // freeFromUsd pays costUsd (19.99 < 20 pays 3). It is zero at or above the threshold
        // (20.0), and zero when no threshold is given.
        assertEquals(0.0, costoEnvio(DeliveryDto(mode = "none", costUsd = 3.0), 10.0), 0.0)
        assertEquals(3.0, costoEnvio(DeliveryDto(mode = "paid", costUsd = 3.0, freeFromUsd = 5.0), 10.0), 0.0)
        assertEquals(3.0, costoEnvio(DeliveryDto(mode = "free", costUsd = 3.0, freeFromUsd = 20.0), 19.99), 0.0)
        assertEquals(0.0, costoEnvio(DeliveryDto(mode = "free", costUsd = 3.0, freeFromUsd = 20.0), 20.0), 0.0)
        assertEquals(0.0, costoEnvio(DeliveryDto(mode = "free", costUsd = 3.0), 10.0), 0.0)
    }
}
