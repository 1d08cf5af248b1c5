/*
 * One form switches between signing in and creating an account. Registration mode adds name and
 * phone fields and sends the form to vm.register, while sign-in sends only email and password to
 * vm.login. The email starts from the token store's last address, reached through the
 * application's container. While state.busy is true, the button is disabled and shows a spinner,
 * so a second request cannot start during the first.
 */
package com.dordera.clientes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dordera.clientes.AppUiState
import com.dordera.clientes.AppViewModel
import com.dordera.clientes.DorderaApp

/** Ingreso y registro; los errores llegan por state.error al snackbar del scaffold. */
@Composable
fun LoginScreen(state: AppUiState, vm: AppViewModel, onBack: () -> Unit) {
    // Every field is remembered outside the registration branches, so typed values survive
    // switching modes.
    var registro by remember { mutableStateOf(false) }
    val nombre = remember { NombreState() }
    // El correo parte del último con que se ingresó, que TokenStore conserva al cerrar sesión.
    val tokens = (LocalContext.current.applicationContext as DorderaApp).container.tokens
    // lastEmail is read only on the first composition. Later changes in the token store do not
    // update the field, and the user's edits are not written back to it.
    var email by remember { mutableStateOf(tokens.lastEmail) }
    val telefono = remember { TelefonoState() }
    val password = remember { PasswordState() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver")
        }
        Text(if (registro) "Nueva cuenta" else "Bienvenido", style = MaterialTheme.typography.headlineSmall)
        // The name keeps its value while hidden, and the sign-in path never reads it.
        if (registro) {
            OutlinedTextField(
                value = nombre.value,
                onValueChange = NombreChanged(nombre),
                label = { Text("Nombre") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Correo") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        if (registro) {
            OutlinedTextField(
                value = telefono.value,
                onValueChange = TelefonoChanged(telefono),
                label = { Text("Teléfono") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The same password state serves both modes, so switching modes keeps what was typed.
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("Contraseña") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        Button(
            onClick = {
                if (registro) {
                    // Only the fields shown in registration mode are passed, and the password is
                    // passed once.
                    vm.register(nombre.value, email, telefono.value, password.value)
                } else {
                    vm.login(email, password.value)
                }
            },
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // While busy, the spinner replaces the label, and the button is disabled so it cannot
            // be tapped again.
            if (state.busy) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                Text(if (registro) "Crear cuenta" else "Ingresar")
            }
        }
        // Toggling only flips the mode. Nothing is cleared and no request is sent.
        TextButton(onClick = { registro = !registro }, modifier = Modifier.fillMaxWidth()) {
            Text(if (registro) "Ya tengo cuenta" else "No tengo cuenta, registrarme")
        }
    }
}
