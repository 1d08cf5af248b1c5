/*
 * Each call of this lambda creates a new, independent Compose string state that starts empty.
 */
package com.dordera.clientes.ui

import androidx.compose.runtime.mutableStateOf

val NombreState = { mutableStateOf<String>("") }
