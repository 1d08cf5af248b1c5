/*
 * Serializable store location: absent coordinates decode as null, and absent state or municipality
 * as empty strings.
 */
package com.dordera.clientes.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreLocationDto(
    val lat: Double? = null,
    val lng: Double? = null,
    val state: String = "",
    val municipality: String = ""
)
