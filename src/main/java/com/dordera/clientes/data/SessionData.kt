package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sign-in, registration and refresh all answer this; no field has a default, so a reply without
 * both tokens and the user fails to decode.
 */
@Serializable
data class SessionData(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    val user: UserDto,
)
