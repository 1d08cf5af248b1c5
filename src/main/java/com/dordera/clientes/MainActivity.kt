/*
 * Hosts the whole client app in a single Compose activity that shares one AppViewModel with every
 * screen. MainActivity builds AppRoot and forwards notification taps to the view model. AppRoot
 * shows a splash while the state is booting, then puts MainScaffold behind a fingerprint gate
 * whenever there is a user and the biometric flag is on. MainScaffold owns the navigation
 * controller and shows the search bar and bottom tabs only on the four main routes. It reacts to
 * view-model signals (a pending order to open, error and message texts) by navigating or showing a
 * snackbar, then calls the matching consume method so each signal is handled once.
 */
package com.dordera.clientes

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dordera.clientes.ui.AppLogo
import com.dordera.clientes.ui.CartScreen
import com.dordera.clientes.ui.HomeScreen
import com.dordera.clientes.ui.NotificationsScreen
import com.dordera.clientes.ui.OrderDetailScreen
import com.dordera.clientes.ui.ProfileScreen
import com.dordera.clientes.ui.SupportScreen
import com.dordera.clientes.ui.theme.DorderaTheme

/** La única actividad: la app entera es Compose. */
class MainActivity : FragmentActivity() {
    /**
     * Scoped to the activity, so it survives configuration changes, and the Compose tree and the
     * push handling below use the same instance.
     */
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content is set before the intent is read; openOrders only records the request, and
        // MainScaffold performs the navigation once a user exists.
        setContent { AppRoot(vm) }
        // Only on first creation: after a recreation such as a rotation, the bundle is non-null
        // and the same launch intent is not replayed, so the order is not reopened.
        if (savedInstanceState == null) abrirDesdePush(intent)
    }

    /**
     * A tap on a notification that is delivered to the already running activity arrives here
     * instead of onCreate, and is handled the same way.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        abrirDesdePush(intent)
    }

    /** Solo el toque de una notificación abre Pedidos: su pedido, o el listado sin id. */
    private fun abrirDesdePush(intent: Intent?) {
        // A null intent makes the comparison null, which is not true, so both a null intent and a
        // missing flag return here.
        if (intent?.getBooleanExtra(PushNotifications.EXTRA_FROM_PUSH, false) != true) return
        // A missing id defaults to 0, and takeIf turns any non-positive id into null; for example,
        // an extra of 42 calls openOrders(42), and an absent one calls openOrders(null).
        vm.openOrders(intent.getIntExtra(PushNotifications.EXTRA_ORDER_ID, 0).takeIf { it > 0 })
    }
}

// Rutas en las que se muestran las barras superior e inferior.
private val mainRoutes = setOf("home", "cart", "orders", "profile")

/**
 * Applies the theme from the state before anything else, so the splash and the lock screen are
 * already themed.
 */
@Composable
fun AppRoot(vm: AppViewModel) {
    val s by vm.state.collectAsStateWithLifecycle()
    DorderaTheme(theme = s.theme) {
        if (s.booting) {
            Splash()
        } else {
            // Collected only after booting, separately from the main state; the gate is active
            // only when both a signed-in user and this flag are present.
            val bioEnabled by vm.biometricEnabled.collectAsStateWithLifecycle()
            // Choosing the password from the lock screen logs the user out, which leaves them at
            // the app without a session so they can sign in again.
            BiometricGate(
                enabled = s.user != null && bioEnabled,
                onUsePassword = { vm.logout() },
            ) {
                MainScaffold(s, vm)
            }
        }
    }
}

@Composable
private fun Splash() {
    // Logo, nombre y lema de la tienda con un spinner debajo.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            AppLogo(size = 92)
            Spacer(Modifier.height(14.dp))
            Text("dordeRa Store", style = MaterialTheme.typography.headlineSmall)
            Text("Tu mercado en un solo lugar", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(18.dp))
            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        }
    }
}

/** Compuerta de huella: si está activa, pide la biometría antes de mostrar el contenido
 *  y ofrece usar la contraseña como respaldo. */
