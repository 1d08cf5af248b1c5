/*
 * Uses the order's id as its list key, so ids must be unique within a list.
 */
package com.dordera.clientes.ui

import com.dordera.clientes.data.OrderSummaryDto

internal class OrderIdKey : (OrderSummaryDto) -> Int {
  override fun invoke(it: OrderSummaryDto): Int = it.id
}
