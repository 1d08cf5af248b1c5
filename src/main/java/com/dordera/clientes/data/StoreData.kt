/*
 * Holds the store payload decoded by kotlinx.serialization, where only hero is required and every
 * other field takes its default when absent.
 */
package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A JSON object without hero fails to decode, and the server_time key fills serverTime.
 */
@Serializable
data class StoreData(
    val marketplace: Boolean = false,
    val store: StoreDto? = null,
    val hero: HeroDto,
    val theme: ThemeDto = ThemeDto(),
    val delivery: DeliveryDto? = null,
    val payment: PaymentDto? = null,
    val categories: List<CategoryDto> = emptyList(),
    val stores: List<StoreSummaryDto> = emptyList(),
    val rates: RatesDto = RatesDto(),
    @SerialName("server_time") val serverTime: String = "",
)
