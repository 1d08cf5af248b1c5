package com.dordera.clientes

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreStandIn
import stubs.ApiStandIn
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** The app as its start runs it: against the API and keystore stand-ins, on a phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp-xhdpi")
abstract class AppTestBase(effectContext: CoroutineContext = EmptyCoroutineContext) {
    /** Before the activity starts: the stand-in's seed data, and no cart or session left by an earlier test. */
    @get:Rule(order = 0)
    val freshStart = object : ExternalResource() {
        override fun before() {
            // Lifecycle keeps the first test's application in a static; each test has a new one.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            ApiStandIn.reset()
            val app = ApplicationProvider.getApplicationContext<DorderaApp>()
            listOf("dordera_cart", "dordera_prefs", "dordera_secure").forEach {
                app.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit()
            }
        }
    }

    /** [effectContext]: Dispatchers.Main runs the screens' coroutines on the main thread, as on the phone. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>(effectContext)

    val vm: AppViewModel get() = ViewModelProvider(compose.activity)[AppViewModel::class.java]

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
