/*
 * Holds the order list payload; when the items field is absent, it decodes as an empty list.
 */
package com.dordera.clientes.data

import kotlinx.serialization.Serializable

@Serializable
data class OrdersData(
    val items: List<OrderSummaryDto> = emptyList()
)
