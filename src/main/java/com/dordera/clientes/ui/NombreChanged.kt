/*
 * A callback that copies each new text value into the nombre state.
 */
package com.dordera.clientes.ui

import androidx.compose.runtime.MutableState

internal class NombreChanged(
    private val nombre: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        nombre.value = it
    }
}
