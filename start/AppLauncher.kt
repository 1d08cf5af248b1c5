package com.dordera.clientes

import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn
import stubs.ApiStandIn
import java.io.File

/**
 * The start: Robolectric hosts the phone app. Starts the API stand-in (the setting dordera.api
 * points at it), registers the keystore stand-in, launches MainActivity, waits until the boot
 * ends, prints the screen's text (semantics tree) and writes a PNG.
 *     mvn -q test -Dtest=AppLauncher [-Dshot=target/app.png]
 * Its name matches none of surefire's includes, so `mvn test` doesn't run it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-xhdpi")
class AppLauncher {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        val vm = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        compose.waitUntil(30_000) { !vm.state.value.booting && !vm.state.value.productsLoading }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { i ->
            println(compose.onAllNodes(isRoot())[i].printToString())
        }
        val file = Screenshots.capture(File(System.getProperty("shot") ?: "target/app.png"))
        println("Screenshot written to ${file.absolutePath}")
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun host() {
            println("API stand-in at ${ApiStandIn.start()}")
            AndroidKeyStoreStandIn.install()
        }
    }
}
