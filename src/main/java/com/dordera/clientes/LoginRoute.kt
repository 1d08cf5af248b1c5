package com.dordera.clientes

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordera.clientes.ui.LoginScreen

/** Pantalla de ingreso/registro. */
class LoginRoute(val vm: AppViewModel, val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val state by vm.state.collectAsStateWithLifecycle()
        // Al cambiar el usuario (login completado) se sale de esta pantalla:
        // al checkout pendiente si lo hay, si no al destino anterior.
        LaunchedEffect(state.user) {
            // The effect also runs on first composition, so arriving here already signed in leaves
            // at once.
            if (state.user != null) {
                if (vm.consumePendingCheckout() != null) {
                    // Login is removed from the stack, so Back from checkout never returns here.
                    nav.navigate("checkout") { popUpTo("login") { inclusive = true } }
                } else {
                    nav.popBackStack()
                }
            }
        }
        LoginScreen(state, vm) {
            // Cancelar el flujo de checkout
            vm.clearPendingCheckout()
            // Volver al destino anterior.
            nav.popBackStack()
        }
    }
}
