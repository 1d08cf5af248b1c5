/*
 * A callback that writes each new text value straight into the direccion state.
 */
package com.dordera.clientes.ui

import androidx.compose.runtime.MutableState

internal class DireccionChanged(
    private val direccion: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        direccion.value = it
    }
}
