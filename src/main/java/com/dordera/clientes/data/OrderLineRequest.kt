/*
 * Serializable order line request; product_id, branch_id and quantity are all required, having no
 * defaults.
 */
package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderLineRequest(
    @SerialName("product_id") val productId: Int,
    @SerialName("branch_id") val branchId: Int,
    val quantity: Double,
)
