/*
 * A callback that writes each new text value straight into the telefono state.
 */
package com.dordera.clientes.ui

import androidx.compose.runtime.MutableState

internal class TelefonoChanged(
    private val telefono: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        telefono.value = it
    }
}
