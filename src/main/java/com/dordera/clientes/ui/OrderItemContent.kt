/*
 * Draws the order at the given index as a card; tapping the card passes that order's id to
 * onOpenOrder.
 */
package com.dordera.clientes.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dordera.clientes.data.OrderSummaryDto

internal class OrderItemContent(
  private val items: List<OrderSummaryDto>,
  private val onOpenOrder : (Int) -> Unit
) {
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val order = items[index]
    OrderCard(order) { onOpenOrder(order.id) }
  }
}
