/*
 * Describes one chat message for kotlinx serialization, reading the JSON key created_at into
 * createdAt as an unparsed string.
 */
package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a missing key decodes without error.
 */
@Serializable
data class ChatMessageDto(
    val id: Int = 0,
    val mine: Boolean = false,
    val message: String = "",
    @SerialName("created_at") val createdAt: String = ""
)
