/*
 * Shows one order in full after fetching it through vm.loadOrder, which returns a Result. While
 * the Result is pending the screen shows a spinner; on failure it shows the error with a retry
 * button. On success it lists the order header, each product line, the optional address, totals in
 * three currencies and a button that opens the store chat. The fetched result lives in local state
 * keyed by the order id, and a retry counter re-keys the load effect so the same id can be fetched
 * again.
 */
package com.dordera.clientes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dordera.clientes.AppUiState
import com.dordera.clientes.AppViewModel
import com.dordera.clientes.data.OrderDetailData
import java.util.Locale

/**
 * Loads the order itself with vm.loadOrder; onChat is called after vm.openChat to show the chat.
 */
@Composable
fun OrderDetailScreen(
    id: Int,
    state: AppUiState,
    vm: AppViewModel,
    onChat: () -> Unit,
) {
    // Keyed by id, so opening a different order starts from null (the spinner) instead of showing
    // the previous order's data.
    var result by remember(id) { mutableStateOf<Result<OrderDetailData>?>(null) }
    // Cambiar el contador relanza la carga (botón Reintentar).
    var intentos by remember { mutableIntStateOf(0) }
    // Runs again when either the id or the retry counter changes. Clearing result first makes a
    // retry show the spinner until the new Result arrives.
    LaunchedEffect(id, intentos) {
        result = null
        result = vm.loadOrder(id)
    }

    val r = result
    if (r == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // getOrElse is inline, so the return inside its block leaves the whole composable after
    // drawing the error view; the code below runs only on success.
    val data = r.getOrElse { t ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A failure without a message gets a generic text instead.
            Text(t.message ?: "Ocurrió un error", color = MaterialTheme.colorScheme.error)
            // Incrementing the counter is the only retry path; it re-triggers the effect above
            // with the same id.
            Button(onClick = { intentos++ }, shape = MaterialTheme.shapes.medium) { Text("Reintentar") }
        }
        return
    }
    val order = data.order

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item {
            Text("Pedido #${order.id}", style = MaterialTheme.typography.headlineMedium)
            Text("Estado: ${order.status}", color = MaterialTheme.colorScheme.primary)
            Text("Fecha: ${order.createdAt}")
            Text("Entrega: ${order.deliveryType}")
            Text("Referencia de pago: ${order.paymentReference}")
            // Prefers the store record's name and falls back to the order's own storeName only
            // when that is blank.
            Text("Tienda: ${data.store.name.ifBlank { order.storeName }}")
            HorizontalDivider()
            Text("Productos", fontWeight = FontWeight.SemiBold)
        }
        // Quantity 2.0 prints as "x2" while 1.5 keeps "x1.5"; each line's price goes through usd.
        items(data.items) { item ->
            // Las cantidades enteras se muestran sin decimales.
            val cantidad = if (item.quantity % 1.0 == 0.0) item.quantity.toInt().toString() else item.quantity.toString()
            Row(Modifier.fillMaxWidth()) {
                Text("${item.name} x$cantidad", modifier = Modifier.weight(1f))
                Text(usd(item.priceUsd))
            }
        }
        item {
            HorizontalDivider()
            // The address block and its trailing divider appear only when the order has an
            // address, and the reference line is further skipped when blank.
            data.address?.let {
                Text("Dirección", fontWeight = FontWeight.SemiBold)
                Text(it.address)
                if (it.reference.isNotBlank()) Text(it.reference, color = MaterialTheme.colorScheme.onSurfaceVariant)
                HorizontalDivider()
            }
            Row(Modifier.fillMaxWidth()) {
                Text("Total", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text(usd(order.totalUsd), fontWeight = FontWeight.SemiBold)
            }
            // The bold USD total comes first. Bolívares and pesos follow as secondary lines, all
            // with two decimals in US format.
            Text(bs(order.totalBs), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(String.format(Locale.US, "COP %.2f", order.totalCop), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // openChat runs first, with the id this screen was opened for, and only then does
            // onChat move to the chat.
            Button(
                onClick = {
                    vm.openChat(id)
                    onChat()
                },
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
            ) { Text("Chat con la tienda") }
        }
    }
}
