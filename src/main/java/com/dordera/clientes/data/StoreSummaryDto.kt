/*
 * Serializable short store record: the JSON key logo_url maps to logoUrl, and every missing field
 * falls back to zero or an empty string.
 */
package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoreSummaryDto(
    val id: Int = 0,
    val slug: String = "",
    val name: String = "",
    @SerialName("logo_url") val logoUrl: String = "",
    val category: String = ""
)
