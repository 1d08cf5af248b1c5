/*
 * Builds the Material 3 theme for one store from a ThemeDto. Each hex string is parsed into a
 * color. When parsing throws, the matching field of a default ThemeDto is used instead. The
 * store's corner radius sets three shapes, and the content is then wrapped in MaterialTheme.
 */
package com.dordera.clientes.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dordera.clientes.data.ThemeDto

/** Colores y radios de la tienda; un color que no se entiende conserva el de ThemeDto(). */
@Composable
fun DorderaTheme(theme: ThemeDto, content: @Composable () -> Unit) {
    val base = ThemeDto()
    // parseColor throws on a string it cannot read, and runCatching turns that into the default.
    // The default is parsed with no guard, so the ThemeDto() values must parse themselves.
    fun color(hex: String, default: String) =
        Color(runCatching { android.graphics.Color.parseColor(hex) }.getOrElse { android.graphics.Color.parseColor(default) })
    // Parsed once and reused as the on-color for secondary, background and surface.
    val text = color(theme.text, base.text)
    val colors = lightColorScheme(
        primary = color(theme.primary, base.primary),
        onPrimary = Color.White,
        primaryContainer = color(theme.primaryDark, base.primaryDark),
        onPrimaryContainer = Color.White,
        secondary = color(theme.accent, base.accent),
        onSecondary = text,
        background = color(theme.background, base.background),
        onBackground = text,
        surface = color(theme.surface, base.surface),
        onSurface = text,
        surfaceVariant = color(theme.border, base.border),
        onSurfaceVariant = color(theme.muted, base.muted),
        outline = color(theme.border, base.border),
        error = color(theme.danger, base.danger),
    )
    val radius = theme.radiusDp.dp
    // With radiusDp 8, small is 4dp, medium 8dp and large 12dp.
    val shapes = Shapes(
        small = RoundedCornerShape(radius / 2),
        medium = RoundedCornerShape(radius),
        large = RoundedCornerShape(radius * 1.5f),
    )
    MaterialTheme(colorScheme = colors, shapes = shapes, content = content)
}
