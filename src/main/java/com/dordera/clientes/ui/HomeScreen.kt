/*
 * Renders the shop home: a hero image pinned behind a two-column lazy grid whose painted
 * background behaves like a sheet sliding up over it. The grid's first item, "heroSpacer", is a
 * transparent gap, and its bottom edge in the viewport is read into sheetTopPx, which decides
 * where the sheet background starts and whether the back-home button shows. A snapshotFlow over
 * the same grid state calls vm.loadMore() as the last items come into view. Products, categories,
 * store stories, error and empty states all come from AppUiState, and taps are forwarded to
 * AppViewModel. BiometricBanner offers fingerprint login and removes itself once it is enabled.
 */
package com.dordera.clientes.ui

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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dordera.clientes.AppUiState
import com.dordera.clientes.AppViewModel
import com.dordera.clientes.BiometricAuth

// El hero queda fijo al fondo y la parrilla (con su propio fondo) sube
// tapándolo al scrollear, como un bottom sheet.

@Composable
fun HomeScreen(
    state: AppUiState,
    vm: AppViewModel,
    onOpenCart: () -> Unit,
) {
    val store = state.store
    // One grid state is shared by the grid, both derived values and the paging effect, so all of
    // them see the same scroll position.
    val gridState = rememberLazyGridState()
    val heroHeight = 240.dp
    // At rest the sheet starts 200dp down, so the grid background covers the bottom 40dp of the
    // 240dp hero.
    val sheetBase = 200.dp
    val hasHero = state.hero != null

    // Superficie del panel = fondo del tema, con el borde superior redondeado.
    val sheetColor = MaterialTheme.colorScheme.background
    // Top del panel (px) = borde inferior del item "heroSpacer";
    // -1 cuando ese item ya no está visible.
    val sheetTopPx = remember {
        // derivedStateOf makes readers (drawBehind, showBackHome) react only when the computed top
        // actually changes. offset.y is relative to the viewport, so at density 2.625 the 525px
        // spacer scrolled up by 80px gives a top of -80 + 525 = 445.
        derivedStateOf {
            gridState.layoutInfo.visibleItemsInfo
                .firstOrNull { it.key == "heroSpacer" }
                ?.let { (it.offset.y + it.size.height).toFloat() }
                ?: -1f
        }
    }
    // Volver al inicio: visible mientras el hero asoma sobre el panel.
    val showBackHome by remember {
        derivedStateOf {
            // The 0.5 threshold covers both the -1 sentinel (spacer scrolled away or absent) and a
            // spacer whose bottom sits right at the grid's top edge.
            sheetTopPx.value > 0.5f
        }
    }
    // Paginación infinita: pide la siguiente página cuando asoman los últimos items.
    LaunchedEffect(gridState) {
        // snapshotFlow only emits when the Boolean changes, so loadMore runs on each transition to
        // true, not on every scroll frame. With 30 items in total, a last visible index of 26
        // gives 26 >= 26, which is true. Header items count toward totalItemsCount too, and a
        // layout with 3 or fewer items is true at once.
        snapshotFlow {
            val info = gridState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: -1) >= info.totalItemsCount - 4
        }.collect { if (it) vm.loadMore() }
    }
    // clipToBounds keeps the hero and the sheet's drawing inside this box.
    Box(modifier = Modifier.fillMaxSize().clipToBounds(), contentAlignment = Alignment.TopStart) {
        // Hero del fondo: el del marketplace o, dentro de una tienda, el
        // de la tienda con su nombre/categoría/reputación.
        if (state.hero != null) {
            // A null store means the general catalogue, so the marketplace hero is shown;
            // otherwise the hero shows the store's details.
            if (store == null) {
                MarketplaceHero(state.hero, heroHeight, 46.dp)
            } else {
                StoreHero(
                    state.hero,
                    store.name,
                    store.category,
                    store.reputationPct,
                    store.reputationTotal,
                    height = heroHeight,
                    overlap = 46.dp,
                )
            }
        }

        // Parrilla = el panel. Arranca bajo el hero y lo tapa al scrollear.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize().drawBehind {
                // Pinta el fondo desde el top del panel hasta abajo; sin
                // medida (hero fuera de pantalla) pinta todo.
                val top = sheetTopPx.value
                // r is used both as the corner radius and as the extra height that pushes the
                // lower rounded corners off screen.
                val r = 24.dp.toPx()
                // This branch also runs when there is no hero, because no spacer exists and the
                // top stays at -1, so the whole grid gets the background.
                if (top <= 0.5f) {
                    drawRect(sheetColor)
                } else {
                    // Borde superior redondeado; se extiende r por debajo
                    // para que el redondeo inferior no se vea.
                    drawRoundRect(
                        color = sheetColor,
                        topLeft = Offset(0f, top),
                        size = Size(size.width, size.height - top + r),
                        cornerRadius = CornerRadius(r, r),
                    )
                }
            },
            state = gridState,
            contentPadding = PaddingValues(bottom = 80.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
        // Hueco transparente sobre el hero; su borde inferior marca el top del panel.
        if (hasHero) {
            // This key must match the string searched for in sheetTopPx; if either one changes on
            // its own, the sheet stops tracking the hero.
            item(key = "heroSpacer", span = { GridItemSpan(maxLineSpan) }) {
                Spacer(Modifier.fillMaxWidth().height(sheetBase))
            }
        }

        // The offline notice only shows in the general catalogue, and retrying calls bootstrap()
        // rather than loadMore().
        if (state.storeError != null && store == null) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Surface(shape = CircleShape, color = Color(0xFFE83A2F)) {
                            IconButton(onClick = { vm.bootstrap() }, modifier = Modifier.size(40.dp)) {
                                Icon(
                                    Icons.Default.Refresh,
                                    contentDescription = "Reintentar",
                                    tint = Color.White,
                                )
                            }
                        }
                        Text(
                            "Sin conexión a internet",
                            modifier = Modifier.padding(top = 10.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFFE83A2F),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }

        // Historias de las tiendas, solo en el catálogo general.
        if (store == null && state.stores.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                LazyRow(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                    contentPadding = PaddingValues(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Lazy list keys must be unique, so two stores with the same slug would make
                    // the row throw.
                    items(state.stores, key = { it.slug }) { s ->
                        StoryRing(
                            img = s.logoUrl,
                            label = s.name,
                            active = false,
                            onClick = { vm.setStoreSlug(s.slug) },
                        )
                    }
                }
            }
        }

        item(span = { GridItemSpan(maxLineSpan) }) {
            // This item is always added, even when the banner draws nothing, so it still counts in
            // the paging threshold.
            BiometricBanner(vm, state.user != null, Modifier.padding(horizontal = 12.dp))
        }

        if (state.categories.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Tapping a category only tells the view model; this list does not mark which
                    // category is selected.
                    items(state.categories) { c ->
                        TextButton(onClick = { vm.selectCategory(c.id) }) { Text(c.name) }
                    }
                }
            }
        }

        // Contador de productos justo sobre la parrilla.
        item(span = { GridItemSpan(maxLineSpan) }) {
            // The count is the size of the products loaded so far, so it grows as loadMore appends
            // pages.
            Text(
                "${state.products.size} productos",
                modifier = Modifier.padding(horizontal = 14.dp),
                style = MaterialTheme.typography.titleSmall,
            )
        }

        // Claves con prefijo "p:" para no chocar con las de los demás items.
        itemsIndexed(
            state.products,
            key = { _, p -> "p:${p.id}" },
        ) { _, p ->
            ProductCard(
                name = p.name,
                price = p.priceUsd,
                imgUrl = p.imageUrl,
                modifier = Modifier.clickable { vm.addToCart(p) },
            )
        }
        // Footer "Cargando…" y estado vacío dentro de la parrilla.
        if (state.productsLoading && state.products.isNotEmpty()) {
            // The spinner footer needs at least one product, so the first load shows no spinner
            // inside the grid.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
        // The empty message is held back while loading and while there is a store error, so it
        // never shows next to the offline notice.
        if (!state.productsLoading && state.products.isEmpty() && state.storeError == null) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    "No hay productos.",
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        }
        }

        // Atajo de vuelta: ícono "hogar" arriba a la derecha dentro de una tienda.
        if (store != null && showBackHome) {
            // The button needs both a selected store and the hero still showing, so it hides once
            // the sheet covers the hero.
            Surface(
                modifier = Modifier.align(Alignment.TopEnd).padding(12.dp),
                shape = CircleShape,
                color = Color.Black.copy(alpha = 0.35f),
            ) {
                IconButton(onClick = { vm.goMarketplace() }) {
                    Icon(Icons.Default.Home, contentDescription = "Volver al inicio", tint = Color.White)
                }
            }
        }
    }
}

