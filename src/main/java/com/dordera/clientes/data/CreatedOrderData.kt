/*
 * Holds an order's id, totals in three currencies, delivery cost and status, decoded from JSON
 * whose snake_case keys map onto these properties.
 */
package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only orderId is required when decoding; absent amounts become 0.0 and an absent status becomes
 * "pendiente".
 */
@Serializable
data class CreatedOrderData(
    @SerialName("order_id") val orderId: Int,
    @SerialName("total_usd") val totalUsd: Double = 0.0,
    @SerialName("total_bs") val totalBs: Double = 0.0,
    @SerialName("total_cop") val totalCop: Double = 0.0,
    @SerialName("delivery_usd") val deliveryUsd: Double = 0.0,
    val status: String = "pendiente"
)
