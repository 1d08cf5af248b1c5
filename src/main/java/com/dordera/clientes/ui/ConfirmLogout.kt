/*
 * Closes the logout confirmation by clearing its flag, then logs the view model out.
 */
package com.dordera.clientes.ui

import androidx.compose.runtime.MutableState
import com.dordera.clientes.AppViewModel

internal class ConfirmLogout(
  private val vm: AppViewModel,
  private val confirmLogout: MutableState<Boolean>
) : () -> Unit {
  override fun invoke() {
    confirmLogout.value = false
    vm.logout()
  }
}
