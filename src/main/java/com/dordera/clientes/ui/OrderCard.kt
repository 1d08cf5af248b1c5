/*
 * Renders one order summary as a clickable card. The order number and status sit on the top row,
 * the store name and date sit in the middle, and the item count and USD total sit on the bottom
 * row. The whole card forwards taps to the caller's onClick.
 */
package com.dordera.clientes.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dordera.clientes.data.OrderSummaryDto

/** One order in the list: number, store, date, status, total in USD and item count. */
@Composable
fun OrderCard(order: OrderSummaryDto, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row {
                // Weight 1f lets the number take the leftover width, which pushes the status to
                // the right edge.
                Text("Pedido #${order.id}", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text(order.status, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            }
            Text(order.storeName, style = MaterialTheme.typography.bodyMedium)
            Text(
                order.createdAt,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Row {
                // The same weight keeps the total right-aligned. The count is followed by
                // "artículos" whatever its value, including 1 or 0.
                Text(
                    "${order.itemCount} artículos",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                // usd gives two decimals in US format; for example, 12.5 shows as "$12.50".
                Text(usd(order.totalUsd), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
