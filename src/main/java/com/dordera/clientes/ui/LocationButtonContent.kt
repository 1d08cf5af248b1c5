package com.dordera.clientes.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.IconKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Row content for the location button. The label reads ubicando on every composition, so flipping
 * that state redraws the row with the other text.
 */
internal class LocationButtonContent(
    private val ubicando: MutableState<Boolean>
) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C1444@58802L90,1445@58921L28,1446@58978L56:CheckoutScreen.kt#fzvinq")
        // Reuses the previous output only when the composer allows skipping and the change flags
        // match. Otherwise it draws the icon, a 6dp gap and the label.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2135440082, changed, -1, "com.dordera.clientes.ui.AddressDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CheckoutScreen.kt:1444)")
            }
            IconKt.Icon_ww6aTOc(Icons.Default.LocationOn, null, Modifier.size(18.dp), 0L, composer, 432, 8)
            SpacerKt.Spacer(Modifier.width(6.dp), composer, 6)
            TextKt.Text__4IGK_g(if (ubicando.value) "Ubicando…" else "Usar mi ubicación", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
    }
}
