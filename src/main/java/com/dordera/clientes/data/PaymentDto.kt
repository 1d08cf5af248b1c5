/*
 * Carries the optional payment method details; a method missing from the JSON becomes null.
 */
package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentDto(
    @SerialName("pago_movil")
    val pagoMovil: PaymentMobileDto? = null,
    val transferencia: PaymentTransferDto? = null
)
