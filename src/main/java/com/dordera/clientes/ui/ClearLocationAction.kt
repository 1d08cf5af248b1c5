/*
 * A no-argument callback that sets both usandoUbicacion and autoGeo to false in one call.
 */
package com.dordera.clientes.ui

import androidx.compose.runtime.MutableState

internal class ClearLocationAction(
    private val usandoUbicacion: MutableState<Boolean>,
    private val autoGeo: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        usandoUbicacion.value = false
        autoGeo.value = false
    }
}
