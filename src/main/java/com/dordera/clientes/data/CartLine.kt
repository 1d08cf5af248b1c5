/*
 * Serializable cart entry pairing one product with one branch, priced in three currencies.
 */
package com.dordera.clientes.data

import kotlinx.serialization.Serializable

/** Una línea del carrito (producto + sucursal concreta). */
@Serializable
data class CartLine(
    val productId: Int,
    val branchId: Int,
    val storeId: Int,
    val storeSlug: String = "",
    val storeName: String = "",
    val name: String,
    val imageUrl: String = "",
    val unitUsd: Double,
    val unitBs: Double,
    val unitCop: Double,
    val quantity: Int,
    val stock: Int,
) {
    /**
     * Product 12 at branch 3 yields key 12-3.
     */
    val key: String get() = "$productId-$branchId"
    /**
     * Unit 2.5 with quantity 4 gives 10.0.
     */
    val totalUsd: Double get() = unitUsd * quantity
}
