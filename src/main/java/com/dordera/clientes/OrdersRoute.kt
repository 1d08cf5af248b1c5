/*
 * Shows the orders screen from an AppUiState snapshot given at construction, sending sign-in to
 * the login destination and opening an order at "order/{id}".
 */
package com.dordera.clientes

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dordera.clientes.ui.OrdersScreen

class OrdersRoute(val state: AppUiState, val vm: AppViewModel, val nav: NavHostController) {
    /**
     * Navigation adds no popUpTo, so Back from login or an order returns to this list.
     */
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) = OrdersScreen(
        state = state,
        vm = vm,
        onSignIn = { nav.navigate("login") },
        onOpen = { id -> nav.navigate("order/$id") }
    )
}
