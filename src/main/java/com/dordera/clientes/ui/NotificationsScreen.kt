/*
 * Turns the user's orders into a notification feed. Each order becomes a row with its number,
 * store, status and date, and tapping a row navigates to that order's route. Loading is triggered
 * here through the view model, and the screen reads the result back from the shared app state,
 * using ordersLoading to drive a progress bar and an empty message. Signed-out users get a prompt
 * and a button to the login route instead of the list.
 */
package com.dordera.clientes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.dordera.clientes.AppUiState
import com.dordera.clientes.AppViewModel

/** The signed-in user's orders, newest first, as updates; each opens its order. */
@Composable
fun NotificationsScreen(state: AppUiState, vm: AppViewModel, nav: NavHostController) {
    // Keyed on the user, so the load reruns whenever the signed-in user changes, including the
    // moment someone signs in while this screen is shown.
    LaunchedEffect(state.user) { vm.loadOrders() }

    // The return below ends composition here, so no sorting or list is built for a signed-out
    // user.
    if (state.user == null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            EmptyState(
                "Inicia sesión para ver tus notificaciones",
                "Aquí verás las novedades de tus pedidos.",
            )
            Button(onClick = { nav.navigate("login") }, shape = MaterialTheme.shapes.medium) { Text("Iniciar sesión") }
        }
        return
    }

    // Las fechas vienen como "yyyy-MM-dd HH:mm:ss", así que ordenar el texto ordena por fecha.
    val ordenados = state.orders.sortedByDescending { it.createdAt }
    // Progress is a thin bar in the header rather than a full-screen spinner, so previously loaded
    // orders stay listed while a reload runs.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
    ) {
        item {
            Text("Notificaciones", style = MaterialTheme.typography.headlineMedium)
            if (state.ordersLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The empty message waits until loading ends, so a first load still in flight does not
            // flash "Sin notificaciones".
            if (!state.ordersLoading && ordenados.isEmpty()) {
                EmptyState("Sin notificaciones", "Las novedades de tus pedidos aparecerán aquí.")
            }
        }
        // Each row builds its route from the order id; for example, id 42 navigates to "order/42".
        items(ordenados) { o ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { nav.navigate("order/${o.id}") }
                    .padding(vertical = 10.dp),
            ) {
                Text("Pedido #${o.id} · ${o.storeName}", fontWeight = FontWeight.SemiBold)
                Text("Estado: ${o.status}", color = MaterialTheme.colorScheme.primary)
                Text(
                    o.createdAt,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // A divider follows every row, the last one included.
            HorizontalDivider()
        }
    }
}
