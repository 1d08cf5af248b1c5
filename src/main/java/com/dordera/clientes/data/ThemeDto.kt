/*
 * Holds the app's theme colours as hex strings and a corner radius, with defaults for any field
 * missing from the serialized data; primaryDark and radiusDp use snake_case serialized names.
 */
package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ThemeDto(
    val primary: String = "#36A97C",
    @SerialName("primary_dark") val primaryDark: String = "#2A8562",
    val accent: String = "#2DD4A0",
    val background: String = "#F5F7F6",
    val surface: String = "#FFFFFF",
    val text: String = "#1F2933",
    val muted: String = "#6B7280",
    val border: String = "#E5E7EB",
    val danger: String = "#EF4444",
    @SerialName("radius_dp") val radiusDp: Int = 16,
)
