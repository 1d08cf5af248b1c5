/*
 * Supplies the inner content for a location button: an 18dp LocationOn icon, a gap and a label. It
 * reads only the ubicando flag, so the label changes whenever the caller sets that flag. Content
 * extends RowScope, so it can only be called inside a Row-like scope.
 */
package com.dordera.clientes.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LocationButtonContent(
    private val ubicando: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        // Draws the icon, a 6dp gap and the label.
        Icon(Icons.Default.LocationOn, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        // When ubicando is true, the in-progress text is shown. When it is false, the action
        // prompt is shown.
        Text(if (ubicando.value) "Ubicando…" else "Usar mi ubicación")
    }
}
