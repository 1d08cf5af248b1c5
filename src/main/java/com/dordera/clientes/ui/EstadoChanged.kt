/*
 * Stores the chosen estado and empties municipio, so any municipio picked under the previous
 * estado must be chosen again.
 */
package com.dordera.clientes.ui

import androidx.compose.runtime.MutableState

internal class EstadoChanged(
    private val estado: MutableState<String>,
    private val municipio: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        estado.value = it
        municipio.value = ""
    }
}
