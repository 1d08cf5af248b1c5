/*
 * Serializable holder of banco, telefono and cedula strings; any key missing on decode becomes an
 * empty string.
 */
package com.dordera.clientes.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentMobileDto(val banco: String = "", val telefono: String = "", val cedula: String = "")
