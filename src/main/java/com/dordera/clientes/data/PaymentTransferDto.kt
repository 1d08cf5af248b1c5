/*
 * Serializable holder of banco, cuenta, titular and cedula strings; any key missing on decode
 * becomes an empty string.
 */
package com.dordera.clientes.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentTransferDto(val banco: String = "", val cuenta: String = "", val titular: String = "", val cedula: String = "")
