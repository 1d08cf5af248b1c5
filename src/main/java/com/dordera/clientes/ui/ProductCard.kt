/*
 * Draws one product tile inside a surface-coloured card: a square image area on top, with the name
 * and dollar price underneath. The caller's modifier sizes and places the card, and 6dp of
 * horizontal padding is added outside it to leave a gap between neighbouring tiles.
 */
package com.dordera.clientes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** Tarjeta de la parrilla: imagen (o un bloque de color sin ella), nombre y precio en dólares. */
@Composable
fun ProductCard(name: String, price: Double, imgUrl: String, modifier: Modifier = Modifier) {
    // The padding is applied before Card, so it spaces the card from its neighbours instead of
    // insetting its content.
    Card(
        modifier = modifier.padding(horizontal = 6.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        // aspectRatio(1f) makes the image area as tall as it is wide; for example, a 160dp-wide
        // card gets a 160dp-tall image. The surfaceVariant fill shows when imgUrl is blank.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            if (imgUrl.isNotBlank()) {
                AsyncImage(
                    model = imgUrl,
                    contentDescription = name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Column(Modifier.padding(10.dp)) {
            // Long names stop at two lines with an ellipsis, so tiles in one row keep similar
            // heights.
            Text(
                name,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                usd(price),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
