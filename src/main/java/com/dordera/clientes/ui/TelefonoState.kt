/*
 * Every invocation builds a separate Compose string state that begins as an empty string.
 */
package com.dordera.clientes.ui

import androidx.compose.runtime.mutableStateOf

val TelefonoState = { mutableStateOf<String>("") }
