/*
 * Holds an address for serialization; only name, phone, address, state and municipality have no
 * defaults.
 */
package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * isPrimary is serialized under the key is_primary and defaults to true.
 */
@Serializable
data class AddressRequest(
    val name: String,
    val phone: String,
    val address: String,
    val reference: String = "",
    val state: String,
    val municipality: String,
    val community: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    @SerialName("is_primary") val isPrimary: Boolean = true
)
