/*
 * Holds the client app's screen state in one StateFlow of AppUiState and drives it from the store,
 * auth, cart, order and token services reached through the application's container. Startup and
 * every store switch go through bootstrap, which loads the cart, store data and saved session, and
 * then the first product page if nothing failed. Product paging, search debounce and category
 * filters share the page and requestId counters, so only the newest product request may write
 * results. Checkout is a sequence: a store slug is chosen, startCheckout loads that store, and
 * placeOrder sends only that store's cart lines. Every failure text comes from mensaje, which also
 * clears the user when the session has expired.
 */
package com.dordera.clientes

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.dordera.clientes.data.AddressDto
import com.dordera.clientes.data.AddressRequest
import com.dordera.clientes.data.ApiException
import com.dordera.clientes.data.CreateOrderRequest
import com.dordera.clientes.data.CreatedOrderData
import com.dordera.clientes.data.GeoData
import com.dordera.clientes.data.OrderDetailData
import com.dordera.clientes.data.OrderLineRequest
import com.dordera.clientes.data.ProductDto
import com.dordera.clientes.data.SessionExpiredException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Assumes the Application is a DorderaApp; any other Application type makes this cast throw
     * when the ViewModel is created.
     */
    private val container = (app as DorderaApp).container
    private val _state = MutableStateFlow(AppUiState())
    val state = _state.asStateFlow()
    /**
     * Read once from tokens at creation; setBiometricEnabled and logout write both tokens and this
     * flow so they stay equal.
     */
    private val _biometricEnabled = MutableStateFlow(container.tokens.biometricEnabled)
    val biometricEnabled = _biometricEnabled.asStateFlow()
    private val _openOrders = MutableStateFlow<Int?>(null) // -1 = listado, >0 = detalle
    val openOrders = _openOrders.asStateFlow()
    /**
     * Next product page to request: reset sets it to 1 and each successful page adds one, so a
     * failed page is asked for again by the next loadMore.
     */
    private var page = 1
    /**
     * Incremented for every product request; a response whose captured id no longer matches is
     * dropped as stale.
     */
    private var requestId = 0
    private var productsJob: Job? = null
    private var searchJob: Job? = null
    /**
     * Kept apart from productsJob so loadMore can refuse while the newest request is still
     * running.
     */
    private var loadingProducts = false
    private var geoCache: GeoData? = null
    /**
     * Slug handed over by requestCheckout and read once by consumePendingCheckout.
     */
    private var pendingCheckoutSlug: String? = null

    init {
        viewModelScope.launch {
            // Mirrors every cart emission into the UI state for as long as viewModelScope lives;
            // it is launched before bootstrap so the cart loaded there reaches the screen.
            container.cart.items.collect { items ->
                _state.update { it.copy(cart = items) }
            }
        }
        bootstrap()
    }

    /**
     * Read from tokens on each access, so after setStoreSlug writes a new slug every later request
     * uses it.
     */
    val storeSlug: String
        get() = container.tokens.storeSlug

    fun bootstrap() {
        viewModelScope.launch {
            _state.update { it.copy(booting = true, storeError = null) }
            // The cart for the current slug is loaded before the store request, so cart lines show
            // even if the store call fails.
            container.cart.load(storeSlug)
            var storeError: String? = null

            // Tienda y sesión se cargan por separado: si falla una, igual se intenta la otra.
            runCatching { container.stores.store(storeSlug) }.onSuccess { store ->
                _state.update {
                    it.copy(
                        store = store.store,
                        hero = store.hero,
                        theme = store.theme,
                        categories = store.categories,
                        stores = store.stores
                    )
                }
            }.onFailure {
                Log.e("AppViewModel", "Tienda", it)
                // The store error is recorded first and takes priority over any session error
                // below.
                storeError = it.mensaje()
            }

            runCatching { container.auth.restore() }.onSuccess { user ->
                _state.update { it.copy(user = user) }
                // Push registration only happens when a saved session was restored.
                if (user != null) registerPushIfPossible()
            }.onFailure {
                Log.e("AppViewModel", "Sesión", it)
                // A session error is shown only when the store loaded; with both failing, the
                // store message wins.
                if (storeError == null) storeError = it.mensaje()
            }

            // booting is cleared in every case, after both the store and the session steps have
            // finished.
            _state.update { it.copy(booting = false, storeError = storeError) }
            // Si hubo error, no disparar productos: el error ya está en pantalla.
            if (storeError == null) loadProducts(true)
        }
    }

    fun setStoreSlug(slug: String) {
        // Letters, digits, dot, underscore and hyphen, up to 150 characters; the empty slug that
        // goMarketplace passes also matches. Anything else is ignored without feedback.
        if (!Regex("^[a-zA-Z0-9._-]{0,150}$").matches(slug)) return
        // Re-selecting the current store does nothing, so its products and state are not wiped.
        if (slug == storeSlug) return
        container.tokens.storeSlug = slug
        // Limpiar el estado de la tienda anterior antes de volver a arrancar.
        _state.update {
            it.copy(
                store = null, hero = null,
                categories = emptyList(),
                products = emptyList(),
                query = "", selectedCategory = null,
                addresses = emptyList(), orders = emptyList(),
                storeError = null, checkoutStoreSlug = null, checkoutStore = null
            )
        }
        // bootstrap then reloads the cart, store, session and products for the new slug.
        bootstrap()
    }

    fun goMarketplace() {
        setStoreSlug("")
    }

    fun login(email: String, password: String) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            runCatching { container.auth.login(email, password) }
                .onSuccess { user ->
                    _state.update { it.copy(user = user, busy = false) }
                    // Forced reload, because addresses cached from an earlier account would
                    // otherwise stop loadAddresses.
                    loadAddresses(true)
                    registerPushIfPossible()
                }
                .onFailure { t -> _state.update { it.copy(busy = false, error = t.mensaje()) } }
        }
    }

    fun register(name: String, email: String, phone: String, password: String) {
        viewModelScope.launch {
            _state.update { it.copy(busy = true, error = null) }
            runCatching { container.auth.register(name, email, phone, password) }
                .onSuccess { user ->
                    _state.update { it.copy(user = user, busy = false) }
                    loadAddresses(true)
                    registerPushIfPossible()
                }
                .onFailure { t -> _state.update { it.copy(busy = false, error = t.mensaje()) } }
        }
    }

    fun logout() {
        viewModelScope.launch {
            // The stored push token is unregistered before auth.logout runs; a failure is
            // swallowed and the token is cleared either way.
            container.tokens.pendingFcmToken?.let {
                runCatching { container.orders.unregisterPush(it) }
                container.tokens.pendingFcmToken = null
            }
            container.auth.logout()
            container.cart.clear()
            // Logging out also turns off biometric login in tokens and in the exposed flow.
            container.tokens.biometricEnabled = false
            _biometricEnabled.value = false
            _state.update {
                it.copy(
                    user = null, cart = emptyList(), addresses = emptyList(), orders = emptyList(),
                    error = null, message = null, checkoutStoreSlug = null, checkoutStore = null,
                    pendingStoresAfterOrder = 0
                )
            }
            pendingCheckoutSlug = null
        }
    }

    fun setBiometricEnabled(enabled: Boolean) {
        container.tokens.biometricEnabled = enabled
        _biometricEnabled.value = enabled
    }

    /** Abre la pestaña Pedidos; con id apunta a un pedido concreto, sin id al listado. */
    fun openOrders(orderId: Int?) { _openOrders.value = orderId ?: -1 }
    /**
     * Resets to null after the screen has acted on the request, so the same request is not handled
     * twice.
     */
    fun consumeOpenOrders() { _openOrders.value = null }

    fun loadProducts(reset: Boolean) {
        // Paginación infinita: evitar pedidos siguientes mientras uno sigue en curso.
        if (!reset && productsJob?.isActive == true) return
        if (reset) {
            // Cancelling the old job is not enough on its own, because runCatching may catch the
            // cancellation and reach onFailure; the requestId bump below keeps that from showing
            // an error.
            productsJob?.cancel()
            page = 1
        }
        loadingProducts = true
        _state.update { it.copy(productsLoading = true) }
        // Example: a reset takes id 4 while id 3 is still in flight; when 3 answers, 3 != 4 and
        // its items and errors are dropped.
        val current = ++requestId
        productsJob = viewModelScope.launch {
            runCatching {
                container.stores.products(
                    storeSlug,
                    page,
                    _state.value.selectedCategory,
                    _state.value.query
                )
            }.onSuccess { data ->
                if (current != requestId) return@onSuccess
                _state.update {
                    it.copy(
                        products = if (reset) data.items else it.products + data.items,
                        hasMore = data.hasMore,
                        productsLoading = false
                    )
                }
                page += 1
            }.onFailure {
                if (current == requestId) _state.update { s ->
                    s.copy(productsLoading = false, error = it.mensaje())
                }
            }
            // Only the newest request clears the flag, so an old job ending cannot unlock loadMore
            // early.
            if (current == requestId) loadingProducts = false
        }
    }

    fun loadMore() {
        // Stops at the last page (hasMore false) and while a request is running.
        if (!_state.value.hasMore || loadingProducts) return
        loadProducts(false)
    }

    fun selectCategory(id: Int?) {
        if (_state.value.selectedCategory == id) return
        // The list is emptied at once so items from the old category do not stay on screen during
        // the reload.
        _state.update { it.copy(selectedCategory = id, products = emptyList()) }
        loadProducts(true)
    }

    fun search(text: String) {
        // The query is stored at once, but loading waits 350 ms; each new keystroke cancels the
        // waiting job, so typing "ab" quickly sends one request, for "ab".
        _state.update { it.copy(query = text) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            delay(350)
            _state.update { it.copy(products = emptyList()) }
            loadProducts(true)
        }
    }

    fun addToCart(product: ProductDto) {
        // cart.add returns false when no more units can be added, and the user is then told so.
        if (!container.cart.add(product)) mostrarMensaje("No hay más unidades disponibles")
    }

    fun increaseCart(key: String) = container.cart.increase(key)
    fun decreaseCart(key: String) = container.cart.decrease(key)
    fun removeFromCart(key: String) = container.cart.remove(key)
    fun clearCart() = container.cart.clear()

    fun requestCheckout(slug: String) {
        pendingCheckoutSlug = slug
    }

    /**
     * Returns the pending slug and clears it, so a second call returns null.
     */
    fun consumePendingCheckout(): String? = pendingCheckoutSlug.also { pendingCheckoutSlug = null }
    fun clearPendingCheckout() { pendingCheckoutSlug = null }

    /** Pide la tienda completa que se va a pagar. */
    fun startCheckout(slug: String) {
        if (slug.isBlank()) return
        // Clears the previous checkout store and the count of remaining stores before the new
        // store loads.
        _state.update {
            it.copy(
                error = null, checkoutStoreSlug = slug, checkoutStore = null,
                checkoutLoading = true, pendingStoresAfterOrder = 0
            )
        }
        viewModelScope.launch {
            runCatching { container.stores.store(slug) }
                .onSuccess { store ->
                    _state.update { it.copy(checkoutStore = store, checkoutLoading = false) }
                }
                .onFailure { t -> _state.update { it.copy(checkoutLoading = false, error = t.mensaje()) } }
        }
    }

    suspend fun geo(): GeoData? {
        geoCache?.let { return it }
        // Only a successful result is cached; on failure this returns null and the next call tries
        // again.
        return runCatching { container.stores.geo() }.onSuccess { geoCache = it }.getOrNull()
    }

    fun loadAddresses(force: Boolean = false) {
        // Without force, a non-empty address list is kept and no request is sent.
        if (!force && _state.value.addresses.isNotEmpty()) return
        _state.update { it.copy(addressesLoading = true) }
        viewModelScope.launch {
            runCatching { container.orders.addresses() }
                .onSuccess { items -> _state.update { it.copy(addresses = items, addressesLoading = false) } }
                .onFailure { t -> _state.update { it.copy(addressesLoading = false, error = t.mensaje()) } }
        }
    }

    suspend fun saveAddress(request: AddressRequest): Result<AddressDto> = runCatching {
        val address = container.orders.createAddress(request)
        // La dirección guardada va primero; si ya existía se reemplaza.
        _state.update {
            it.copy(
                addresses = listOf(address) + it.addresses.filterNot { a -> a.id == address.id },
                message = "Dirección guardada"
            )
        }
        address
    }.fold(
        onSuccess = { Result.success(it) },
        onFailure = { Result.failure(Exception(it.mensaje())) }
    )

    fun loadOrders() {
        // Signed-out users never request orders.
        if (_state.value.user == null) return
        _state.update { it.copy(ordersLoading = true) }
        viewModelScope.launch {
            runCatching { container.orders.orders() }
                .onSuccess { orders -> _state.update { it.copy(orders = orders, ordersLoading = false) } }
                .onFailure { t -> _state.update { it.copy(ordersLoading = false, error = t.mensaje()) } }
        }
    }

    suspend fun loadOrder(id: Int): Result<OrderDetailData> = runCatching { container.orders.order(id) }
        .fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(Exception(it.mensaje())) }
        )

    fun openChat(orderId: Int) {
        if (_state.value.user == null) return
        // The previous chat is cleared first so another order's messages are not shown while this
        // one loads.
        _state.update { it.copy(chat = null, chatLoading = true, chatError = null) }
        viewModelScope.launch {
            runCatching { container.orders.chat(orderId) }
                .onSuccess { chat -> _state.update { it.copy(chat = chat, chatLoading = false) } }
                .onFailure { t -> _state.update { it.copy(chatLoading = false, chatError = t.mensaje()) } }
        }
    }

    fun refreshChat() {
        val conv = _state.value.chat?.conversation?.id ?: return
        // Skipped while openChat is still loading; on success the whole chat is replaced by the
        // server's copy.
        if (_state.value.chatLoading) return
        viewModelScope.launch {
            runCatching { container.orders.chatMessages(conv) }
                .onSuccess { update -> _state.update { it.copy(chat = update) } }
                .onFailure { } // el refresco es best-effort: los errores se ignoran
        }
    }

    fun sendChat(text: String) {
        val body = text.trim()
        val conv = _state.value.chat?.conversation?.id ?: return
        if (body.isEmpty() || _state.value.chatSending) return
        _state.update { it.copy(chatSending = true, chatError = null) }
        viewModelScope.launch {
            runCatching { container.orders.sendChat(conv, body) }
                .onSuccess { message ->
                    _state.update {
                        // If the chat was closed while sending, actual is null and the sent
                        // message is not added anywhere.
                        val actual = it.chat
                        it.copy(
                            chat = actual?.copy(messages = actual.messages + message),
                            chatSending = false
                        )
                    }
                }
                .onFailure { t -> _state.update { s -> s.copy(chatSending = false, chatError = t.mensaje()) } }
        }
    }

    /**
     * Crea la orden con las líneas del carrito de [checkoutStoreSlug]; tras éxito esas líneas
     * salen del carrito.
     */
    suspend fun placeOrder(
        deliveryType: String,
        addressId: Int,
        reference: String,
        paymentHour: String,
        paymentMethod: Int
    ): Result<CreatedOrderData> {
        // Needs a chosen checkout store and at least one cart line from it; otherwise it fails
        // before busy is set.
        val targetSlug = _state.value.checkoutStoreSlug
            ?: return Result.failure(Exception("Selecciona la tienda que vas a pagar"))
        // Only the lines of the chosen store are sent; other stores' lines stay in the cart.
        val lines = _state.value.cart
            .filter { it.storeSlug == targetSlug }
        if (lines.isEmpty()) return Result.failure(Exception("No hay productos de esa tienda en el carrito"))

        _state.update { it.copy(busy = true, error = null) }
        return runCatching {
            val request = CreateOrderRequest(
                targetSlug,
                lines.map { OrderLineRequest(it.productId, it.branchId, it.quantity.toDouble()) },
                deliveryType,
                addressId,
                reference,
                paymentHour.ifBlank { ahora() },
                paymentMethod
            )
            val created = container.orders.create(request)
            // The store's lines are removed only after the order was created; a failed create
            // leaves the cart unchanged.
            container.cart.removeStore(targetSlug)
            // Counts distinct non-blank store slugs still in the cart: lines from stores [a, b, b]
            // after paying a give 1, so the message points to the next store.
            val remaining = container.cart.items.value
                .map { c -> c.storeSlug }
                .filter { s -> s.isNotBlank() }
                .distinct()
                .size
            val text = if (remaining > 0) {
                "Pedido #${created.orderId} creado. Puedes pagar la siguiente tienda."
            } else {
                "Pedido #${created.orderId} creado"
            }
            _state.update { s ->
                s.copy(
                    busy = false,
                    message = text,
                    pendingStoresAfterOrder = remaining
                )
            }
            // Refreshes the orders list so the new order shows in it.
            loadOrders()
            created
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = {
                _state.update { s -> s.copy(busy = false) }
                Result.failure(Exception(it.mensaje()))
            }
        )
    }

    /** Siguiente tienda del carrito que queda por pagar. */
    fun siguienteTiendaPendiente(): String? {
        // Follows cart order and skips lines with a blank store slug; null when no such line is
        // left.
        return container.cart.items.value
            .map { it.storeSlug }
            .firstOrNull { it.isNotBlank() }
    }

    // Push FCM — best effort; Firebase puede no estar configurado.
    private fun registerPushIfPossible() {
        if (_state.value.user == null) return
        // No initialised Firebase app means push is not set up, and the method returns without any
        // call.
        if (FirebaseApp.getApps(getApplication<Application>()).isEmpty()) return
        runCatching {
            // A token saved earlier is sent again at once, without waiting for Firebase to return
            // the current one.
            container.tokens.pendingFcmToken?.takeIf(String::isNotBlank)?.let { pending ->
                viewModelScope.launch { runCatching { container.orders.registerPush(pending) } }
            }
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                val token = if (task.isSuccessful) task.result else null
                if (token.isNullOrBlank()) return@addOnCompleteListener
                // Saved so that logout can unregister it later.
                container.tokens.pendingFcmToken = token
                viewModelScope.launch { runCatching { container.orders.registerPush(token) } }
            }
        }.onFailure { Log.w("AppViewModel", "Firebase no configurado", it) }
    }

    fun consumeError() { _state.update { it.copy(error = null) } }
    fun consumeMessage() { _state.update { it.copy(message = null) } }

    private fun mostrarMensaje(texto: String) { _state.update { it.copy(message = texto) } }

    private fun Throwable.mensaje(): String = when (this) {
        is SessionExpiredException -> {
            // Side effect: any failure reported through mensaje with an expired session also signs
            // the user out of the UI state.
            _state.update { it.copy(user = null) }
            "Tu sesión expiró. Vuelve a iniciar sesión."
        }
        is ApiException -> message ?: "Error del servidor"
        is UnknownHostException -> "Sin conexión a internet"
        is SocketTimeoutException -> "El servidor tardó demasiado"
        else -> message ?: "Ocurrió un error"
    }

    private fun ahora(): String {
        // Uses the device's local time zone; Locale.US keeps the digits ASCII, e.g. "2024-01-05
        // 14:03:09".
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    }
}
