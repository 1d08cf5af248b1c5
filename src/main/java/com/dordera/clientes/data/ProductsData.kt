package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing items field decodes as an empty page, and a missing has_more as the last page.
 */
@Serializable
data class ProductsData(
    val items: List<ProductDto> = emptyList(),
    @SerialName("has_more") val hasMore: Boolean = false,
)
