package com.dordera.clientes.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Sent to refresh the access token and to revoke the session on logout. */
@Serializable
data class RefreshRequest(@SerialName("refresh_token") val refreshToken: String)
