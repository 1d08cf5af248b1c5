/*
 * Default content type: every order maps to null, so all orders share one type.
 */
package com.dordera.clientes.ui

import com.dordera.clientes.data.OrderSummaryDto

internal class ItemsDefaultContentType : (OrderSummaryDto) -> Nothing? {
  override fun invoke(it: OrderSummaryDto): Nothing? = null
}
