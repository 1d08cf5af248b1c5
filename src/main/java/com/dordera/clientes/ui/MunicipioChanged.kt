/*
 * A callback that writes each new text value straight into the municipio state.
 */
package com.dordera.clientes.ui

import androidx.compose.runtime.MutableState

internal class MunicipioChanged(
    private val municipio: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        municipio.value = it
    }
}
