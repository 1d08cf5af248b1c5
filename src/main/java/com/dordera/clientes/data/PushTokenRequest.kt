package com.dordera.clientes.data

import kotlinx.serialization.Serializable

/**
 * Without an action the token is registered; "unregister" makes the server forget it.
 */
@Serializable
data class PushTokenRequest(val token: String, val action: String = "register")
