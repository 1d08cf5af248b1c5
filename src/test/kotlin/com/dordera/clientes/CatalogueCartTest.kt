package com.dordera.clientes

import android.os.Looper
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class CatalogueCartTest : AppTestBase() {
    /**
     * True when no node shows the text at this moment. Used to check that something has left the
     * screen.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /**
     * The first node that can scroll to an index, taken here as the catalogue grid.
     */
    private fun grid() = compose.onAllNodes(hasScrollToIndexAction()).onFirst()

    @Test
    fun scrollingLoadsTheNextPageAndAChipFilters() {
        waitForText("20 productos")
        // hero, stores, banner, chips, counter, then 20 products: index 24 is the last one.
        grid().performScrollToIndex(24)
        // "Pan campesino" opens the second page.
        waitForText("Pan campesino")
        // Scrolls back up so the category chips are on screen before one is clicked.
        grid().performScrollToIndex(3)
        clickText("Bebidas")
        waitForText("3 productos")
        assertTrue(gone("Harina de maíz 1 kg"))
    }

    @Test
    fun searchReloadsOnceTheTypingStops() {
        waitForText("20 productos")
        compose.onNode(hasSetTextAction()).performTextInput("torta")
        // Moves the main looper's clock forward 400 ms, so the pause before the search reload
        // passes without a real-time wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        waitForText("1 productos")
        waitForText("Torta de chocolate")
    }

    @Test
    fun storeFromTheRowAndBackHome() {
        clickText("Bodega Central")
        waitForText("★ 97% · 214 valoraciones")
        waitForText("10 productos")
        assertTrue(gone("Frutas La Esquina"))
        compose.onNodeWithContentDescription("Volver al inicio").performClick()
        waitForText("Frutas La Esquina")
        waitForText("20 productos")
    }

    @Test
    fun cartStepsRemovesAndStopsAtTheStock() {
        waitForText("Víveres")
        // Both the grid and the chip row inside it can scroll and contain "Víveres". onLast takes
        // the later match, scrolled to index 6 to bring "Dulces" into view.
        compose.onAllNodes(hasScrollToIndexAction() and hasAnyDescendant(hasText("Víveres"))).onLast()
            .performScrollToIndex(6)
        clickText("Dulces")
        waitForText("3 productos")
        grid().performScrollToIndex(7)
        clickText("Quesillo")
        clickText("Torta de chocolate")
        // The second tap on the same product asks for more than its stock, which shows the limit
        // message.
        clickText("Torta de chocolate")
        waitForText("No hay más unidades disponibles")
        clickText("Carrito")
        waitForText("Panadería Sol")
        // The first "+" and "−" belong to the first cart line. "−" is the minus sign, not a
        // hyphen.
        compose.onAllNodesWithText("+")[0].performClick()
        waitForText("$8.00")
        waitForText("$20.00")
        compose.onAllNodesWithText("−")[0].performClick()
        waitForText("$16.00")
        // Removing that line takes its product out of the cart, and the total falls to $12.00.
        compose.onAllNodesWithContentDescription("Quitar")[0].performClick()
        compose.waitUntil { gone("Quesillo") }
        waitForText("$12.00")
    }
}
