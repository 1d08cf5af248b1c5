/*
 * Serializable wrapper holding one chat message, defaulting to ChatMessageDto() when the field is
 * absent.
 */
package com.dordera.clientes.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatSendData(
    val message: ChatMessageDto = ChatMessageDto()
)
