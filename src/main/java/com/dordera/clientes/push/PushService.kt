package com.dordera.clientes.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dordera.clientes.DorderaApp
import com.dordera.clientes.PushNotifications

/**
 * Recibe los push FCM. Lee título, mensaje y orden de la notificación o de data
 * (titulo/title, mensaje/body, orden_id/id).
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Se guarda como token pendiente.
        (application as? DorderaApp)?.container?.tokens?.pendingFcmToken = token
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Notification fields take precedence over data keys, and "dordeRa" is the last fallback.
        val title = message.notification?.title ?: data["titulo"] ?: data["title"] ?: "dordeRa"
        val body = message.notification?.body ?: data["mensaje"] ?: data["body"] ?: ""
        // A missing id, or one that is not an integer, yields a null orderId; orden_id wins over
        // id.
        val orderId = (data["orden_id"] ?: data["id"])?.toIntOrNull()
        PushNotifications.show(this, title, body, orderId)
    }
}
