package com.dordera.clientes

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.dordera.clientes.data.CreateOrderRequest
import com.dordera.clientes.data.OrderLineRequest
import kotlinx.coroutines.runBlocking
import org.junit.Test
import stubs.ApiStandIn

class OrdersChatTest : AppTestBase() {
    /** Ana's order of two packs of flour, placed through the repository the view model uses. */
    private fun createOrder(): Int = runBlocking {
        // Skips the UI so the test starts with a known order id and payment reference 004512.
        vm.getApplication<DorderaApp>().container.orders.create(
            CreateOrderRequest("bodega-central", listOf(OrderLineRequest(101, 10, 2.0)), "pickup", 0, "004512", "10:30"),
        ).orderId
    }

    @Test
    fun ordersListOpensDetail() {
        signIn()
        val id = createOrder()
        clickText("Pedidos")
        clickText("Pedido #$id")
        waitForText("Chat con la tienda")
        waitForText("Harina de maíz 1 kg x2")
        waitForText("Referencia de pago: 004512")
    }

    @Test
    fun notificationsFromTheProfileOpenTheOrder() {
        signIn()
        val id = createOrder()
        clickText("Perfil")
        clickText("Notificaciones")
        clickText("Pedido #$id · Bodega Central")
        waitForText("Referencia de pago: 004512")
    }

    @Test
    fun chatSendsAndShowsStoreReply() {
        signIn()
        val id = createOrder()
        // Opens the order detail through the view model instead of through the list.
        compose.runOnIdle { vm.openOrders(id) }
        clickText("Chat con la tienda")
        compose.waitUntil(10_000) { vm.state.value.chat != null }
        compose.onNode(hasSetTextAction()).performTextInput("Hola, ¿ya salió?")
        clickText("Enviar")
        // Waits until the sent message is in the chat state before checking the screen.
        compose.waitUntil(10_000) { vm.state.value.chat?.messages?.size == 1 }
        // The field is cleared, so the only node with the text is the sent message.
        compose.onNodeWithText("Hola, ¿ya salió?").assertExists()

        ApiStandIn.addStoreMessage(vm.state.value.chat!!.conversation.id, "Va en camino")
        compose.runOnIdle { vm.refreshChat() }
        waitForText("Va en camino")
    }

    @Test
    fun anotherUsersOrderIsNotShown() {
        signIn()
        clickText("Pedidos")
        waitForText("Aún no tienes pedidos")
        // Pedido 1001 es de Luis.
        compose.runOnIdle { vm.openOrders(1001) }
        // The order is not served for Ana, so the detail shows an error with a retry button.
        waitForText("Pedido no encontrado")
        waitForText("Reintentar")
    }
}
