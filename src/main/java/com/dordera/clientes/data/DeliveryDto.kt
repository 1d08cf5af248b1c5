package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Reglas de entrega. */
@Serializable
data class DeliveryDto(
    val mode: String = "none",
    @SerialName("cost_usd") val costUsd: Double = 0.0,
    @SerialName("free_from_usd") val freeFromUsd: Double = 0.0,
    val zone: String = "municipio",
    @SerialName("requires_address") val requiresAddress: Boolean = true,
)
