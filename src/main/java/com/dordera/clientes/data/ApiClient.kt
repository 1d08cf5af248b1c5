/*
 * Wraps the store's JSON HTTP API for the customer app: each public method builds a relative path,
 * and for POSTs a JSON body, then goes through call. call sends the request via raw. On a 401 for
 * an authenticated request, call runs refresh once under a mutex and retries, or clears the
 * session and throws SessionExpiredException. Every reply is decoded as an ApiEnvelope, and a
 * non-2xx status or ok=false becomes an ApiException. The TokenStore is the shared state: each
 * request reads the device id and access token from it, and a successful refresh writes the new
 * tokens back.
 */
package com.dordera.clientes.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

class ApiClient(private val tokens: TokenStore) {

    /** The API's base, from the JVM system property dordera.api when it is set. */
    private val base: String
        get() = System.getProperty("dordera.api", "https://shop.example/api/v1/").trimEnd('/') + "/"
    /**
     * Unknown response keys are ignored, nulls are left out of encoded bodies, and default-valued
     * request fields are still sent.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
    /**
     * callTimeout bounds the whole call including connect and read. The instance is internal, so
     * other code in the module can reuse its connection pool.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .callTimeout(35, TimeUnit.SECONDS)
        .build()

    /**
     * Serializes refreshes so that concurrent 401s do not each spend the refresh token; later
     * callers wait and then see the new token.
     */
    private val refreshMutex = Mutex()
    private val mediaJson = "application/json; charset=utf-8".toMediaType()

    /**
     * text is the full body as a string, or empty when there is no body.
     */
    private data class RawResponse(val code: Int, val text: String)

