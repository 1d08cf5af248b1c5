/*
 * Holds one order item in serialized form; only product_id is required, and any other missing key
 * takes its empty or zero default.
 */
package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderItemDto(
    @SerialName("product_id") val productId: Int,
    val name: String = "",
    val quantity: Double = 0.0,
    @SerialName("price_usd") val priceUsd: Double = 0.0,
    @SerialName("price_bs") val priceBs: Double = 0.0,
    @SerialName("price_cop") val priceCop: Double = 0.0,
)