@Composable
private fun BiometricGate(enabled: Boolean, onUsePassword: () -> Unit, content: @Composable () -> Unit) {
    // The safe cast yields null if the context is not a FragmentActivity, which the prompt
    // requires; that case only shows an error text.
    val activity = LocalContext.current as? FragmentActivity
    // The initial value is read only on the first composition; later changes to enabled do not
    // reset it, because of remember.
    var unlocked by remember { mutableStateOf(!enabled) }
    var fpErr by remember { mutableStateOf<String?>(null) }
    // Only a key for the effect below; each increment starts a new fingerprint attempt.
    var tries by remember { mutableIntStateOf(0) }

    // Runs on entry and again whenever enabled or tries changes, so the first prompt opens by
    // itself without a tap.
    LaunchedEffect(enabled, tries) {
        if (!enabled || unlocked) return@LaunchedEffect
        if (activity == null) { fpErr = "No se pudo abrir el sensor de huella."; return@LaunchedEffect }
        // If no fingerprint or face is enrolled, the prompt is skipped and a hint is shown; the
        // lock screen still offers the retry and the password.
        if (!BiometricAuth.canAuthenticate(activity)) {
            fpErr = "Configura una huella o un rostro en el teléfono."
            return@LaunchedEffect
        }
        // The callbacks only write state: a success sets unlocked, which swaps in the content on
        // the next recomposition, and an error text is shown under the title.
        BiometricAuth.prompt(
            activity = activity,
            title = "Desbloquear dordeRa",
            subtitle = "Usa tu huella para continuar",
            negativeButton = "Usar contraseña",
            onSuccess = { unlocked = true },
            onUsePassword = { onUsePassword() },
            onError = { fpErr = it },
        )
    }

    if (enabled && !unlocked) {
        Column(
            Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Default.Lock, null, modifier = Modifier.size(54.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(14.dp))
            Text("dordeRa bloqueado", style = MaterialTheme.typography.headlineSmall)
            Text(
                "Desbloquea con tu huella para ver tus pedidos.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            fpErr?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(20.dp))
            // Cambiar el contador relanza el efecto y vuelve a pedir la huella.
            Button(onClick = { tries++ }, shape = MaterialTheme.shapes.medium) {
                Icon(Icons.Default.Fingerprint, null, modifier = Modifier.size(16.dp))
                Text(" Usar huella")
            }
            // Same path as the prompt's negative button: it logs out through the callback passed
            // in by AppRoot.
            TextButton(onClick = { onUsePassword() }) { Text("Usar contraseña") }
        }
    } else {
        content()
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScaffold(state: AppUiState, vm: AppViewModel) {
    val nav = rememberNavController()
    // Ruta actual para mostrar/ocultar las barras.
    val back by nav.currentBackStackEntryAsState()
    // Before the graph has a destination, the entry is null and the route is treated as home;
    // routes are patterns, so a detail shows as "order/{id}" and never matches a tab.
    val route = back?.destination?.route ?: "home"
    val showBars = route in mainRoutes
    val snack = remember { SnackbarHostState() }
    val context = LocalContext.current

    // Al regresar al inicio desde otra sección, recargar el catálogo
    // para que se vea cualquier producto recién subido.
    var lastRoute by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(route) {
        // The catalog reloads only on a transition into home, for example profile to home; on the
        // first composition lastRoute is null, so the initial load is not repeated.
        if (route == "home" && lastRoute != null && lastRoute != "home") vm.loadProducts(reset = true)
        lastRoute = route
    }

    // -1 abre la lista de pedidos; cualquier otro valor, el detalle de ese pedido.
    val openOrders by vm.openOrders.collectAsStateWithLifecycle()
    // Keyed on the user too: a tap that arrives before login waits, and this effect runs again
    // once a user appears.
    LaunchedEffect(openOrders, state.user) {
        // The delegated property is copied to a local so it can be compared and used in the route
        // as an Int.
        val target = openOrders
        if (target != null && state.user != null) {
            if (target == -1) {
                // launchSingleTop keeps repeated requests from stacking a second copy of the same
                // destination on top.
                nav.navigate("orders") { launchSingleTop = true }
            } else {
                nav.navigate("order/$target") { launchSingleTop = true }
            }
            // Consumed only after navigating, which resets the signal so the next request runs the
            // effect again, even one for the same order.
            vm.consumeOpenOrders()
        }
    }

    LaunchedEffect(state.error) {
        state.error?.let {
            // showSnackbar suspends until the snackbar is dismissed, so the error is consumed
            // afterwards; resetting it to null lets an identical later error show again.
            snack.showSnackbar(it)
            vm.consumeError()
        }
    }
    LaunchedEffect(state.message) {
        state.message?.let {
            snack.showSnackbar(it)
            vm.consumeMessage()
        }
    }

    // The result is ignored: a denial only means no notifications are shown, and the app keeps
    // working.
    val permisoNotificaciones = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // En Android 13+ se pide permiso de notificaciones una vez hay sesión.
    LaunchedEffect(state.user) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU) on, so older
        // versions skip the request; it is only asked for once there is a user.
        if (state.user != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            permisoNotificaciones.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    Scaffold(
        topBar = {
            if (showBars) Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 1.dp) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each keystroke goes straight to vm.search; there is no separate submit step.
                    BuscadorBarra(query = state.query, onQueryChange = { vm.search(it) })
                }
            }
        },
        bottomBar = {
            if (showBars) {
                // Route, label and icon for each tab; the route must match an entry in mainRoutes
                // so the bars stay visible on it.
                val items = listOf(
                    Triple("home", "Inicio", Icons.Default.Home),
                    Triple("cart", "Carrito", Icons.Default.ShoppingCart),
                    Triple("orders", "Pedidos", Icons.Default.DateRange),
                    Triple("profile", "Perfil", Icons.Default.Person),
                )
                NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                    items.forEach { (r, label, icon) ->
                        NavigationBarItem(
                            selected = route == r,
                            onClick = { nav.navigate(r) { launchSingleTop = true; restoreState = true } },
                            icon = {
                                if (r == "cart") BadgedBox(badge = {
                                    if (state.cartCount > 0) Badge { Text("${state.cartCount.coerceAtMost(99)}") }
                                }) { Icon(icon, label) } else Icon(icon, label)
                            },
                            label = { Text(label, style = MaterialTheme.typography.labelSmall) },
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { pad ->
        NavHost(nav, startDestination = "home", modifier = Modifier.padding(pad)) {
            composable("home") { HomeScreen(state, vm) { nav.navigate("cart") } }
            composable("profile") { ProfileScreen(state, vm, nav) }
            // Orders, login and checkout are built by route objects whose invoke is called inside
            // with(...) and receives the back stack entry.
            composable("orders") { e -> with(OrdersRoute(state, vm, nav)) { invoke(e) } }
            composable("login") { e -> with(LoginRoute(vm, nav)) { invoke(e) } }
            composable("checkout") { e -> with(CheckoutRoute(vm, nav)) { invoke(e) } }
            // A missing or non-numeric id falls back to 0; "order/17" gives 17.
            composable("order/{id}") { e ->
                OrderDetailScreen(e.arguments?.getString("id")?.toIntOrNull() ?: 0, state, vm) { nav.navigate("support") }
            }
            composable("support") { SupportScreen(state, vm) }
            composable("cart") {
                CartScreen(
                    state, vm,
                    onCheckout = { slug -> vm.startCheckout(slug); nav.navigate("checkout") },
                    onBrowse = { nav.navigate("home") { launchSingleTop = true } },
                )
            }
            composable("notifications") { NotificationsScreen(state, vm, nav) }
        }
    }
}

@Composable
fun BuscadorBarra(query: String, onQueryChange: (String) -> Unit) {
    // Used only to drop focus when the keyboard's search key is pressed.
    val focus = LocalFocusManager.current
    // A fixed 150 by 38 dp pill, so the bar does not grow with the text.
    Surface(
        modifier = Modifier.width(150.dp).height(38.dp),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(
            Modifier.fillMaxSize().padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.Search, null,
                modifier = Modifier.size(17.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(6.dp))
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.weight(1f),
                textStyle = MaterialTheme.typography.labelMedium.copy(color = MaterialTheme.colorScheme.onSurface),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    autoCorrect = false,
                    imeAction = ImeAction.Search,
                ),
                keyboardActions = KeyboardActions(onSearch = { focus.clearFocus() }),
                singleLine = true,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder is drawn only while the query is empty, in the same Box
                        // as the field, so the cursor sits over it.
                        if (query.isEmpty()) {
                            Text(
                                "Buscar",
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        inner()
                    }
                },
            )
        }
    }
}
