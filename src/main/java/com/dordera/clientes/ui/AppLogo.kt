package com.dordera.clientes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Marcador del logo: un círculo sólido del color primario del tema, de [size] dp. */
@Composable
fun AppLogo(size: Int) {
    Box(Modifier.size(size.dp).background(MaterialTheme.colorScheme.primary, CircleShape))
}
