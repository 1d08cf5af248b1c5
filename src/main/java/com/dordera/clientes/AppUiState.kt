/*
 * Holds one immutable snapshot of what the UI shows: boot status, store branding and catalog, the
 * signed-in user, cart, addresses, orders, checkout and chat. Each area has its own loading flag
 * and error or message text. The defaults describe the first frame, with booting true and every
 * list empty, so a fresh instance is a usable starting state. Cart totals are derived from the
 * cart lines on each read, not stored.
 */
package com.dordera.clientes

import com.dordera.clientes.data.AddressDto
import com.dordera.clientes.data.CartLine
import com.dordera.clientes.data.CategoryDto
import com.dordera.clientes.data.ChatData
import com.dordera.clientes.data.HeroDto
import com.dordera.clientes.data.OrderSummaryDto
import com.dordera.clientes.data.ProductDto
import com.dordera.clientes.data.StoreData
import com.dordera.clientes.data.StoreDto
import com.dordera.clientes.data.StoreSummaryDto
import com.dordera.clientes.data.ThemeDto
import com.dordera.clientes.data.UserDto

data class AppUiState(
    val booting: Boolean = true,
    val store: StoreDto? = null,
    val hero: HeroDto? = null,
    val theme: ThemeDto = ThemeDto(),
    val categories: List<CategoryDto> = emptyList(),
    val stores: List<StoreSummaryDto> = emptyList(),
    val user: UserDto? = null,
    val products: List<ProductDto> = emptyList(),
    val productsLoading: Boolean = false,
    val hasMore: Boolean = false,
    val query: String = "",
    val selectedCategory: Int? = null,
    val cart: List<CartLine> = emptyList(),
    val addresses: List<AddressDto> = emptyList(),
    val addressesLoading: Boolean = false,
    val orders: List<OrderSummaryDto> = emptyList(),
    val ordersLoading: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val storeError: String? = null,
    val checkoutStoreSlug: String? = null,
    val checkoutStore: StoreData? = null,
    val checkoutLoading: Boolean = false,
    val pendingStoresAfterOrder: Int = 0,
    val chat: ChatData? = null,
    val chatLoading: Boolean = false,
    val chatSending: Boolean = false,
    val chatError: String? = null,
) {
    /**
     * Counts units, not lines: two lines with quantities 2 and 3 give 5.
     */
    val cartCount: Int get() = cart.sumOf { it.quantity }
    /**
     * Adds each line's totalUsd, so an empty cart gives 0.0.
     */
    val subtotalUsd: Double get() = cart.sumOf { it.totalUsd }
}
