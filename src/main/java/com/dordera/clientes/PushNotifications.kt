/*
 * Posts one notification per push and makes tapping it reopen MainActivity with extras that mark
 * the launch as coming from a push and, when present, carry the order id. The channel is created
 * before each post, and the order id serves as both the PendingIntent request code and the
 * notification id.
 */
package com.dordera.clientes

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/** Muestra los push como notificaciones; al tocarlas se abre el pedido en MainActivity. */
object PushNotifications {
    const val EXTRA_FROM_PUSH = "desde_push"
    const val EXTRA_ORDER_ID = "orden_id"
    private const val CHANNEL = "pedidos"

    /** A null [orderId] opens the orders list. */
    fun show(context: Context, title: String, body: String, orderId: Int?) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel with an id that already exists does not add a second channel, so
        // calling this on every push is harmless.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Pedidos", NotificationManager.IMPORTANCE_DEFAULT))
        // SINGLE_TOP together with CLEAR_TOP reuses a running MainActivity and hands it the new
        // intent, instead of stacking another copy.
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_FROM_PUSH, true)
        orderId?.let { intent.putExtra(EXTRA_ORDER_ID, it) }
        // A distinct request code per order keeps a separate PendingIntent for each one. Orders 42
        // and 43 get codes 42 and 43, so FLAG_UPDATE_CURRENT cannot overwrite the extras of the
        // other.
        val tap = PendingIntent.getActivity(
            context, orderId ?: 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notificacion)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        // A second push for order 42 replaces that order's notification, and every push without an
        // order shares id 0.
        manager.notify(orderId ?: 0, notification)
    }
}
