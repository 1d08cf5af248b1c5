/*
 * Invoking this lambda yields a fresh Compose string state, empty at first, never shared between
 * calls.
 */
package com.dordera.clientes.ui

import androidx.compose.runtime.mutableStateOf

val PasswordState = { mutableStateOf<String>("") }
