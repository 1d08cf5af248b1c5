/*
 * Holds one order's summary decoded from JSON, mapping snake_case keys to camelCase properties,
 * with three separate totals and store details.
 */
package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required, so JSON without it fails to decode, while any other missing key takes its
 * default, such as status becoming pendiente.
 */
@Serializable
data class OrderSummaryDto(
    val id: Int, @SerialName("created_at") val createdAt: String = "",
    @SerialName("total_usd") val totalUsd: Double = 0.0,
    @SerialName("total_bs") val totalBs: Double = 0.0,
    @SerialName("total_cop") val totalCop: Double = 0.0,
    @SerialName("delivery_type") val deliveryType: String = "",
    val status: String = "pendiente",
    @SerialName("payment_reference") val paymentReference: String = "",
    @SerialName("store_id") val storeId: Int = 0,
    @SerialName("store_name") val storeName: String = "",
    @SerialName("store_slug") val storeSlug: String = "",
    @SerialName("item_count") val itemCount: Int = 0
)
