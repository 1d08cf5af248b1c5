/*
 * Bundles one conversation with its messages for serialization; both fields have defaults, so
 * absent keys decode to a default conversation and no messages.
 */
package com.dordera.clientes.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatData(
    val conversation: ChatConversationDto = ChatConversationDto(),
    val messages: List<ChatMessageDto> = emptyList()
)
