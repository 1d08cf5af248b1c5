package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Conversación de chat. */
@Serializable
data class ChatConversationDto(
    val id: Int = 0,
    @SerialName("order_id") val orderId: Int? = null,
    val subject: String = "",
    val status: String = "",
    @SerialName("store_name") val storeName: String = "",
    @SerialName("store_logo") val storeLogo: String = "",
    val unread: Int = 0,
    @SerialName("last_message") val lastMessage: String = "",
    @SerialName("last_message_at") val lastMessageAt: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
