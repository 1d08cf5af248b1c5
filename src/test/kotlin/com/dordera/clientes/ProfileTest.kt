package com.dordera.clientes

import android.hardware.biometrics.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.dordera.clientes.push.PushService
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.ApiStandIn

class ProfileTest : AppTestBase() {
    @Test
    fun logoutThroughTheDialogClearsUserAndCart() {
        signIn()
        compose.waitUntil(10_000) { vm.state.value.products.isNotEmpty() }
        compose.runOnIdle { vm.addToCart(vm.state.value.products.first()) }
        // Sessions open now; after logout the server should have one fewer.
        val sessions = ApiStandIn.activeSessions("ana@example.com")
        clickText("Perfil")
        clickText("Cerrar sesión")
        // Cancelling the dialog keeps the user signed in.
        clickText("Cancelar")
        assertNotNull(vm.state.value.user)
        clickText("Cerrar sesión")
        clickText("Salir")
        compose.waitUntil { vm.state.value.user == null && vm.state.value.cart.isEmpty() }
        compose.waitUntil { ApiStandIn.activeSessions("ana@example.com") == sessions - 1 }
        waitForText("Iniciar sesión")
    }

    @Test
    fun lockUsePasswordEndsTheSessionSoThePasswordIsAsked() {
        signIn()
        val sessions = ApiStandIn.activeSessions("ana@example.com")
        // Turns the lock on, makes biometrics report as available and recreates the activity so it
        // starts behind the lock screen.
        compose.runOnIdle { vm.setBiometricEnabled(true) }
        Shadow.extract<ShadowBiometricManager>(compose.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        compose.activityRule.scenario.recreate()
        waitForText("dordeRa bloqueado")
        compose.waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Choosing the negative button signs the user out, ends the server session and turns the
        // lock off.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Usar contraseña")
        compose.waitUntil { vm.state.value.user == null }
        compose.waitUntil { ApiStandIn.activeSessions("ana@example.com") == sessions - 1 }
        assertFalse(vm.biometricEnabled.value)
        clickText("Perfil")
        waitForText("Iniciar sesión")
    }

    @Test
    fun tokenFromOnNewTokenIsRegisteredAfterSignIn() {
        // A minimal FirebaseApp so the push service can run. It is deleted in finally so it does
        // not carry into later tests.
        val options = FirebaseOptions.Builder().setApplicationId("1:1:android:1").setProjectId("p").setApiKey("k").build()
        val app = FirebaseApp.initializeApp(compose.activity, options)
        try {
            // The token arrives while signed out, and must be registered for Ana once she signs
            // in.
            Robolectric.setupService(PushService::class.java).onNewToken("tok-1")
            clickText("Perfil")
            clickText("Iniciar sesión")
            compose.onNodeWithText("Correo").performTextInput("ana@example.com")
            compose.onNodeWithText("Contraseña").performTextInput("secreto123")
            clickText("Ingresar")
            compose.waitUntil(30_000) { compose.runOnIdle { "tok-1" in ApiStandIn.pushTokens("ana@example.com") } }
        } finally {
            app.delete()
        }
    }
}
