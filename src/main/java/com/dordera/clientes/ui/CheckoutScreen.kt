/*
 * Shows checkout for the cart lines of a single store. It derives the subtotal, shipping, delivery
 * mode and payment method from AppUiState and local state, then places the order through
 * vm.placeOrder. The new order id goes to onConfirmed, unless the view model reports other stores
 * still pending, in which case an intermediate step offers the next store. AddressDialog adds a
 * delivery address and can fill coordinates and estado/municipio from the last known location,
 * matched against vm.geo() names with mismo. Opcion and Selector are the shared radio and dropdown
 * inputs.
 */
package com.dordera.clientes.ui

import android.Manifest
import android.location.Geocoder
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dordera.clientes.AppUiState
import com.dordera.clientes.AppViewModel
import com.dordera.clientes.data.AddressDto
import com.dordera.clientes.data.AddressRequest
import com.dordera.clientes.data.DeliveryDto
import com.dordera.clientes.data.GeoData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.Normalizer
import java.util.Locale

/**
 * Pago de las líneas del carrito de `state.checkoutStoreSlug`. onConfirmed recibe el id del pedido
 * creado; onBackToShop sale cuando ya no quedan productos de esa tienda.
 */
@Composable
fun CheckoutScreen(
    state: AppUiState,
    vm: AppViewModel,
    onBack: () -> Unit,
    onConfirmed: (Int) -> Unit,
    onBackToShop: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val slug = state.checkoutStoreSlug
    val store = state.checkoutStore
    // The cart mixes stores. Only lines whose storeSlug equals the checkout slug are shown and
    // summed here, and an empty result selects the "no products left" branch.
    val lineas = state.cart.filter { it.storeSlug == slug }
    // When the store has not loaded yet, a default DeliveryDto is used, so the reads of delivery
    // below need no null checks.
    val delivery = store?.delivery ?: DeliveryDto()
    val pagoMovil = store?.payment?.pagoMovil
    val transferencia = store?.payment?.transferencia

    // Delivery is offered unless the store's mode is "none"; the choice restarts with each store.
    var tipo by remember(store) { mutableStateOf(if (delivery.mode != "none") "delivery" else "pickup") }
    // Method 1 is pago móvil and 2 is transferencia. Pago móvil is preselected only when it is the
    // only method offered; with both offered or neither offered, 2 is the value.
    var metodo by remember(store) { mutableStateOf(if (transferencia == null && pagoMovil != null) 1 else 2) }
    // Reference, hour and error are keyed on the slug, so they reset when the next store is
    // checked out. The address choice and the created order are not keyed and carry over.
    var referencia by remember(slug) { mutableStateOf("") }
    var hora by remember(slug) { mutableStateOf("") }
    var direccionId by remember { mutableStateOf<Int?>(null) }
    var nuevaDireccion by remember { mutableStateOf(false) }
    var error by remember(slug) { mutableStateOf<String?>(null) }
    var creado by remember { mutableStateOf<Int?>(null) }

    // With the Unit key, addresses load once when the screen enters composition, not again when
    // the store changes.
    LaunchedEffect(Unit) { vm.loadAddresses() }

    // Until the shopper picks one, the primary address is the chosen one.
    val elegida = state.addresses.firstOrNull { it.id == direccionId }
        ?: state.addresses.firstOrNull { it.isPrimary }
    val subtotal = lineas.sumOf { it.totalUsd }
    // Pickup always costs 0. For delivery, the cost comes from costoEnvio using the store's
    // delivery settings and the subtotal.
    val envio = if (tipo == "delivery") costoEnvio(delivery, subtotal) else 0.0
    // This blocks confirmation only when all three hold: delivery is chosen, the store requires an
    // address, and there is neither a picked address nor a primary one. Pickup never blocks.
    val faltaDireccion = tipo == "delivery" && delivery.requiresAddress && elegida == null

    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
            }
            Text(
                store?.store?.name ?: lineas.firstOrNull()?.storeName.orEmpty(),
                style = MaterialTheme.typography.titleLarge,
            )
        }

        // Copying to a local val lets the branch below smart-cast it to Int, which the delegated
        // var property does not allow.
        val pedido = creado
        // Branch order matters: a created order is shown before the loading and empty-cart cases
        // are even checked.
        when {
            // Order created with other stores still in the cart: pay the next one or see this one.
            pedido != null -> Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Pedido #$pedido creado", style = MaterialTheme.typography.titleMedium)
                Text("Aún tienes productos de otras tiendas en el carrito.")
                // creado is cleared first so the form comes back. If there is no pending store,
                // nothing starts and the other branches decide what shows.
                Button(onClick = {
                    creado = null
                    vm.siguienteTiendaPendiente()?.let { vm.startCheckout(it) }
                }) { Text("Pagar siguiente tienda") }
                OutlinedButton(onClick = { onConfirmed(pedido) }) { Text("Ver pedido") }
            }

            state.checkoutLoading -> CircularProgressIndicator(modifier = Modifier.padding(24.dp))

            lineas.isEmpty() -> Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("No quedan productos de esta tienda en tu carrito.")
                Button(onClick = onBackToShop) { Text("Volver a la tienda") }
            }

            else -> Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                lineas.forEach { line ->
                    Row {
                        Text("${line.quantity} × ${line.name}", modifier = Modifier.weight(1f))
                        Text(usd(line.totalUsd))
                    }
                }
                Row {
                    Text("Subtotal", modifier = Modifier.weight(1f))
                    Text(usd(subtotal))
                }
                Row {
                    Text("Envío", modifier = Modifier.weight(1f))
                    Text(usd(envio))
                }
                Row {
                    Text("Total", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text(usd(subtotal + envio), fontWeight = FontWeight.Bold)
                }

                Text("Entrega", style = MaterialTheme.typography.titleMedium)
                // Pickup is always offered, while the delivery row disappears when the store's
                // mode is "none".
                if (delivery.mode != "none") {
                    Opcion("Envío a domicilio", tipo == "delivery") { tipo = "delivery" }
                }
                Opcion("Retiro en tienda", tipo == "pickup") { tipo = "pickup" }

                if (tipo == "delivery") {
                    Text("Dirección", style = MaterialTheme.typography.titleMedium)
                    if (state.addressesLoading) CircularProgressIndicator()
                    // Selection is compared against elegida rather than direccionId, so the
                    // primary address appears selected before any tap.
                    state.addresses.forEach { a ->
                        Opcion("${a.name} · ${a.address}, ${a.municipality}", a.id == elegida?.id) {
                            direccionId = a.id
                        }
                    }
                    TextButton(onClick = { nuevaDireccion = true }) { Text("Nueva dirección") }
                }

                Text("Pago", style = MaterialTheme.typography.titleMedium)
                // Payment rows appear only for methods the store configured. With neither
                // configured, no row shows but metodo stays 2.
                pagoMovil?.let { p ->
                    Opcion("Pago móvil", metodo == 1) { metodo = 1 }
                    Text(
                        "Banco: ${p.banco}\nTeléfono: ${p.telefono}\nCédula: ${p.cedula}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                transferencia?.let { t ->
                    Opcion("Transferencia", metodo == 2) { metodo = 2 }
                    Text(
                        "Banco: ${t.banco}\nCuenta: ${t.cuenta}\nTitular: ${t.titular}\nCédula: ${t.cedula}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                OutlinedTextField(
                    value = referencia,
                    onValueChange = { referencia = it },
                    label = { Text("Referencia del pago") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // A blank hour makes placeOrder send the current time.
                OutlinedTextField(
                    value = hora,
                    onValueChange = { hora = it },
                    label = { Text("Hora del pago (opcional)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )

                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Button(
                    onClick = {
                        error = null
                        scope.launch {
                            // Address id 0 goes out for pickup, and for delivery when no address
                            // exists, which is only possible when the store does not require one.
                            // pendingStoresAfterOrder is read from vm.state.value because the
                            // captured state is from the composition before the suspend call.
                            vm.placeOrder(
                                tipo,
                                if (tipo == "delivery") elegida?.id ?: 0 else 0,
                                referencia,
                                hora,
                                metodo,
                            ).onSuccess { o ->
                                if (vm.state.value.pendingStoresAfterOrder > 0) creado = o.orderId
                                else onConfirmed(o.orderId)
                            }.onFailure { error = it.message }
                        }
                    },
                    enabled = !state.busy && !faltaDireccion,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                ) { Text("Confirmar pedido") }
            }
        }
    }

    // The dialog sits outside the Column, so it overlays whichever branch is showing.
    if (nuevaDireccion) {
        AddressDialog(
            vm = vm,
            onDismiss = { nuevaDireccion = false },
            onSaved = { a ->
                direccionId = a.id
                nuevaDireccion = false
            },
        )
    }
}

/** Una fila con radio button y su texto; toda la fila se puede tocar. */
@Composable
private fun Opcion(texto: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is the selectable target, and the RadioButton below has a null onClick so a
    // tap is handled once, by the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(8.dp))
        Text(texto)
    }
}

/** Alta de una dirección; onSaved recibe la dirección ya guardada por el servidor. */
@Composable
private fun AddressDialog(
    vm: AppViewModel,
    onDismiss: () -> Unit,
    onSaved: (AddressDto) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val nombre = remember { NombreState() }
    val telefono = remember { TelefonoState() }
    val direccion = remember { DireccionState() }
    val referencia = remember { DireccionState() }
    val estado = remember { EstadoState() }
    val municipio = remember { mutableStateOf("") }
    val comunidad = remember { ComunidadState() }
    // Coordinates stay null until a location is obtained. They are kept even after "Quitar", but
    // they are only sent while usandoUbicacion is true.
    val lat = remember { mutableStateOf<Double?>(null) }
    val lng = remember { mutableStateOf<Double?>(null) }
    val autoGeo = remember { mutableStateOf(false) }
    val usandoUbicacion = remember { mutableStateOf(false) }
    val ubicando = remember { mutableStateOf(false) }
    var geo by remember { mutableStateOf<GeoData?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Selectors show empty option lists until the geo data arrives, and they stay empty if it
    // comes back null.
    LaunchedEffect(Unit) { geo = vm.geo() }

    // Last known fix from GPS, else network; then the geocoder's estado/municipio when both match
    // the geo data.
    fun ubicar() {
        // getSystemService can return null, hence the safe calls on the manager.
        val manager = context.getSystemService(LocationManager::class.java)
        // getLastKnownLocation returns only a cached fix, which can be null. runCatching turns a
        // thrown exception, such as a missing permission, into the same "no location" path.
        val punto = runCatching {
            manager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: manager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        }.getOrNull()
        if (punto == null) {
            error = "No se pudo obtener tu ubicación"
            return
        }
        error = null
        lat.value = punto.latitude
        lng.value = punto.longitude
        usandoUbicacion.value = true
        // autoGeo is reset before geocoding so that a match from earlier coordinates is not shown
        // for the new ones.
        autoGeo.value = false
        ubicando.value = true
        scope.launch {
            // Geocoder lookups block, so they run on IO. Any failure or empty result gives null,
            // which leaves estado and municipio unchanged.
            val lugar = withContext(Dispatchers.IO) {
                runCatching {
                    @Suppress("DEPRECATION")
                    Geocoder(context, Locale("es")).getFromLocation(punto.latitude, punto.longitude, 1)?.firstOrNull()
                }.getOrNull()
            }
            val estados = vm.geo()?.states.orEmpty()
            // The geo map's keys are estado names and its values are lists of municipios. An
            // adminArea of "Táchira" matches a key "TACHIRA".
            val e = estados.keys.firstOrNull { mismo(it, lugar?.adminArea) }
            val m = e?.let { estados[it] }.orEmpty()
                .firstOrNull { mismo(it, lugar?.subAdminArea) || mismo(it, lugar?.locality) }
            // Fields are filled only when both names match. A partial match changes nothing, and
            // autoGeo stays false.
            if (e != null && m != null) {
                estado.value = e
                municipio.value = m
                autoGeo.value = true
            }
            // Re-enables the location button, which stays disabled for the whole lookup.
            ubicando.value = false
        }
    }

    // ubicar runs only after the result reports the permission granted. Launching again when it is
    // already granted returns true without showing a dialog.
    val permiso = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) ubicar() else error = "Permiso de ubicación denegado"
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Nueva dirección") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(nombre.value, NombreChanged(nombre), label = { Text("Nombre") }, singleLine = true)
                OutlinedTextField(telefono.value, TelefonoChanged(telefono), label = { Text("Teléfono") }, singleLine = true)
                OutlinedTextField(direccion.value, DireccionChanged(direccion), label = { Text("Dirección") })
                OutlinedTextField(referencia.value, ReferenciaChanged(referencia), label = { Text("Punto de referencia") })
                OutlinedButton(
                    onClick = { permiso.launch(Manifest.permission.ACCESS_FINE_LOCATION) },
                    enabled = !ubicando.value,
                ) {
                    with(LocationButtonContent(ubicando)) { Content() }
                }
                if (usandoUbicacion.value) {
                    Card {
                        CurrentLocationContent(lat, lng, autoGeo, estado, municipio).Content()
                        TextButton(onClick = ClearLocationAction(usandoUbicacion, autoGeo)) { Text("Quitar") }
                    }
                }
                val estados = geo?.states.orEmpty()
                Selector("Estado", estado.value, estados.keys.toList(), EstadoChanged(estado, municipio))
                // Municipio options come from the selected estado, and the list is empty while the
                // estado is blank or not one of the keys.
                Selector("Municipio", municipio.value, estados[estado.value].orEmpty(), MunicipioChanged(municipio))
                OutlinedTextField(comunidad.value, { comunidad.value = it }, label = { Text("Comunidad") }, singleLine = true)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                error = null
                scope.launch {
                    // The server-saved address goes to onSaved, and any failure message is shown
                    // inside the dialog, which stays open.
                    vm.saveAddress(
                        AddressRequest(
                            name = nombre.value,
                            phone = telefono.value,
                            address = direccion.value,
                            reference = referencia.value,
                            state = estado.value,
                            municipality = municipio.value,
                            community = comunidad.value,
                            lat = if (usandoUbicacion.value) lat.value else null,
                            lng = if (usandoUbicacion.value) lng.value else null,
                        ),
                    ).onSuccess(onSaved).onFailure { error = it.message }
                }
            }) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
    )
}

/** Campo de solo lectura que despliega las opciones al tocarlo. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Selector(label: String, value: String, opciones: List<String>, onChange: (String) -> Unit) {
    // Whether the menu is open is local to each Selector, so two selectors never open together.
    var abierto by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = abierto, onExpandedChange = { abierto = it }) {
        // Being read-only with an ignored onValueChange, the field changes only through onChange
        // when a menu item is picked. The PrimaryNotEditable anchor makes a tap on the field open
        // the menu.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = abierto) },
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable),
        )
        ExposedDropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            opciones.forEach { o ->
                DropdownMenuItem(text = { Text(o) }, onClick = {
                    onChange(o)
                    abierto = false
                })
            }
        }
    }
}

/** Compara nombres sin distinguir mayúsculas ni acentos ("Táchira" = "tachira"). */
private fun mismo(a: String, b: String?): Boolean {
    // NFD splits each accented letter into its base letter plus a combining mark, and \p{M}
    // removes those marks. For example, " Táchira" becomes "Tachira".
    fun plano(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").trim()
    // A null name never matches, so a geocoder field that is missing cannot select an option.
    return b != null && plano(a).equals(plano(b), ignoreCase = true)
}
