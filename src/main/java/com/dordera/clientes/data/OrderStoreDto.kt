/*
 * Serializable store record with an id, name and slug.
 */
package com.dordera.clientes.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when a field is missing from the input.
 */
@Serializable
data class OrderStoreDto(
    val id: Int = 0,
    val name: String = "",
    val slug: String = ""
)
