/*
 * Serializes email, password and device name, the last under the key device_name.
 */
package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val email: String, val password: String, @SerialName("device_name") val deviceName: String)
