package com.dordera.clientes.data

import kotlinx.serialization.Serializable

/** Detalle de una orden. */
@Serializable
data class OrderDetailData(
    val order: OrderSummaryDto,
    val items: List<OrderItemDto> = emptyList(),
    val address: OrderAddressDto? = null,
    val store: OrderStoreDto = OrderStoreDto(),
)
