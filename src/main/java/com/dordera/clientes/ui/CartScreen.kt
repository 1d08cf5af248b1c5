/*
 * Renders the shopping cart. With no lines it shows an empty state and a browse button. Otherwise
 * it shows a scrolling list of lines grouped by store, above a fixed footer with the totals and a
 * checkout button. One grouping by storeSlug drives the section headers, the footer wording and
 * the store picker dialog, because checkout is started for one store slug at a time. Quantity
 * changes and removals go back to AppViewModel by line key, and the only local state is the dialog
 * flag. The shipping helper charges costUsd in "paid" mode, and in "free" mode only below a
 * positive freeFromUsd: with a threshold of 50 and a cost of 5, a subtotal of 30 pays 5 and a
 * subtotal of 50 pays 0.
 */
package com.dordera.clientes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dordera.clientes.AppUiState
import com.dordera.clientes.AppViewModel
import com.dordera.clientes.data.CartLine
import com.dordera.clientes.data.DeliveryDto

/** Costo de envío según la configuración de la tienda, frente al subtotal del carrito. */
fun costoEnvio(delivery: DeliveryDto, subtotal: Double): Double =
    when (delivery.mode) {
        "paid" -> delivery.costUsd
        "free" -> if (delivery.freeFromUsd > 0.0 && subtotal < delivery.freeFromUsd) delivery.costUsd else 0.0
        else -> 0.0
    }

/**
 * Reads cart, subtotalUsd and cartCount from state and never changes them itself; each change goes
 * through vm, and the new state recomposes the screen. onCheckout gets the slug of the store whose
 * lines are to be paid, and onBrowse is used only by the empty-state button.
 */
