package com.dordera.clientes

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn
import stubs.ApiStandIn

/** The app as its start runs it: against the API and keystore stand-ins, on a phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-xhdpi")
abstract class AppTestBase {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val vm: AppViewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

    @Before
    fun resetApi() {
        ApiStandIn.reset()
    }

    fun waitForText(text: String, timeoutMs: Long = 10_000) {
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    fun clickText(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text)[0].performClick()
        compose.waitForIdle()
    }

    /** Signs in through the view model, as the login screen does. */
    fun signIn(email: String = "ana@example.com", password: String = "secreto123") {
        compose.runOnIdle { vm.login(email, password) }
        compose.waitUntil(10_000) { vm.state.value.user != null }
    }

    companion object {
        // Runs before Robolectric creates the app for each test, so TokenStore finds the keystore.
        @JvmStatic
        @BeforeClass
        fun standIns() {
            ApiStandIn.start()
            AndroidKeyStoreStandIn.install()
        }
    }
}
