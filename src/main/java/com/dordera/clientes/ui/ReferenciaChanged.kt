/*
 * A callback that writes each new text value straight into the referencia state.
 */
package com.dordera.clientes.ui

import androidx.compose.runtime.MutableState

internal class ReferenciaChanged(
    private val referencia: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        referencia.value = it
    }
}
