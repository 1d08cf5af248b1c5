package com.dordera.clientes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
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
import kotlin.math.roundToInt

/**
 * Hero de una tienda: la imagen (o el color primario sin ella) con el nombre, la categoría y la
 * reputación (porcentaje y número de valoraciones), [overlap] por encima del borde inferior.
 */
@Composable
fun StoreHero(
    hero: HeroDto,
    name: String,
    category: String,
    reputationPct: Double,
    reputationTotal: Int,
    height: Dp,
    overlap: Dp,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(height)
            .background(MaterialTheme.colorScheme.primary),
    ) {
        if (hero.imageUrl.isNotBlank()) {
            AsyncImage(
                model = hero.imageUrl,
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Velo oscuro para que el texto blanco se lea sobre cualquier foto.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)))
        }
        Column(Modifier.align(Alignment.BottomStart).padding(start = 16.dp, end = 16.dp, bottom = overlap + 8.dp)) {
            Text(name, color = Color.White, style = MaterialTheme.typography.headlineSmall)
            Text(category, color = Color.White, style = MaterialTheme.typography.bodyMedium)
            Text(
                "★ ${reputationPct.roundToInt()}% · $reputationTotal valoraciones",
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
