/*
 * Closes the logout confirmation by clearing its flag, without logging out.
 */
package com.dordera.clientes.ui

import androidx.compose.runtime.MutableState

internal class DismissLogoutConfirm(private val confirmLogout: MutableState<Boolean>)  : () -> Unit {
  override fun invoke() {
    confirmLogout.value = false
  }
}
