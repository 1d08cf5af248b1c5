/*
 * Sends each order, address, chat and push call straight to ApiClient and unwraps list envelopes,
 * so callers get plain lists. It keeps no state and catches nothing, so any exception from
 * ApiClient reaches the caller unchanged.
 */
package com.dordera.clientes.data

class OrdersRepository(private val api: ApiClient) {
    suspend fun addresses(): List<AddressDto> = api.addresses().items

    suspend fun createAddress(request: AddressRequest): AddressDto = api.createAddress(request)

    suspend fun orders(): List<OrderSummaryDto> = api.orders().items

    suspend fun order(id: Int): OrderDetailData = api.order(id)

    suspend fun create(request: CreateOrderRequest): CreatedOrderData = api.createOrder(request)

    /**
     * Looks the chat up by order id, while chatMessages below needs a conversation id.
     */
    suspend fun chat(orderId: Int): ChatData = api.chatForOrder(orderId)

    suspend fun chatMessages(conversationId: Int): ChatData = api.chatMessages(conversationId)

    suspend fun sendChat(conversationId: Int, message: String): ChatMessageDto =
        api.sendChatMessage(conversationId, message)

    /**
     * Returns nothing, so a failed registration shows up only as a thrown exception.
     */
    suspend fun registerPush(token: String) {
        api.registerPushToken(token)
    }

    suspend fun unregisterPush(token: String) {
        api.unregisterPushToken(token)
    }
}
