/*
 * Keeps TokenStore in step with ApiClient authentication calls. login and register trim every text
 * field except the password, then save the returned tokens and email before returning the user.
 * restore checks a stored session through api.me, and logout notifies the server before clearing
 * the tokens.
 */
package com.dordera.clientes.data

class AuthRepository(
    private val api: ApiClient,
    private val tokens: TokenStore,
) {
    suspend fun login(email: String, password: String): UserDto {
        val session = api.login(email.trim(), password)
        tokens.saveSession(session.accessToken, session.refreshToken, session.user.email)
        return session.user
    }

    suspend fun register(
        name: String,
        email: String,
        phone: String,
        password: String,
    ): UserDto {
        val session = api.register(name.trim(), email.trim(), phone.trim(), password)
        tokens.saveSession(session.accessToken, session.refreshToken, session.user.email)
        return session.user
    }

    suspend fun restore(): UserDto? {
        // Without stored tokens, restore returns null and makes no network call.
        if (!tokens.hasSession) return null
        return try {
            api.me()
        } catch (_: SessionExpiredException) {
            tokens.clearSession()
            null
        } catch (e: ApiException) {
            // A rejected session is dropped; other API errors propagate.
            if (e.status == 401) {
                tokens.clearSession()
                null
            } else {
                throw e
            }
        }
    }

    suspend fun logout() {
        // If api.logout throws, clearSession is skipped and the stored tokens remain.
        api.logout(tokens.refreshToken)
        tokens.clearSession()
    }
}
