/*
 * Shows the signed-in user's profile: name, email and phone, links to the orders and notifications
 * routes, a switch for fingerprint sign-in, and a sign-out button that asks for confirmation in a
 * dialog. The switch reads its checked state from the view model's biometricEnabled flow. It hands
 * changes to BiometricToggle together with the current activity and an error holder, whose message
 * is shown under the switch. A local flag, set by the sign-out button and passed to the dialog's
 * callbacks, drives the dialog.
 */
package com.dordera.clientes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.dordera.clientes.AppUiState
import com.dordera.clientes.AppViewModel

/** Perfil: datos del usuario, huella, enlaces y cierre de sesión con confirmación. */
@Composable
fun ProfileScreen(state: AppUiState, vm: AppViewModel, nav: NavHostController) {
    // A signed-out user gets an early return with a prompt and a button to the login route, before
    // any of the remembered state below is created.
    val user = state.user
    if (user == null) {
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Inicia sesión para ver tu perfil", style = MaterialTheme.typography.titleMedium)
            Button(onClick = { nav.navigate("login") }) { Text("Iniciar sesión") }
        }
        return
    }
    // as? yields null when the context is not a FragmentActivity, so BiometricToggle may receive a
    // null activity.
    val activity = LocalContext.current as? FragmentActivity
    // Collected with the lifecycle, so the flow is observed only while the screen is at least
    // started.
    val bioEnabled by vm.biometricEnabled.collectAsStateWithLifecycle()
    // Held in this composition rather than in the view model, so the message starts empty each
    // time the screen is created.
    val biometricError = remember { mutableStateOf<String?>(null) }
    val confirmLogout = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(user.name, style = MaterialTheme.typography.headlineSmall)
        Text(user.email, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(user.phone, color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(onClick = { nav.navigate("orders") }) { Text("Mis pedidos") }
        TextButton(onClick = { nav.navigate("notifications") }) { Text("Notificaciones") }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Entrar con huella", Modifier.weight(1f))
            // The switch shows bioEnabled and changes only when that flow emits a new value, not
            // directly on tap.
            Switch(checked = bioEnabled, onCheckedChange = BiometricToggle(vm, activity, biometricError))
        }
        biometricError.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // Only raises the flag; nothing is signed out until the dialog's confirm button is
        // pressed.
        OutlinedButton(onClick = { confirmLogout.value = true }, modifier = Modifier.fillMaxWidth()) {
            Text("Cerrar sesión")
        }
    }

    // Tapping outside the dialog and pressing Cancel share the same DismissLogoutConfirm callback
    // on the same flag.
    if (confirmLogout.value) {
        AlertDialog(
            onDismissRequest = DismissLogoutConfirm(confirmLogout),
            title = { Text("¿Cerrar sesión?") },
            text = { Text("Tendrás que ingresar de nuevo para ver tus pedidos.") },
            confirmButton = { TextButton(onClick = ConfirmLogout(vm, confirmLogout)) { Text("Salir") } },
            dismissButton = { TextButton(onClick = DismissLogoutConfirm(confirmLogout)) { Text("Cancelar") } },
        )
    }
}
