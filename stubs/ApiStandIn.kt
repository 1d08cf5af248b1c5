// Stand-in for the shop's API server, which can't be had here: a small in-process replacement on the
// JDK's HTTP server (127.0.0.1, a free port) that serves every path ApiClient calls in its envelope
// (ok, data, error, code). The catalogue comes from stubs/api-data.json; users, sessions, addresses,
// orders, chats and push tokens are kept in memory. Tests and the launcher drive it through start(),
// reset() and the calls below.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.roundToInt

object ApiStandIn {
    private class Fail(val status: Int, message: String) : RuntimeException(message)
    private class User(val id: Int, val name: String, val email: String, val phone: String, val password: String)
    private class Line(val product: JsonObject, val quantity: Double)
    private data class Order(
        val id: Int, val userId: Int, val store: JsonObject, val lines: List<Line>, val deliveryType: String,
        val address: JsonObject?, val reference: String, val deliveryUsd: Double, val createdAt: String,
        val status: String = "pendiente",
    )
    private class Message(val id: Int, val userId: Int?, val text: String, val createdAt: String)
    private class Chat(val id: Int, val order: Order, val createdAt: String) {
        val messages = mutableListOf<Message>()
        var read = 0
    }

    private val lock = Any()
    private var server: HttpServer? = null
    private var base = ""
    private var seed = JsonObject(emptyMap())
    private val users = mutableListOf<User>()
    private val accessTokens = mutableMapOf<String, Int>()               // access -> user id
    private val refreshTokens = mutableMapOf<String, Pair<Int, String>>() // refresh -> (user id, its access)
    private val addresses = mutableListOf<JsonObject>()                  // AddressDto fields + user_id
    private val orders = mutableListOf<Order>()
    private val chats = mutableListOf<Chat>()
    private val push = mutableMapOf<Int, MutableSet<String>>()
    private val empty = JsonObject(emptyMap())

