/*
 * Turns a content-type function for one order into a lookup by index over the given order list.
 */
package com.dordera.clientes.ui

import com.dordera.clientes.data.OrderSummaryDto

internal class ItemContentType(
  private val contentType: (OrderSummaryDto) -> Any?,
  private val items: List<OrderSummaryDto>
)  : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
