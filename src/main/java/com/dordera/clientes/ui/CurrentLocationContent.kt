package com.dordera.clientes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutKt
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * Summary card for the detected location. It reads lat, lng, autoGeo, estado and municipio on
 * every composition, so a change to any of them redraws the card.
 */
internal class CurrentLocationContent(
    private val lat: MutableState<Double?>,
    private val lng: MutableState<Double?>,
    private val autoGeo: MutableState<Boolean>,
    private val estado: MutableState<String>,
    private val municipio: MutableState<String>
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C1338@53657L1314:CheckoutScreen.kt#fzvinq")
        // Skips to the group end only when the composer allows skipping and the change flags
        // match.
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(910917776, changed, -1, "com.dordera.clientes.ui.AddressDialog.<anonymous>.<anonymous>.<anonymous> (CheckoutScreen.kt:1338)")
            }
            // Expanded Column layout holding the detected location summary
            val modifier = Modifier.padding(12.dp)
            val columnChanged = 6
            composer.startReplaceableGroup(-483455358)
            ComposerKt.sourceInformation(composer, "CC(Column)P(2,3,1)77@3865L61,78@3931L133:Column.kt#2w3rfo")
            val measurePolicy: MeasurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, ((columnChanged shr 3) and 0xe) or ((columnChanged shr 3) and 0x70))
            val layoutChanged = (columnChanged shl 3) and 0x70
            composer.startReplaceableGroup(-1323940314)
            ComposerKt.sourceInformation(composer, "CC(Layout)P(!1,2)78@3182L23,80@3272L420:Layout.kt#80mrfh")
            val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
            val localMap: CompositionLocalMap = composer.currentCompositionLocalMap
            val factory = ComposeUiNode.Constructor
            val skippableUpdate: (SkippableUpdater<ComposeUiNode>, Composer, Int) -> Unit = LayoutKt.modifierMaterializerOf(modifier)
            val nodeChanged = ((layoutChanged shl 9) and 0x1c00) or 6
            // A Column node needs a compatible applier, so any other applier is rejected before a
            // node is created.
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            // The first composition creates the node. Later passes reuse the existing node, so its
            // layout state carries over.
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written to the node only on insert or when it differs from the
            // remembered value. This avoids a redundant write on every pass.
            if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                composer.updateRememberedValue(compositeKeyHash)
                composer.apply(compositeKeyHash, setCompositeKeyHash)
            }
            skippableUpdate.invoke(SkippableUpdater(composer), composer, (nodeChanged shr 3) and 0x70)
            composer.startReplaceableGroup(2058660585)
            ComposerKt.sourceInformationMarkerStart(composer, 276693656, "C79@3979L9:Column.kt#2w3rfo")
            ComposerKt.sourceInformationMarkerStart(composer, 156666905, "C1341@53841L10,1339@53719L174,1345@54076L10,1346@54153L11,1343@53922L289:CheckoutScreen.kt#fzvinq")
            TextKt.Text__4IGK_g("Ubicación actual detectada", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, MaterialTheme.getTypography(composer, MaterialTheme.`$stable`).titleMedium, composer, 6, 0, 65534)
            // Null coordinates print as 0.00000 rather than failing. Values are rounded to five
            // decimals, so 19.4326077 becomes 19.43261.
            val coords = "${String.format("%.5f", lat.value ?: 0.0)}, ${String.format("%.5f", lng.value ?: 0.0)}"
            val labelSmall: TextStyle = MaterialTheme.getTypography(composer, MaterialTheme.`$stable`).labelSmall
            TextKt.Text__4IGK_g(coords, null, MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).getOnSurfaceVariant_0d7_KjU(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, labelSmall, composer, 0, 0, 65530)
            // autoGeo picks between the resolved estado and municipio line and the prompt to
            // choose them by hand. Each branch opens its own group, so switching branches keeps
            // their slots apart.
            if (autoGeo.value) {
                composer.startReplaceableGroup(157168577)
                ComposerKt.sourceInformation(composer, "1351@54411L10,1352@54491L11,1349@54287L257")
                // Estado "Jalisco" with municipio "Zapopan" gives "Jalisco · Zapopan". Empty
                // values still show the separator.
                val subinfo = "${estado.value} · ${municipio.value}"
                val bodySmall: TextStyle = MaterialTheme.getTypography(composer, MaterialTheme.`$stable`).bodySmall
                TextKt.Text__4IGK_g(subinfo, null, MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).getPrimary_0d7_KjU(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, bodySmall, composer, 0, 0, 65530)
                composer.endReplaceableGroup()
            } else {
                composer.startReplaceableGroup(157494325)
                ComposerKt.sourceInformation(composer, "1357@54783L10,1358@54864L11,1355@54614L301")
                val errorStyle: TextStyle = MaterialTheme.getTypography(composer, MaterialTheme.`$stable`).labelSmall
                TextKt.Text__4IGK_g("No se pudo determinar el estado y municipio; selecciónalos abajo.", null, MaterialTheme.getColorScheme(composer, MaterialTheme.`$stable`).getError_0d7_KjU(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, errorStyle, composer, 6, 0, 65530)
                composer.endReplaceableGroup()
            }
            // These calls close the markers, groups and node in reverse order of opening. Every
            // start above needs exactly one matching end here.
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endReplaceableGroup()
            composer.endNode()
            composer.endReplaceableGroup()
            composer.endReplaceableGroup()
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        }
    }
}
