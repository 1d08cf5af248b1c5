/*
 * Keeps the access and refresh tokens in an encrypted preferences file, and device, login and
 * notification settings in a plain private preferences file. If the encrypted file cannot be
 * opened at construction, secureOk becomes false. From then on, token reads return null and token
 * writes are dropped, so hasSession reports false. saveSession and clearSession handle both tokens
 * together. Every write uses apply, so it is queued rather than written before the call returns.
 */
package com.dordera.clientes.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import java.util.UUID

/** Almacena tokens en EncryptedSharedPreferences (Keystore); preferencias en SharedPreferences. */
class TokenStore(context: Context) {
    private val appContext = context.applicationContext

    // Si el almacén cifrado no abre (corrupción, fallo de Keystore...), no debe tirar
    // la app al arrancar: degradamos a "sin sesión" y lo avisamos por logcat.
    private var secureOk = true

    /**
     * Any failure while creating the master key or opening the file is caught here. The fallback
     * file is never read, because every token accessor checks secureOk first.
     */
    private val secure: SharedPreferences = runCatching {
        val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        EncryptedSharedPreferences.create(
            "dordera_secure",
            masterKey,
            appContext,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrElse { throwable ->
        Log.e("TokenStore", "No se pudo abrir el almacén cifrado", throwable)
        // This holds only because secureOk is declared above secure; declared below, its
        // initializer would run later and reset it to true.
        secureOk = false
        appContext.getSharedPreferences("dordera_secure_unused", Context.MODE_PRIVATE)
    }

    private val plain: SharedPreferences =
        appContext.getSharedPreferences("dordera_prefs", Context.MODE_PRIVATE)

    /** ID estable del dispositivo, persistido para que se reutilice entre sesiones. */
    val deviceId: String
        get() = plain.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            // A new UUID is made and saved only when none is stored, so later reads return the
            // same string.
            plain.edit().putString("device_id", it).apply()
        }

    /** Nombre legible del dispositivo (fabricante + modelo). */
    val deviceName: String get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifEmpty { "Android" }

    var accessToken: String?
        get() = if (secureOk) secure.getString("access_token", null) else null
        set(value) {
            // Assigning null removes the key, following SharedPreferences semantics.
            if (secureOk) secure.edit().putString("access_token", value).apply()
        }

    var refreshToken: String?
        get() = if (secureOk) secure.getString("refresh_token", null) else null
        set(value) {
            if (secureOk) secure.edit().putString("refresh_token", value).apply()
        }

    /**
     * Only the refresh token is checked, so a missing access token alone still counts as a
     * session.
     */
    val hasSession: Boolean get() = !refreshToken.isNullOrBlank()

    var biometricEnabled: Boolean
        get() = plain.getBoolean("biometric_enabled", false)
        set(value) = plain.edit().putBoolean("biometric_enabled", value).apply()

    var lastEmail: String
        get() = plain.getString("last_email", "") ?: ""
        set(value) = plain.edit().putString("last_email", value).apply()

    var storeSlug: String
        get() = plain.getString("store_slug", "") ?: ""
        set(value) = plain.edit().putString("store_slug", value).apply()

    /** Token FCM pendiente de registrar. */
    var pendingFcmToken: String?
        get() = plain.getString("pending_fcm_token", null)
        set(value) = plain.edit().putString("pending_fcm_token", value).apply()

    fun saveSession(access: String, refresh: String, email: String) {
        // Both tokens go in one edit, so they are written together.
        if (secureOk) secure.edit().putString("access_token", access).putString("refresh_token", refresh).apply()
        lastEmail = email
    }

    /**
     * The device id, last email, store slug and pending FCM token are left in place.
     */
    fun clearSession(keepBiometric: Boolean = false) {
        if (secureOk) secure.edit().remove("access_token").remove("refresh_token").apply()
        if (!keepBiometric) plain.edit().putBoolean("biometric_enabled", false).apply()
    }
}
