/*
 * Generic serializable response wrapper whose data, error, code and message default to null when
 * absent.
 */
package com.dordera.clientes.data

import kotlinx.serialization.Serializable

@Serializable
internal data class ApiEnvelope<T>(
    val ok: Boolean,
    val data: T? = null,
    val error: String? = null,
    val code: String? = null,
    val message: String? = null,
)
