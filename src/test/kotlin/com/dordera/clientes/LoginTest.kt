package com.dordera.clientes

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertNull
import org.junit.Test

class LoginTest : AppTestBase() {
    /**
     * Finds a field by its label text, so that label must appear only once on screen.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    @Test
    fun signInFromOrdersTabShowsTheOrders() {
        clickText("Pedidos")
        clickText("Iniciar sesión")
        type("Correo", "luis@example.com")
        type("Contraseña", "secreto123")
        clickText("Ingresar")
        // Order 1001 in the seed data belongs to Luis, so it appears under his session.
        waitForText("Pedido #1001")
    }

    @Test
    fun registerCreatesTheAccount() {
        clickText("Perfil")
        clickText("Iniciar sesión")
        clickText("No tengo cuenta, registrarme")
        type("Nombre", "Marta Ruiz")
        type("Correo", "marta@example.com")
        type("Teléfono", "04125550000")
        type("Contraseña", "clave456")
        clickText("Crear cuenta")
        waitForText("marta@example.com")
        // The name is checked in the view model's user, since the screen is only checked for the
        // email.
        compose.waitUntil { vm.state.value.user?.name == "Marta Ruiz" }
    }

    @Test
    fun wrongPasswordShowsTheServerError() {
        clickText("Perfil")
        clickText("Iniciar sesión")
        type("Correo", "ana@example.com")
        type("Contraseña", "otra")
        clickText("Ingresar")
        waitForText("Correo o contraseña incorrectos")
        assertNull(vm.state.value.user)
    }

    @Test
    fun aCancelledCheckoutDoesNotComeBackOnALaterSignIn() {
        // Waits for products so first() has something to add.
        compose.waitUntil(10_000) { vm.state.value.products.isNotEmpty() }
        compose.runOnIdle { vm.addToCart(vm.state.value.products.first()) }
        clickText("Carrito")
        // Checkout while signed out leads to the sign-in form, and going back leaves that
        // checkout.
        clickText("Habilitar compra · Checkout")
        waitForText("Ingresar")
        compose.onNodeWithContentDescription("Volver").performClick()
        clickText("Perfil")
        clickText("Iniciar sesión")
        type("Correo", "luis@example.com")
        type("Contraseña", "secreto123")
        clickText("Ingresar")
        waitForText("Cerrar sesión")
        // After signing in from the profile, no checkout screen opens.
        compose.onAllNodesWithText("Confirmar pedido").assertCountEquals(0)
    }

    @Test
    fun theSignInFormStartsFromTheLastEmail() {
        signIn("luis@example.com")
        clickText("Perfil")
        clickText("Cerrar sesión")
        clickText("Salir")
        clickText("Iniciar sesión")
        // After sign-out, the email field is filled with the last signed-in account.
        compose.onNodeWithText("Correo").assertTextContains("luis@example.com")
    }
}
