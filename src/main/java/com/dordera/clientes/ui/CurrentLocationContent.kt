/*
 * Renders a padded column with the detected coordinates and, depending on autoGeo, either the
 * resolved estado and municipio or a prompt to pick them by hand. Every value is read from
 * MutableState objects passed in by the caller, so Compose redraws Content when any of them
 * changes, and this class writes to none of them. Callbacks such as EstadoChanged and
 * ClearLocationAction write to the same kind of state.
 */
package com.dordera.clientes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CurrentLocationContent(
    private val lat: MutableState<Double?>,
    private val lng: MutableState<Double?>,
    private val autoGeo: MutableState<Boolean>,
    private val estado: MutableState<String>,
    private val municipio: MutableState<String>,
) {
    @Composable
    fun Content() {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("Ubicación actual detectada", style = MaterialTheme.typography.titleMedium)
            // A null coordinate is shown as 0.00000. Each value is rounded to five decimals, so
            // 19.432608 becomes 19.43261. String.format uses the default locale, so some locales
            // print a decimal comma.
            val coords = "${String.format("%.5f", lat.value ?: 0.0)}, ${String.format("%.5f", lng.value ?: 0.0)}"
            Text(
                coords,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // autoGeo picks between the resolved estado and municipio line and the prompt to
            // choose them by hand.
            if (autoGeo.value) {
                // This line shows whatever the states hold, even when one is blank. For example,
                // right after EstadoChanged empties municipio it reads "Jalisco · ".
                Text(
                    "${estado.value} · ${municipio.value}",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // The error colour marks the fallback when no estado or municipio was resolved.
                Text(
                    "No se pudo determinar el estado y municipio; selecciónalos abajo.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