/**
 * Ofrece habilitar la entrada con huella cuando hay sesión iniciada, aún no está
 * activa y el dispositivo puede autenticar. Confirma con una autenticación antes
 * de activarla.
 */
@Composable
private fun BiometricBanner(vm: AppViewModel, loggedIn: Boolean, modifier: Modifier = Modifier) {
    // A context that is not a FragmentActivity yields null, and the banner then draws nothing.
    val activity = LocalContext.current as? FragmentActivity
    val enabled by vm.biometricEnabled.collectAsStateWithLifecycle()
    // The error text lives only while the banner is in composition and is reset when it leaves and
    // comes back.
    var error by remember { mutableStateOf<String?>(null) }

    // canAuthenticate is checked on every recomposition. Once setBiometricEnabled(true) makes
    // biometricEnabled true, the banner removes itself here.
    if (!loggedIn || activity == null || enabled || !BiometricAuth.canAuthenticate(activity)) return

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the texts the remaining width, which keeps the button at the end of
            // the row.
            Column(modifier = Modifier.weight(1f)) {
                Text("Entra con tu huella", style = MaterialTheme.typography.titleMedium)
                // After a cancel or error, the message replaces the subtitle until the banner is
                // recomposed from scratch.
                Text(error ?: "Más rápido y sin escribir la contraseña.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            // Success flips biometricEnabled, which hides the banner through the early return
            // above. Cancelling and errors show the same message and enable nothing.
            TextButton(onClick = {
                BiometricAuth.prompt(
                    activity,
                    title = "Habilitar huella",
                    subtitle = "Confirma para activar el ingreso biométrico",
                    onSuccess = { vm.setBiometricEnabled(true) },
                    onUsePassword = { error = "Cancelado. Puedes activarlo luego desde la Cuenta." },
                    onError = { error = "Cancelado. Puedes activarlo luego desde la Cuenta." },
                )
            }) { Text("Activar") }
        }
    }
}
