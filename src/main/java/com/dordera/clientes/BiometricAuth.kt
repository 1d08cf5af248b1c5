/*
 * Checks for and shows the system biometric prompt through androidx.biometric. canAuthenticate and
 * prompt use the same authenticator set, so a device that passes the check is asked for the same
 * kind of biometric that the prompt accepts. A caller normally checks canAuthenticate first and
 * then calls prompt. prompt sends the outcome to exactly one of its three callbacks.
 */
package com.dordera.clientes

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/** Huella (o rostro) del teléfono a través de androidx.biometric. */
object BiometricAuth {
    /**
     * BIOMETRIC_WEAK alone, without device credential, is what lets the prompt carry a negative
     * button, and setNegativeButtonText is required in that case.
     */
    private const val AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK

    /**
     * Only BIOMETRIC_SUCCESS counts; no hardware, nothing enrolled or any other status gives
     * false.
     */
    fun canAuthenticate(activity: FragmentActivity): Boolean =
        BiometricManager.from(activity).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS

    /** The negative button calls [onUsePassword]; any other error or cancellation, [onError]. */
    fun prompt(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        negativeButton: String = "Usar contraseña",
        onSuccess: () -> Unit,
        onUsePassword: () -> Unit,
        onError: (String) -> Unit,
    ) {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) onUsePassword() else onError(errString.toString())
            }
        }
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText(negativeButton)
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
        // The main executor delivers every callback on the UI thread, so the callbacks can touch
        // UI state directly.
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(info)
    }
}
