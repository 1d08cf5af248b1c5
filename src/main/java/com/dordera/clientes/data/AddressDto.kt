/*
 * Holds one address record decoded by kotlinx.serialization, where a missing key falls back to its
 * default: an empty string, null coordinates, or false.
 */
package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails without it, and the JSON key is_primary fills
 * isPrimary.
 */
@Serializable
data class AddressDto(
    val id: Int,
    val name: String = "",
    val phone: String = "",
    val address: String = "",
    val reference: String = "",
    val state: String = "",
    val municipality: String = "",
    val community: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    @SerialName("is_primary") val isPrimary: Boolean = false,
)