    fun start(): String = synchronized(lock) {
        if (server == null) {
            load()
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                createContext("/api/v1/") { handle(it) }
                start()
            }
            base = "http://127.0.0.1:${server!!.address.port}/api/v1/"
        }
        System.setProperty("dordera.api", base)
        base
    }

    fun stop() {
        synchronized(lock) {
            server?.stop(0)
            server = null
        }
    }

    fun reset() {
        synchronized(lock) { load() }
    }

    /**
     * A test hook with no HTTP route: it drops every access token but keeps the refresh tokens, so
     * the next authorized call answers 401 and a client has to go through auth/refresh.php.
     */
    fun expireAccessTokens() {
        synchronized(lock) { accessTokens.clear() }
    }

    /**
     * Adds a message with no sender (userId null), which messageJson reports as not mine and
     * chatJson counts as unread until the next GET of that chat; an unknown conversation id throws
     * NoSuchElementException here.
     */
    fun addStoreMessage(conversationId: Int, text: String) {
        synchronized(lock) {
            val chat = chats.first { it.id == conversationId }
            chat.messages += Message(chat.messages.size + 1, null, text, now())
        }
    }

    fun pushTokens(email: String): List<String> = synchronized(lock) {
        users.find { it.email == email }?.let { push[it.id]?.toList() }.orEmpty()
    }

    /**
     * Counts the user's refresh tokens, the only record of a live session here; refresh swaps one
     * for a new one and logout removes it, so a sign-in followed by a logout counts 0.
     */
    fun activeSessions(email: String): Int = synchronized(lock) {
        val user = users.find { it.email == email } ?: return 0
        refreshTokens.values.count { it.first == user.id }
    }

    private fun load() {
        seed = Json.parseToJsonElement(File(System.getProperty("user.dir"), "stubs/api-data.json").readText()).jsonObject
        users.clear()
        seed.list("users").mapTo(users) { User(it.int("id"), it.str("name"), it.str("email"), it.str("phone"), it.str("password")) }
        accessTokens.clear()
        refreshTokens.clear()
        addresses.clear()
        addresses += seed.list("addresses")
        chats.clear()
        push.clear()
        orders.clear()
        seed.list("orders").forEach {
            // Seed orders go through placeOrder, so each must name an existing store slug,
            // products of that store and a payment reference, or load throws; the id, created_at
            // and status then come from the seed instead.
            orders += placeOrder(it.int("user_id"), it).copy(id = it.int("id"), createdAt = it.str("created_at"), status = it.str("status").ifEmpty { "pendiente" })
        }
    }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            val uri = ex.requestURI
            val query = uri.rawQuery.orEmpty().split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val text = ex.requestBody.readBytes().decodeToString()
            val req = if (text.isBlank()) empty else Json.parseToJsonElement(text).jsonObject
            val auth = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
            val data = synchronized(lock) { route(ex.requestMethod, uri.path.removePrefix("/api/v1/"), query, req, auth) }
            200 to envelope(true, data, null, null)
        } catch (e: Fail) {
            // Only 401, 404 and 409 get their own code; any other status, such as 422, is reported
            // as "validation".
            val code = when (e.status) { 401 -> "unauthorized"; 404 -> "not_found"; 409 -> "conflict"; else -> "validation" }
            e.status to envelope(false, JsonNull, e.message, code)
        } catch (e: Exception) {
            500 to envelope(false, JsonNull, "Error del servidor: ${e.message}", "server_error")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun envelope(ok: Boolean, data: JsonElement, error: String?, code: String?) = buildJsonObject {
        put("ok", ok)
        put("data", data)
        put("error", error)
        put("code", code)
    }

    private fun route(method: String, path: String, q: Map<String, String>, r: JsonObject, auth: String): JsonElement {
        when ("$method $path") {
            "POST auth/login.php" -> return login(r)
            "POST auth/register.php" -> return register(r)
            "POST auth/refresh.php" -> {
                // A refresh token works only once: it and the access token paired with it are
                // removed before session issues a new pair.
                val (userId, access) = refreshTokens.remove(r.str("refresh_token")) ?: throw Fail(401, "Sesión no válida")
                accessTokens.remove(access)
                return session(users.first { it.id == userId })
            }
            "POST auth/logout.php" -> {
                refreshTokens.remove(r.str("refresh_token"))?.let { accessTokens.remove(it.second) }
                return empty
            }
            "GET store.php" -> return store(q["slug"].orEmpty())
            "GET products.php" -> return products(q)
            "GET geo.php" -> return buildJsonObject { put("states", seed.getValue("geo")) }
        }
        // Every path in this set needs a known bearer token, checked on the next line; any other
        // path that did not match above is a 404.
        if (path !in setOf("auth/me.php", "addresses.php", "orders.php", "chat.php", "push/token.php")) {
            throw Fail(404, "Ruta no encontrada")
        }
        val user = accessTokens[auth]?.let { id -> users.first { it.id == id } } ?: throw Fail(401, "No autorizado")
        return when ("$method $path") {
            "GET auth/me.php" -> userJson(user)
            "GET addresses.php" -> buildJsonObject {
                put("items", JsonArray(mine(user).sortedByDescending { it.bool("is_primary") }.map { it.without("user_id") }))
            }
            "POST addresses.php" -> addAddress(user, r)
            "GET orders.php" -> q["id"]?.let { orderDetail(user, it.toIntOrNull() ?: 0) } ?: buildJsonObject {
                val own = orders.filter { it.userId == user.id }
                put("items", JsonArray(own.sortedWith(compareByDescending<Order> { it.createdAt }.thenByDescending { it.id }).map(::summary)))
            }
            "POST orders.php" -> {
                val order = placeOrder(user.id, r)
                orders += order
                val t = totals(order)
                buildJsonObject {
                    put("order_id", order.id)
                    put("total_usd", t[0]); put("total_bs", t[1]); put("total_cop", t[2])
                    put("delivery_usd", order.deliveryUsd)
                    put("status", order.status)
                }
            }
            "GET chat.php" -> {
                val chat = q["order_id"]?.let { id ->
                    val order = orders.find { it.id == id.toIntOrNull() && it.userId == user.id } ?: throw Fail(404, "Pedido no encontrado")
                    chats.find { it.order.id == order.id } ?: Chat(chats.size + 1, order, now()).also { chats += it }
                } ?: chatOf(user, q["conversation_id"]?.toIntOrNull())
                chatJson(chat, user).also { chat.read = chat.messages.size }
            }
            "POST chat.php" -> {
                val chat = chatOf(user, r.int("conversation_id"))
                val text = r.str("message").trim()
                if (text.isEmpty()) throw Fail(422, "Escribe un mensaje")
                val message = Message(chat.messages.size + 1, user.id, text, now())
                chat.messages += message
                chat.read = chat.messages.size
                buildJsonObject { put("message", messageJson(message, user)) }
            }
            "POST push/token.php" -> {
                val token = r.str("token")
                if (token.isBlank()) throw Fail(422, "Falta el token")
                push.values.forEach { it.remove(token) }
                if (r.str("action").ifEmpty { "register" } == "register") push.getOrPut(user.id) { mutableSetOf() } += token
                empty
            }
            else -> throw Fail(404, "Ruta no encontrada")
        }
    }

    private fun login(r: JsonObject): JsonElement {
        val email = r.str("email").trim().lowercase()
        val password = r.str("password")
        if (email.isEmpty() || password.isEmpty()) throw Fail(422, "Ingresa tu correo y tu contraseña")
        val user = users.find { it.email == email && it.password == password } ?: throw Fail(422, "Correo o contraseña incorrectos")
        return session(user)
    }

    private fun register(r: JsonObject): JsonElement {
        val email = r.str("email").trim().lowercase()
        if (listOf("name", "email", "phone", "password").any { r.str(it).isBlank() }) throw Fail(422, "Completa todos los campos")
        if (r.str("password") != r.str("password_confirmation")) throw Fail(422, "Las contraseñas no coinciden")
        if (users.any { it.email == email }) throw Fail(409, "Ese correo ya está registrado")
        val user = User((users.maxOfOrNull { it.id } ?: 0) + 1, r.str("name").trim(), email, r.str("phone").trim(), r.str("password"))
        users += user
        return session(user)
    }

    private fun session(user: User): JsonElement {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = user.id
        refreshTokens[refresh] = user.id to access
        return buildJsonObject {
            put("access_token", access)
            put("refresh_token", refresh)
            put("user", userJson(user))
        }
    }

    private fun userJson(user: User) = buildJsonObject {
        put("id", user.id); put("name", user.name); put("email", user.email); put("phone", user.phone)
    }

    private fun stores() = seed.list("stores")
    private fun storeBySlug(slug: String) = stores().find { it.obj("store").str("slug") == slug }
    private fun storeById(id: Int) = stores().first { it.obj("store").int("id") == id }

    private fun store(slug: String): JsonElement {
        if (slug.isEmpty()) {
            val market = seed.obj("marketplace")
            return buildJsonObject {
                put("marketplace", true)
                put("store", JsonNull)
                put("hero", market.getValue("hero"))
                put("theme", market.getValue("theme"))
                put("categories", JsonArray(stores().flatMap { it.list("categories") }))
                put("stores", JsonArray(stores().map { entry ->
                    val s = entry.obj("store")
                    JsonObject(s.filterKeys { it in setOf("id", "slug", "name", "logo_url", "category") })
                }))
                put("rates", empty)
                put("server_time", now())
            }
        }
        val entry = storeBySlug(slug) ?: throw Fail(404, "Tienda no encontrada")
        return JsonObject(entry.without("branch_id") + mapOf(
            "marketplace" to JsonPrimitive(false),
            "stores" to JsonArray(emptyList()),
            "rates" to empty,
            "server_time" to JsonPrimitive(now()),
        ))
    }

    private fun products(q: Map<String, String>): JsonElement {
        val slug = q["slug"].orEmpty()
        val storeId = if (slug.isEmpty()) null else (storeBySlug(slug) ?: throw Fail(404, "Tienda no encontrada")).obj("store").int("id")
        val category = q["category"]?.toIntOrNull()
        val text = q["q"].orEmpty().trim()
        // Worked example for 45 matching products and limit 20: page 2 drops 20, takes 20 and
        // has_more is 45 > 40, true; page 3 gives the last 5 and has_more false.
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val limit = (q["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val found = seed.list("products").filter {
            (storeId == null || it.int("store_id") == storeId) &&
                (category == null || it.int("category_id") == category) &&
                it.str("name").contains(text, ignoreCase = true)
        }
        return buildJsonObject {
            put("items", JsonArray(found.drop((page - 1) * limit).take(limit).map(::productJson)))
            put("has_more", found.size > page * limit)
        }
    }

    private fun productJson(p: JsonObject): JsonObject {
        val entry = storeById(p.int("store_id"))
        val s = entry.obj("store")
        return buildJsonObject {
            put("id", p.int("id"))
            put("name", p.str("name"))
            put("image_url", "")
            put("price_usd", p.dbl("price_usd"))
            put("price_bs", round2(p.dbl("price_usd") * rate("bs")))
            put("price_cop", round2(p.dbl("price_usd") * rate("cop")))
            put("stock", p.int("stock"))
            put("in_stock", p.int("stock") > 0)
            put("category_id", p.int("category_id"))
            put("category_name", entry.list("categories").find { it.int("id") == p.int("category_id") }?.str("name").orEmpty())
            put("store_id", s.int("id"))
            put("store_slug", s.str("slug"))
            put("store_name", s.str("name"))
            put("branch_id", entry.int("branch_id"))
        }
    }

    private fun mine(user: User) = addresses.filter { it.int("user_id") == user.id }

    private fun addAddress(user: User, r: JsonObject): JsonElement {
        if (listOf("name", "phone", "address", "state", "municipality").any { r.str(it).isBlank() }) {
            throw Fail(422, "Completa nombre, teléfono, dirección, estado y municipio")
        }
        val primary = r.bool("is_primary")
        if (primary) addresses.replaceAll { if (it.int("user_id") == user.id) JsonObject(it + ("is_primary" to JsonPrimitive(false))) else it }
        val address = buildJsonObject {
            put("id", (addresses.maxOfOrNull { it.int("id") } ?: 0) + 1)
            put("user_id", user.id)
            listOf("name", "phone", "address", "reference", "state", "municipality", "community").forEach { put(it, r.str(it).trim()) }
            put("lat", (r["lat"] as? JsonPrimitive)?.doubleOrNull)
            put("lng", (r["lng"] as? JsonPrimitive)?.doubleOrNull)
            put("is_primary", primary)
        }
        addresses += address
        return address.without("user_id")
    }

    private fun placeOrder(userId: Int, r: JsonObject): Order {
        val entry = storeBySlug(r.str("slug")) ?: throw Fail(422, "La tienda no existe")
        val storeId = entry.obj("store").int("id")
        val items = r.list("items")
        if (items.isEmpty()) throw Fail(422, "El pedido no tiene productos")
        val lines = items.map { item ->
            val product = seed.list("products").find { it.int("id") == item.int("product_id") && it.int("store_id") == storeId }
                ?: throw Fail(422, "Un producto no pertenece a esta tienda")
            Line(product, item.dbl("quantity"))
        }
        val type = r.str("delivery_type")
        val delivery = entry.obj("delivery")
        if (type != "delivery" && type != "pickup") throw Fail(422, "Elige entrega a domicilio o retiro en tienda")
        if (type == "delivery" && delivery.str("mode") == "none") throw Fail(422, "Esta tienda no hace entregas a domicilio, solo retiro en tienda")
        val address = if (type == "delivery") addresses.find { it.int("id") == r.int("address_id") && it.int("user_id") == userId } else null
        if (type == "delivery" && delivery.bool("requires_address") && address == null) throw Fail(422, "Elige una dirección de entrega")
        if (r.str("payment_reference").isBlank()) throw Fail(422, "Indica la referencia del pago")
        val subtotal = lines.sumOf { it.product.dbl("price_usd") * it.quantity }
        // Worked example for mode "free" with free_from_usd 30: a subtotal of 25 pays cost_usd, a
        // subtotal of 30 pays 0; a free_from_usd of 0 always gives 0.
        val cost = when {
            type == "pickup" -> 0.0
            delivery.str("mode") == "paid" -> delivery.dbl("cost_usd")
            delivery.str("mode") == "free" && delivery.dbl("free_from_usd") > 0.0 && subtotal < delivery.dbl("free_from_usd") -> delivery.dbl("cost_usd")
            else -> 0.0
        }
        // The first order gets id 1001; later ones take the highest id so far plus one.
        return Order(
            (orders.maxOfOrNull { it.id } ?: 1000) + 1, userId, entry.obj("store"), lines, type, address,
            r.str("payment_reference").trim(), cost, now(),
        )
    }

    // total in usd, bs and cop: the lines at the data's prices plus the delivery cost.
    private fun totals(o: Order): List<Double> {
        val usd = o.lines.sumOf { it.product.dbl("price_usd") * it.quantity } + o.deliveryUsd
        return listOf(round2(usd), round2(usd * rate("bs")), round2(usd * rate("cop")))
    }

    private fun summary(o: Order) = buildJsonObject {
        val t = totals(o)
        put("id", o.id)
        put("created_at", o.createdAt)
        put("total_usd", t[0]); put("total_bs", t[1]); put("total_cop", t[2])
        put("delivery_type", o.deliveryType)
        put("status", o.status)
        put("payment_reference", o.reference)
        put("store_id", o.store.int("id"))
        put("store_name", o.store.str("name"))
        put("store_slug", o.store.str("slug"))
        put("item_count", o.lines.sumOf { it.quantity }.roundToInt())
    }

    private fun orderDetail(user: User, id: Int): JsonElement {
        val o = orders.find { it.id == id && it.userId == user.id } ?: throw Fail(404, "Pedido no encontrado")
        return buildJsonObject {
            put("order", summary(o))
            put("items", JsonArray(o.lines.map { l ->
                val usd = l.product.dbl("price_usd")
                buildJsonObject {
                    put("product_id", l.product.int("id")); put("name", l.product.str("name")); put("quantity", l.quantity)
                    put("price_usd", usd); put("price_bs", round2(usd * rate("bs"))); put("price_cop", round2(usd * rate("cop")))
                }
            }))
            put("address", o.address?.let { a -> JsonObject(a.filterKeys { it in setOf("address", "reference", "lat", "lng") }) } ?: JsonNull)
            put("store", JsonObject(o.store.filterKeys { it in setOf("id", "name", "slug") }))
        }
    }

    private fun chatOf(user: User, id: Int?): Chat =
        chats.find { it.id == id && it.order.userId == user.id } ?: throw Fail(404, "Conversación no encontrada")

    private fun chatJson(chat: Chat, reader: User) = buildJsonObject {
        val last = chat.messages.lastOrNull()
        put("conversation", buildJsonObject {
            put("id", chat.id)
            put("order_id", chat.order.id)
            put("subject", "Pedido #${chat.order.id}")
            put("status", "abierta")
            put("store_name", chat.order.store.str("name"))
            put("store_logo", chat.order.store.str("logo_url"))
            put("unread", chat.messages.drop(chat.read).count { it.userId != reader.id })
            put("last_message", last?.text.orEmpty())
            put("last_message_at", last?.createdAt.orEmpty())
            put("created_at", chat.createdAt)
        })
        put("messages", JsonArray(chat.messages.map { messageJson(it, reader) }))
    }

    private fun messageJson(m: Message, reader: User) = buildJsonObject {
        put("id", m.id); put("mine", m.userId == reader.id); put("message", m.text); put("created_at", m.createdAt)
    }

    private fun now() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    private fun rate(currency: String) = seed.obj("exchange").dbl(currency)
    /**
     * Rounds half up to cents, e.g. 3.14159 becomes 3.14 and 2.675 is computed from 267.49999… and
     * becomes 2.67.
     */
    private fun round2(x: Double) = Math.round(x * 100) / 100.0

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
    private fun JsonObject.dbl(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull ?: 0.0
    /**
     * Truncates the double read by dbl, and a missing or non-numeric key reads as 0.
     */
    private fun JsonObject.int(k: String) = dbl(k).toInt()
    /**
     * Only a JSON true, or the text "true", counts as true; a missing key is false.
     */
    private fun JsonObject.bool(k: String) = str(k) == "true"
    private fun JsonObject.obj(k: String) = this[k] as? JsonObject ?: empty
    private fun JsonObject.list(k: String) = (this[k] as? JsonArray)?.map { it.jsonObject }.orEmpty()
    private fun JsonObject.without(k: String) = JsonObject(this - k)
}
