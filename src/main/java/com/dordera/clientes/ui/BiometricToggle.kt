/*
 * Handles the fingerprint on/off switch. Turning it off clears the error and disables the setting
 * at once. Turning it on needs a successful fingerprint prompt first, and any prompt error is
 * shown through the shared error state.
 */
package com.dordera.clientes.ui

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import com.dordera.clientes.AppViewModel
import com.dordera.clientes.BiometricAuth

internal class BiometricToggle(
  private val vm: AppViewModel,
  private val activity: FragmentActivity?,
  private val biometricError: MutableState<String?>
) : (Boolean) -> Unit {
  override fun invoke(activar: Boolean) {
    if (!activar) { biometricError.value = null; vm.setBiometricEnabled(false); return }
    // With no activity, or a device that cannot authenticate, no prompt is shown and the user is
    // asked to set up a fingerprint.
    if (activity != null && BiometricAuth.canAuthenticate(activity)) {
      BiometricAuth.prompt(
        activity,
        "Activar huella",
        "Confirma tu huella para entrar a dordeRa",
        onSuccess = { biometricError.value = null; vm.setBiometricEnabled(true) },
        onUsePassword = {},
        onError = { biometricError.value = it }
      )
    } else {
      biometricError.value = "Configura una huella en el teléfono primero."
    }
  }
}