    /**
     * Runs the blocking OkHttp execute on the IO dispatcher. The URL is base plus the path without
     * its leading slash, so "/orders.php" becomes ".../api/v1/orders.php".
     */
    private suspend fun raw(
        path: String,
        method: String,
        body: String?,
        auth: Boolean,
    ): RawResponse = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(base + path.trimStart('/'))
            .header("Accept", "application/json")
            .header("X-Device-Id", tokens.deviceId)
            .apply {
                // When no access token is stored, the request goes out without Authorization; a
                // resulting 401 is then handled by call.
                if (auth) tokens.accessToken?.let { header("Authorization", "Bearer $it") }
                // Any method other than "GET" is sent as a POST, and a null body is sent as "{}".
                if (method == "GET") get() else post((body ?: "{}").toRequestBody(mediaJson))
            }
            .build()
        client.newCall(request).execute().use { response ->
            RawResponse(response.code, response.body?.string().orEmpty())
        }
    }

    private suspend fun refresh(oldToken: String?): Boolean = refreshMutex.withLock {
        // Example: the caller sent token A, and another caller refreshed to B while this one
        // waited. current B differs from A, so it returns true without a network call. A null or
        // blank oldToken always goes on to refresh.
        val current = tokens.accessToken
        // Another caller already refreshed the token while we waited for the lock.
        if (!oldToken.isNullOrBlank() && current != null && current != oldToken) return true
        // With no refresh token stored, false makes call clear the session.
        val refreshToken = tokens.refreshToken ?: return false
        val body = json.encodeToString(RefreshRequest.serializer(), RefreshRequest(refreshToken))
        // Built directly instead of through raw, so it carries no Authorization header and cannot
        // re-enter call's 401 handling.
        val request = Request.Builder()
            .url(base + "auth/refresh.php")
            .header("Accept", "application/json")
            .header("X-Device-Id", tokens.deviceId)
            .post(body.toRequestBody(mediaJson))
            .build()
        val (code, text) = withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { response ->
                response.code to response.body?.string().orEmpty()
            }
        }
        // Only the first 200 characters of the body are logged.
        if (code !in 200..299) {
            Log.w("ApiClient", "Refresh falló ($code): ${text.take(200)}")
            return false
        }
        // A decoding error is logged and yields false. The return false inside the block returns
        // from refresh itself, because withLock and runCatching are inline.
        runCatching {
            val env = json.decodeFromString(
                ApiEnvelope.serializer(SessionData.serializer()),
                text,
            )
            val data = env.data
            if (!env.ok || data == null) return false
            // Persisting both tokens means the retry in call reads the new access token in raw.
            tokens.saveSession(data.accessToken, data.refreshToken, data.user.email)
            true
        }.getOrElse {
            Log.e("ApiClient", "Refresh inválido", it)
            false
        }
    }

    private suspend fun <Res> call(
        path: String,
        method: String,
        body: String?,
        auth: Boolean,
        serializer: KSerializer<Res>,
    ): ApiEnvelope<Res> {
        // Captured before sending, so refresh can tell whether another caller already replaced
        // this token.
        val tokenUsed = tokens.accessToken
        var result = raw(path, method, body, auth)
        // Only one retry is made. If the retried request is still 401, the check below clears the
        // session.
        if (result.code == 401 && auth) {
            if (refresh(tokenUsed)) {
                result = raw(path, method, body, auth)
            } else {
                tokens.clearSession()
                throw SessionExpiredException()
            }
        }
        // Decoding is attempted whatever the status, so a non-JSON error page becomes ApiException
        // with the HTTP code rather than the server's message.
        val envelope = runCatching {
            json.decodeFromString(ApiEnvelope.serializer(serializer), result.text)
        }.getOrElse {
            Log.e("ApiClient", "Respuesta no válida (${result.code}): ${result.text.take(300)}", it)
            throw ApiException(result.code, "Respuesta no válida del servidor")
        }
        if (result.code !in 200..299 || !envelope.ok) {
            if (result.code == 401) {
                tokens.clearSession()
                throw SessionExpiredException()
            }
            // envelope.code is passed on alongside the HTTP status.
            throw ApiException(result.code, envelope.error ?: "No se pudo completar la operación", envelope.code)
        }
        return envelope
    }

    /**
     * A successful envelope whose data is null is reported as ApiException with 500.
     */
    private suspend fun <Res> callData(
        path: String,
        serializer: KSerializer<Res>,
        auth: Boolean = true,
    ): Res = call(path, "GET", null, auth, serializer).data ?: throw ApiException(500, "Respuesta vacía")

    private suspend fun <Req, Res> postData(
        path: String,
        request: Req,
        requestSerializer: KSerializer<Req>,
        responseSerializer: KSerializer<Res>,
        auth: Boolean = true,
    ): Res = call(
        path,
        "POST",
        json.encodeToString(requestSerializer, request),
        auth,
        responseSerializer,
    ).data ?: throw ApiException(500, "Respuesta vacía")

    /**
     * Decodes data as a generic JsonObject so the reply's shape does not matter, then discards it;
     * errors still throw from call.
     */
    private suspend fun <Req> postIgnoringResponse(
        path: String,
        request: Req,
        requestSerializer: KSerializer<Req>,
        auth: Boolean = true,
    ) {
        call(
            path,
            "POST",
            json.encodeToString(requestSerializer, request),
            auth,
            JsonObject.serializer(),
        )
    }

    /**
     * Form encoding, so spaces become "+".
     */
    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    // Auth
    suspend fun login(email: String, password: String): SessionData {
        // auth=false: the request has no Authorization header, and a 401 here is not treated as an
        // expired session.
        return postData(
            "auth/login.php",
            LoginRequest(email, password, tokens.deviceName),
            LoginRequest.serializer(),
            SessionData.serializer(),
            auth = false,
        )
    }
    suspend fun register(name: String, email: String, phone: String, password: String): SessionData {
        // The password is passed twice in the request object.
        return postData(
            "auth/register.php",
            RegisterRequest(name, email, phone, password, password, tokens.deviceName),
            RegisterRequest.serializer(),
            SessionData.serializer(),
            auth = false,
        )
    }
    suspend fun me(): UserDto = callData("auth/me.php", UserDto.serializer())
    suspend fun logout(refreshToken: String?) {
        // Nothing to revoke without a refresh token. Failures are only logged, so the caller's
        // local sign-out is never blocked.
        if (refreshToken.isNullOrBlank()) return
        runCatching {
            postIgnoringResponse(
                "auth/logout.php",
                RefreshRequest(refreshToken),
                RefreshRequest.serializer(),
                auth = false,
            )
        }.onFailure { Log.w("ApiClient", "Logout remoto: ${it.message}") }
    }

    // Catálogo
    suspend fun store(slug: String): StoreData = callData(
        "store.php?slug=${enc(slug)}",
        StoreData.serializer(),
        auth = false,
    )
    suspend fun products(
        slug: String,
        page: Int,
        limit: Int = 20,
        category: Int? = null,
        query: String = "",
    ): ProductsData {
        // Example: slug "mi tienda", page 2, defaults otherwise gives
        // "products.php?slug=mi+tienda&page=2&limit=20"; a null category and a blank query are
        // omitted.
        val path = buildString {
            append("products.php?slug=").append(enc(slug))
            append("&page=").append(page)
            append("&limit=").append(limit)
            if (category != null) append("&category=").append(category)
            if (query.isNotBlank()) append("&q=").append(enc(query))
        }
        return callData(path, ProductsData.serializer(), auth = false)
    }
    suspend fun geo(): GeoData = callData("geo.php", GeoData.serializer(), auth = false)

    // Cuenta cliente
    suspend fun addresses(): AddressesData = callData("addresses.php", AddressesData.serializer())
    suspend fun createAddress(request: AddressRequest): AddressDto = postData(
        "addresses.php",
        request,
        AddressRequest.serializer(),
        AddressDto.serializer(),
    )
    suspend fun orders(): OrdersData = callData("orders.php", OrdersData.serializer())
    /**
     * The Int id is interpolated without encoding because digits need none.
     */
    suspend fun order(id: Int): OrderDetailData = callData("orders.php?id=$id", OrderDetailData.serializer())
    suspend fun createOrder(request: CreateOrderRequest): CreatedOrderData = postData(
        "orders.php",
        request,
        CreateOrderRequest.serializer(),
        CreatedOrderData.serializer(),
    )
    suspend fun chatForOrder(orderId: Int): ChatData =
        callData("chat.php?order_id=$orderId", ChatData.serializer())
    suspend fun chatMessages(conversationId: Int): ChatData =
        callData("chat.php?conversation_id=$conversationId", ChatData.serializer())
    /**
     * Unwraps the sent message from the response data.
     */
    suspend fun sendChatMessage(conversationId: Int, message: String): ChatMessageDto {
        return postData(
            "chat.php",
            ChatSendRequest(conversationId, message),
            ChatSendRequest.serializer(),
            ChatSendData.serializer(),
        ).message
    }
    suspend fun registerPushToken(token: String) {
        postIgnoringResponse("push/token.php", PushTokenRequest(token), PushTokenRequest.serializer())
    }

    /**
     * Same endpoint as registration, distinguished by the "unregister" value in the request.
     */
    suspend fun unregisterPushToken(token: String) {
        postIgnoringResponse(
            "push/token.php",
            PushTokenRequest(token, "unregister"),
            PushTokenRequest.serializer(),
        )
    }
}
