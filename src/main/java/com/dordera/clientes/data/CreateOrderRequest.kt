/*
 * Holds the body of an order-creation request, with its snake_case field names mapped by
 * kotlinx.serialization.
 */
package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A paymentMethod left at its default of 2 is dropped from the encoded output unless the Json
 * instance enables encodeDefaults.
 */
@Serializable
data class CreateOrderRequest(
    val slug: String,
    val items: List<OrderLineRequest>,
    @SerialName("delivery_type") val deliveryType: String,
    @SerialName("address_id") val addressId: Int,
    @SerialName("payment_reference") val paymentReference: String,
    @SerialName("payment_hour") val paymentHour: String,
    @SerialName("payment_method") val paymentMethod: Int = 2
)
