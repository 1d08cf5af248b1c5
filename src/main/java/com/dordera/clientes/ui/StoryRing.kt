/*
 * Draws a tappable store avatar: a circle with a coloured ring, the store image cropped inside it,
 * and a one-line label underneath. Everything sits in a fixed 72dp column so a row of avatars
 * lines up. The active flag only switches the ring between the primary and outline colours.
 */
package com.dordera.clientes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** Logo redondo de una tienda dentro de un aro (del color primario si está activa) y su nombre debajo. */
@Composable
fun StoryRing(img: String, label: String, active: Boolean, onClick: () -> Unit) {
    // The click covers the whole column, label included, not just the circle.
    Column(
        modifier = Modifier.width(72.dp).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Modifier order matters here. The 2dp border is drawn on the full 64dp circle, the 4dp
        // padding then leaves a gap inside it, and clip and background apply to the inner circle,
        // so the image is 64 - 2×4 = 56dp across.
        Box(
            Modifier
                .size(64.dp)
                .border(
                    2.dp,
                    if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                    CircleShape,
                )
                .padding(4.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // With a blank image, the inner circle keeps its surfaceVariant fill.
            if (img.isNotBlank()) {
                AsyncImage(
                    model = img,
                    contentDescription = label,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // Labels wider than the 72dp column are cut to one line with an ellipsis.
        Text(
            label,
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}
