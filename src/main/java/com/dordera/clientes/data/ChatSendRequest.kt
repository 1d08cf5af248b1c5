/*
 * Serializable request body pairing a conversation id, encoded under the key conversation_id, with
 * message text.
 */
package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatSendRequest(
    @SerialName("conversation_id") val conversationId: Int,
    val message: String
)
