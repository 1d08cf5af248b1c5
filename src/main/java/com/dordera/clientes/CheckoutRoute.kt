package com.dordera.clientes

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordera.clientes.ui.CheckoutScreen

/**
 * Checkout del cliente final:
 *   - SIN destino de checkout: volver al destino anterior.
 *   - Sin sesión: guarda el slug del checkout pendiente y manda al login.
 *   - Con sesión: muestra CheckoutScreen.
 */
class CheckoutRoute(
    val vm: AppViewModel,
    val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val state by vm.state.collectAsStateWithLifecycle()
        val targetSlug = state.checkoutStoreSlug

        // SIN destino de checkout: compra imposible → volver atrás.
        if (targetSlug == null) {
            // Navigating is a side effect, so it runs in LaunchedEffect instead of during
            // composition.
            LaunchedEffect(Unit) { nav.popBackStack() }
            return
        }

        // Sin sesión → al login (guardando el slug del checkout pendiente).
        if (state.user == null) {
            LaunchedEffect(Unit) {
                // Storing the slug first lets LoginRoute return to checkout after sign-in.
                // Checkout is popped so Back from login does not reopen it.
                vm.requestCheckout(targetSlug)
                nav.navigate("login") { popUpTo("checkout") { inclusive = true } }
            }
            return
        }

        CheckoutScreen(
            state = state, vm = vm,
            onBack = { nav.popBackStack() },
            onConfirmed = { id ->
                nav.navigate("order/$id") {
                    // Keeps home but drops checkout, so Back from the order never returns to it.
                    popUpTo("home")
                    launchSingleTop = true
                }
            },
            onBackToShop = {
                nav.navigate("home") { popUpTo("home") { inclusive = false }; launchSingleTop = true }
            }
        )
    }
}