@Composable
fun CartScreen(
    state: AppUiState,
    vm: AppViewModel,
    onCheckout: (String) -> Unit,
    onBrowse: () -> Unit,
) {
    // Opens and closes the store picker dialog. remember keeps it across recompositions, but not
    // across configuration changes, because it is not saved with rememberSaveable.
    var elegirTienda by remember { mutableStateOf(false) }

    // groupBy keeps stores in the order their first line appears in the cart, and keeps cart order
    // within each group: lines from stores A, B, A give [(A, [a1, a2]), (B, [b1])]. toList turns
    // the map into pairs that can be destructured and read with firstOrNull.
    val grupos = state.cart.groupBy { it.storeSlug }.toList()

    // Early return, so the list, footer and dialog below are built only when the cart has at least
    // one line; past this point grupos is never empty.
    if (state.cart.isEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            EmptyState(
                "Tu carrito está vacío",
                "Agrega productos del marketplace para continuar.",
            )
            Button(
                onClick = onBrowse,
                shape = MaterialTheme.shapes.medium,
            ) { Text("Explorar catálogo") }
        }
        return
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) gives the list whatever height the footer leaves, so the footer stays pinned
        // at the bottom while the lines scroll.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Tu carrito",
                        style = MaterialTheme.typography.headlineMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // clearCart empties the lines of every store, not only one group; once
                    // state.cart is empty, the early return switches the screen to the empty
                    // state.
                    TextButton(onClick = { vm.clearCart() }) {
                        Text("Vaciar", color = MaterialTheme.colorScheme.secondary)
                    }
                }
            }
            // Each store adds one header item followed by its own lines, so the list reads as
            // sections in the order of grupos.
            grupos.forEach { (slug, lineas) ->
                item(key = "tienda_$slug") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Storefront,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                        // The header takes the name from the group's first line, which always
                        // exists because groupBy never makes an empty group. A blank name shows as
                        // empty text here, while the dialog falls back to the slug.
                        Text(
                            lineas.firstOrNull()?.storeName.orEmpty(),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            "  ·  se paga por separado",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // The key joins slug and line key, so the same line from two stores gets two
                // distinct keys. The "line_" and "tienda_" prefixes stop item keys from clashing
                // with header keys, because LazyColumn rejects duplicate keys.
                items(lineas, key = { "line_${it.storeSlug}_${it.key}" }) { line ->
                    CartRow(
                        line = line,
                        onIncrease = { vm.increaseCart(line.key) },
                        onDecrease = { vm.decreaseCart(line.key) },
                        onRemove = { vm.removeFromCart(line.key) },
                    )
                }
            }
        }

        Surface(
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 3.dp,
            shadowElevation = 8.dp,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row {
                    Text("Subtotal", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.weight(1f))
                    // Subtotal and count come precomputed from state, not from grupos, so they
                    // cover all stores together even though checkout handles one store at a time.
                    Text(usd(state.subtotalUsd), fontWeight = FontWeight.SemiBold)
                }
                Row {
                    Text("Artículos", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.weight(1f))
                    Text(state.cartCount.toString())
                }
                Spacer(Modifier.height(6.dp))
                // With a single store the note says shipping is worked out in the next step; with
                // several stores it warns that each store is paid separately.
                Text(
                    if (grupos.size > 1) "Los productos de cada tienda se pagan por separado."
                    else "El costo de envío se calcula en el siguiente paso.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(12.dp))
                // With one store the button goes straight to checkout with that store's slug; with
                // several it opens the picker instead. grupos always has an entry here because of
                // the early return, so the empty-string fallback is not reached.
                Button(
                    onClick = {
                        if (grupos.size > 1) {
                            elegirTienda = true
                        } else {
                            onCheckout(grupos.firstOrNull()?.first ?: "")
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = MaterialTheme.shapes.medium,
                ) {
                    Icon(Icons.Default.Storefront, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        if (grupos.size > 1) "Elegir tienda · Checkout"
                        else "Habilitar compra · Checkout",
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }

    // Shows one clickable row per store. Tapping a row clears the flag and then calls onCheckout
    // with that row's slug, while Cerrar or a dismiss only clears the flag.
    if (elegirTienda) {
        AlertDialog(
            onDismissRequest = { elegirTienda = false },
            confirmButton = {
                TextButton(onClick = { elegirTienda = false }) { Text("Cerrar") }
            },
            title = { Text("Elige la tienda a tramitar") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "El carrito tiene productos de varias tiendas. Cada pedido se paga por separado.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    grupos.forEach { (slug, lineas) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    elegirTienda = false
                                    onCheckout(slug)
                                }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                // Falls back to the slug when the first line's storeName is blank,
                                // so every row has a label.
                                Text(
                                    lineas.firstOrNull()?.storeName?.ifBlank { slug } ?: slug,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                // Counts units, not lines: two lines with quantities 2 and 3 show
                                // "5 artículos".
                                Text(
                                    "${lineas.sumOf { it.quantity }} artículos",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            // The store's amount adds up each line's totalUsd, so it matches the
                            // line totals shown in the list for that store.
                            Text(
                                usd(lineas.sumOf { it.totalUsd }),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            },
        )
    }
}

/**
 * Shows one cart line as a card with a thumbnail, the name, the unit price in USD and Bs, a
 * quantity stepper, and a remove button above the line total. It only forwards taps to its three
 * callbacks, which the caller binds to the line key.
 */
@Composable
private fun CartRow(
    line: CartLine,
    onIncrease: () -> Unit,
    onDecrease: () -> Unit,
    onRemove: () -> Unit,
) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                // A blank imageUrl shows a faded cart icon instead of loading an image; the
                // clipped 64dp box keeps the same size either way.
                if (line.imageUrl.isNotBlank()) {
                    AsyncImage(
                        model = line.imageUrl,
                        contentDescription = line.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(
                        Icons.Default.ShoppingCart,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.35f),
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(line.name, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
                Text(
                    "${usd(line.unitUsd)} · ${bs(line.unitBs)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The stepper shows the line's current quantity and only reports taps; the
                    // changed value comes back through the next state from the view model.
                    CompactStepper(line.quantity, onIncrease, onDecrease)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                IconButton(onClick = onRemove) {
                    Icon(Icons.Default.Close, contentDescription = "Quitar", tint = MaterialTheme.colorScheme.secondary, modifier = Modifier.size(18.dp))
                }
                // Shows the totalUsd stored on the line instead of working out unitUsd times
                // quantity here.
                Text(usd(line.totalUsd), textAlign = TextAlign.End, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}
