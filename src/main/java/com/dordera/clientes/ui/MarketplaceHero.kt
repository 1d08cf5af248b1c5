/*
 * Draws the marketplace banner as one fixed-height box whose layers stack in order: the
 * primary-colour fill, then the cropped photo and a dark veil when the hero has an image URL, then
 * the text column pinned to the bottom-left. The caller supplies both the height and how much of
 * the bottom edge the panel below covers, and the text is lifted by that overlap so it stays
 * visible.
 */
package com.dordera.clientes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dordera.clientes.data.HeroDto

/**
 * Hero del marketplace: la imagen (o el color primario sin ella) con su insignia, título y
 * subtítulo. Los textos quedan [overlap] por encima del borde inferior, que tapa el panel.
 */
@Composable
fun MarketplaceHero(hero: HeroDto, height: Dp, overlap: Dp) {
    // The primary background is what shows when imageUrl is blank; with an image, the cropped
    // photo is drawn over it across the whole box.
    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .background(MaterialTheme.colorScheme.primary),
    ) {
        // Blank URLs, not only empty ones, skip both the image and the veil, so a whitespace-only
        // value gets the plain coloured banner.
        if (hero.imageUrl.isNotBlank()) {
            AsyncImage(
                model = hero.imageUrl,
                contentDescription = hero.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Velo oscuro para que el texto blanco se lea sobre cualquier foto.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)))
        }
        Column(Modifier.align(Alignment.BottomStart).padding(start = 16.dp, end = 16.dp, bottom = overlap + 8.dp)) {
            // The badge pill appears only for a non-blank badge; it uses black text on 90% white
            // so it reads against both the photo and the primary fill.
            if (hero.badge.isNotBlank()) {
                Surface(shape = CircleShape, color = Color.White.copy(alpha = 0.9f)) {
                    Text(
                        hero.badge,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
                        color = Color.Black,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Title and subtitle are emitted even when blank, in white, because the background
            // behind them is either the veiled photo or the primary colour.
            Text(hero.title, color = Color.White, style = MaterialTheme.typography.headlineSmall)
            Text(hero.subtitle, color = Color.White, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
