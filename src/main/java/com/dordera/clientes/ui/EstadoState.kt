/*
 * A factory object that returns a new MutableState set to an empty string on every call.
 */
package com.dordera.clientes.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object EstadoState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
