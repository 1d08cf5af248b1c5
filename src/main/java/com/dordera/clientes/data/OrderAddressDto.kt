/*
 * Serializable delivery address; missing fields decode as empty text or null coordinates.
 */
package com.dordera.clientes.data

import kotlinx.serialization.Serializable

@Serializable
data class OrderAddressDto(
    val address: String = "",
    val reference: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
)
