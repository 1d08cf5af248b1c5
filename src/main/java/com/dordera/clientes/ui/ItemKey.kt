/*
 * Turns a key function for one order into a lookup by index over the order list.
 */
package com.dordera.clientes.ui

import com.dordera.clientes.data.OrderSummaryDto

internal class ItemKey(
  private val key: (OrderSummaryDto) -> Any,
  private val items: List<OrderSummaryDto>
)  : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
