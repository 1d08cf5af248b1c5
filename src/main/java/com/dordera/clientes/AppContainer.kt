/*
 * Builds the app's shared objects from one Context: token and cart storage, one ApiClient built on
 * the tokens, and three repositories that all reuse that client.
 */
package com.dordera.clientes

import android.content.Context
import com.dordera.clientes.data.ApiClient
import com.dordera.clientes.data.AuthRepository
import com.dordera.clientes.data.CartStore
import com.dordera.clientes.data.OrdersRepository
import com.dordera.clientes.data.StoreRepository
import com.dordera.clientes.data.TokenStore

/** Minimal composition root. */
class AppContainer(context: Context) {
    val tokens = TokenStore(context)
    val cart = CartStore(context)
    /**
     * Must stay below tokens, because property initializers run in declaration order.
     */
    private val api = ApiClient(tokens)
    val auth = AuthRepository(api, tokens)
    val stores = StoreRepository(api)
    val orders = OrdersRepository(api)
}
