/*
 * Lists the signed-in user's orders as cards, loading them through the view model and reading
 * orders and ordersLoading back from the shared app state. A signed-out user sees a prompt whose
 * button calls onSignIn. Otherwise one of three states is shown: a full-screen spinner while
 * loading, an empty message, or a title followed by one row per order. Taps report the order id
 * through onOpen, so navigation is left to the caller.
 */
package com.dordera.clientes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dordera.clientes.AppUiState
import com.dordera.clientes.AppViewModel

/**
 * Signed out, onSignIn takes the shopper to sign in; onOpen receives the id of the tapped order.
 */
@Composable
fun OrdersScreen(
    state: AppUiState,
    vm: AppViewModel,
    onSignIn: () -> Unit,
    onOpen: (Int) -> Unit,
) {
    // loadOrders does nothing without a user, so this also loads right after signing in.
    LaunchedEffect(state.user) { vm.loadOrders() }

    // Returning here keeps the state branches below from running without a user.
    if (state.user == null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            EmptyState(
                "Inicia sesión para ver tus pedidos",
                "Tus pedidos aparecerán aquí.",
            )
            Button(onClick = onSignIn, shape = MaterialTheme.shapes.medium) { Text("Iniciar sesión") }
        }
        return
    }

    val orders = state.orders
    // Loading is tested first, so during any reload the whole list is replaced by the spinner,
    // even when orders are already present.
    when {
        state.ordersLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // Reached only after loading has finished with no orders.
        orders.isEmpty() -> Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            EmptyState(
                "Aún no tienes pedidos",
                "Cuando compres, tus pedidos aparecerán aquí.",
            )
        }
        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { Text("Mis pedidos", style = MaterialTheme.typography.headlineMedium) }
            // Rows are addressed by index from 0 to orders.size - 1. The key, the content type and
            // the row content are all built from this same orders snapshot, so the indices refer
            // to one list.
            items(
                orders.size,
                key = ItemKey(OrderIdKey(), orders),
                contentType = ItemContentType(ItemsDefaultContentType(), orders),
            ) { i ->
                with(OrderItemContent(orders, onOpen)) { Content(i) }
            }
        }
    }
}
