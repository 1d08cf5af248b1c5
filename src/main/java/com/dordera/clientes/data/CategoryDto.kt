/*
 * Serializable category pairing a numeric id with its name.
 */
package com.dordera.clientes.data

import kotlinx.serialization.Serializable

@Serializable
data class CategoryDto(
    val id: Int,
    val name: String,
)
