package com.dordera.clientes.data

import kotlinx.serialization.Serializable

/**
 * Only id, name and email are required when decoding; a missing phone reads as empty text.
 */
@Serializable
data class UserDto(
    val id: Int,
    val name: String,
    val email: String,
    val phone: String = "",
)
