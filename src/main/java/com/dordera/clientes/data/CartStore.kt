package com.dordera.clientes.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * El carrito, guardado como JSON en SharedPreferences bajo el slug de la tienda que se cargó
 * ("" es el marketplace), así que sobrevive a un reinicio.
 */
class CartStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("dordera_cart", Context.MODE_PRIVATE)
    private val serializer = ListSerializer(CartLine.serializer())
    private val json = Json { ignoreUnknownKeys = true }
    private val _items = MutableStateFlow<List<CartLine>>(emptyList())
    val items: StateFlow<List<CartLine>> = _items.asStateFlow()
    private var slug = ""

    /** Reads the lines kept for [slug]; every later change is kept under it. */
    fun load(slug: String) {
        this.slug = slug
        _items.value = prefs.getString("cart_$slug", null)
            ?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }
            .orEmpty()
    }

    /** Adds one unit; false, with nothing changed, when that unit would pass the stock. */
    fun add(product: ProductDto): Boolean {
        val key = "${product.id}-${product.branchId}"
        val existing = _items.value.firstOrNull { it.key == key }
        if ((existing?.quantity ?: 0) + 1 > product.stock) return false
        save(
            if (existing != null) {
                _items.value.map { if (it.key == key) it.copy(quantity = it.quantity + 1) else it }
            } else {
                _items.value + CartLine(
                    productId = product.id,
                    branchId = product.branchId,
                    storeId = product.storeId,
                    storeSlug = product.storeSlug,
                    storeName = product.storeName,
                    name = product.name,
                    imageUrl = product.imageUrl,
                    unitUsd = product.priceUsd,
                    unitBs = product.priceBs,
                    unitCop = product.priceCop,
                    quantity = 1,
                    stock = product.stock,
                )
            },
        )
        return true
    }

    fun increase(key: String) {
        save(_items.value.map { if (it.key == key && it.quantity < it.stock) it.copy(quantity = it.quantity + 1) else it })
    }

    /** A line that reaches 0 leaves the cart. */
    fun decrease(key: String) {
        save(_items.value.mapNotNull { if (it.key != key) it else it.copy(quantity = it.quantity - 1).takeIf { l -> l.quantity > 0 } })
    }

    fun remove(key: String) = save(_items.value.filterNot { it.key == key })

    fun clear() = save(emptyList())

    /** Drops the lines of one store, once its order was placed. */
    fun removeStore(storeSlug: String) = save(_items.value.filterNot { it.storeSlug == storeSlug })

    private fun save(lines: List<CartLine>) {
        _items.value = lines
        prefs.edit().putString("cart_$slug", json.encodeToString(serializer, lines)).apply()
    }
}
