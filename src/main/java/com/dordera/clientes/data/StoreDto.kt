/*
 * Holds a store record decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * camelCase properties through SerialName.
 */
package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, slug and name are required; an object lacking the others decodes with empty strings,
 * zero reputation and verified true.
 */
@Serializable
data class StoreDto(
    val id: Int,
    val slug: String,
    val name: String,
    val tagline: String = "",
    val category: String = "",
    @SerialName("logo_url") val logoUrl: String = "",
    @SerialName("cover_url") val coverUrl: String = "",
    val verified: Boolean = true,
    @SerialName("reputation_pct") val reputationPct: Double = 0.0,
    @SerialName("reputation_total") val reputationTotal: Int = 0,
    val whatsapp: String = "",
    val location: StoreLocationDto = StoreLocationDto(),
)
