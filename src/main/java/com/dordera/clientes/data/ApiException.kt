/*
 * Exception carrying a numeric status and optional code with its message; AuthRepository treats
 * status 401 as a rejected session.
 */
package com.dordera.clientes.data

class ApiException(
    val status: Int,
    message: String,
    val code: String? = null,
) : Exception(message)
