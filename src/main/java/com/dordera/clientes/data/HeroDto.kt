/*
 * Holds image, logo, text and layout values decoded from JSON, mapping snake_case keys through
 * SerialName.
 */
package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON with absent keys still decodes.
 */
@Serializable
data class HeroDto(
    @SerialName("image_url") val imageUrl: String = "",
    @SerialName("logo_url") val logoUrl: String = "",
    val title: String = "",
    val subtitle: String = "",
    val badge: String = "",
    @SerialName("aspect_ratio") val aspectRatio: Double = 1.78,
    val focus: String = "center",
    val overlay: String = "left",
)
