/**
 * Stand-in for the app's backend, which can't be had: an HTTP server on 127.0.0.1 that answers every
 * endpoint of services/retrofit/Api.kt (client and token auth, SMS codes logged instead of sent,
 * profile, devices, activities, likes, wallet, membership levels, stores, feed, images).
 */
package stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class BackendServer(dataFile: File) {

    private val store = Store(JsonParser.parseString(dataFile.readText()).asJsonObject)
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val pendingCodes = HashMap<String, String>()
    private val lastCodes = HashMap<String, String>()
    /** Access token to member id and expiry time (epoch ms). */
    private val accessTokens = HashMap<String, Pair<String, Long>>()
    /** Refresh token to member id; kept valid, since the app keeps its first refresh token. */
    private val refreshTokens = HashMap<String, String>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    private enum class Auth { NONE, CLIENT, TOKEN }

    private class Call(val exchange: HttpExchange, val groups: List<String>, val body: String, private val caller: Member?) {
        val member: Member get() = caller!!
    }

    private class Reply(val status: Int, val json: JsonElement?, val png: ByteArray? = null, val headers: Map<String, String> = emptyMap())

    private class Route(val method: String, path: String, val auth: Auth, val handle: (Call) -> Reply) {
        val regex = Regex(path)
    }

    private val routes = listOf(
        Route("POST", "/api/verify", Auth.CLIENT) { verify(it) },
        Route("POST", "/oauth2/token", Auth.CLIENT) { token(it) },
        Route("GET", "/api/v1/stores", Auth.CLIENT) { doc(list("stores", store.stores)) },
        Route("GET", "/api/v1/profile", Auth.TOKEN) { profile(it.member) },
        Route("PATCH", "/api/v1/profile", Auth.TOKEN) { store.updateProfile(it.member, attributes(it)); profile(it.member) },
        Route("DELETE", "/api/v1/profile", Auth.TOKEN) { store.setActive(it.member, false); profile(it.member) },
        Route("PATCH", "/api/v1/profile/reactivate", Auth.TOKEN) { store.setActive(it.member, true); profile(it.member) },
        Route("POST", "/api/v1/device", Auth.TOKEN) { doc(item("devices", store.device(it.member, json(it), true)), status = 201) },
        Route("DELETE", "/api/v1/device", Auth.TOKEN) { doc(item("devices", store.device(it.member, json(it), false))) },
        Route("POST", "/api/v1/activities/app-open", Auth.TOKEN) { activity(it, store.appOpen(it.member)) },
        Route("POST", "/api/v1/activities/article-read", Auth.TOKEN) { activity(it, store.articleRead(it.member, json(it))) },
        Route("POST", "/api/v1/activities/play-game", Auth.TOKEN) { activity(it, store.playGame(it.member, json(it))) },
        Route("GET", "/api/v1/likes", Auth.TOKEN) { doc(list("product-variants", store.likes(it.member))) },
        Route("POST", "/api/v1/likes/([^/]+)", Auth.TOKEN) { doc(item("product-variants", store.like(it.member, it.groups[0], true))) },
        Route("DELETE", "/api/v1/likes/([^/]+)", Auth.TOKEN) { doc(item("product-variants", store.like(it.member, it.groups[0], false))) },
        Route("GET", "/api/v1/wallet", Auth.TOKEN) { doc(list("rewards", store.wallet(it.member))) },
        Route("PATCH", "/api/v1/wallet/([^/]+)", Auth.TOKEN) { doc(item("rewards", store.useReward(it.member, it.groups[0], attributes(it)))) },
        Route("DELETE", "/api/v1/wallet/([^/]+)", Auth.TOKEN) { doc(item("rewards", store.deleteReward(it.member, it.groups[0]))) },
        Route("GET", "/api/v1/membership/levels", Auth.TOKEN) { doc(list("levels", store.levels.map { l -> l.deepCopy().apply { addProperty("id", l["level-id"].asString) } })) },
        Route("GET", "/api/v1/feed", Auth.TOKEN) { feed(it) },
        Route("GET", "/images/([^/]+)\\.png", Auth.NONE) { png(it.groups[0]) }
    )

    /** Starts on 127.0.0.1 (port 0 picks a free one) and returns the base URL, e.g. "http://127.0.0.1:12345". */
    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        http.createContext("/") { handle(it) }
        executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend").apply { isDaemon = true } }
        http.executor = executor
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** The last one-time code made for this phone, as logged. */
    @Synchronized
    fun smsCode(phone: String): String? = lastCodes[Store.normalisePhone(phone)]

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            synchronized(this) { route(exchange) }
        } catch (e: ApiError) {
            error(e.status, e.error, e.message ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
            error(500, "server_error", e.toString())
        }
        val base = "http://" + (exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:${exchange.localAddress.port}")
        val bytes = reply.png ?: gson.toJson(absolute(reply.json!!, base)).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (reply.png != null) "image/png" else "application/json; charset=utf-8")
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        println("${exchange.requestMethod} ${exchange.requestURI} -> ${reply.status}")
    }

    private fun route(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        val onPath = routes.filter { it.regex.matches(path) }
        if (onPath.isEmpty()) throw ApiError(404, "not_found", "No such path: $path")
        val route = onPath.firstOrNull { it.method == exchange.requestMethod }
            ?: throw ApiError(405, "method_not_allowed", "${exchange.requestMethod} is not allowed on $path")
        val member = when (route.auth) {
            Auth.CLIENT -> { checkClient(exchange); null }
            Auth.TOKEN -> bearer(exchange)
            Auth.NONE -> null
        }
        val groups = route.regex.matchEntire(path)!!.groupValues.drop(1)
        return route.handle(Call(exchange, groups, exchange.requestBody.readBytes().toString(Charsets.UTF_8), member))
    }

    // region Auth
    /** The Basic header must hold a client id and secret listed in data.json. */
    private fun checkClient(exchange: HttpExchange) {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: ""
        val pair = if (header.startsWith("Basic ")) {
            try { String(Base64.getDecoder().decode(header.substring(6).trim())) } catch (e: IllegalArgumentException) { "" }
        } else ""
        if (':' !in pair || store.clients[pair.substringBefore(':')] != pair.substringAfter(':')) {
            throw ApiError(401, "invalid_client", "Client authentication failed")
        }
    }

    private fun bearer(exchange: HttpExchange): Member {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: ""
        val token = if (header.startsWith("Bearer ")) header.substring(7).trim() else ""
        val (memberId, expiresAt) = accessTokens[token]
            ?: throw ApiError(401, "invalid_token", "The access token is missing or invalid")
        if (expiresAt < System.currentTimeMillis()) {
            accessTokens.remove(token)
            throw ApiError(401, "invalid_token", "The access token has expired")
        }
        return store.member(memberId) ?: throw ApiError(401, "invalid_token", "The access token is missing or invalid")
    }

    /** Makes a one-time code for the phone; 200 for a known member, 201 for a member made now. */
    private fun verify(call: Call): Reply {
        val phone = Store.normalisePhone(json(call).strOrNull("phone") ?: "")
        if (phone.length < 8 || Store.countryOf(phone) == null) {
            throw ApiError(400, "invalid_phone", "The phone number is not valid")
        }
        val known = store.memberByPhone(phone)
        val member = known ?: store.createMember(phone)
        val code = "%04d".format(random.nextInt(10000))
        pendingCodes[phone] = code
        lastCodes[phone] = code
        println("SMS code for $phone: $code")
        val attributes = JsonObject().apply { addProperty("user-id", member.id) }
        return doc(item("verify", attributes, member.id), status = if (known != null) 200 else 201)
    }

    /** Form grant_type=password (username = user id, password = code) or grant_type=refresh_token. */
    private fun token(call: Call): Reply {
        val form = call.body.split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        return when (form["grant_type"]) {
            "password" -> {
                val member = store.member(form["username"] ?: "")
                if (member == null || pendingCodes[member.phone] == null || pendingCodes[member.phone] != form["password"]) {
                    throw ApiError(400, "invalid_grant", "The code is wrong or has already been used")
                }
                pendingCodes.remove(member.phone)
                val refresh = newToken()
                refreshTokens[refresh] = member.id
                issue(member.id, refresh)
            }
            "refresh_token" -> {
                val refresh = form["refresh_token"] ?: ""
                val memberId = refreshTokens[refresh] ?: throw ApiError(400, "invalid_grant", "The refresh token is invalid")
                issue(memberId, refresh)
            }
            else -> throw ApiError(400, "unsupported_grant_type", "Unsupported grant type")
        }
    }

    private fun issue(memberId: String, refresh: String): Reply {
        val access = newToken()
        accessTokens[access] = memberId to System.currentTimeMillis() + EXPIRES_IN * 1000L
        return Reply(200, JsonObject().apply {
            addProperty("access_token", access)
            addProperty("token_type", "Bearer")
            addProperty("expires_in", EXPIRES_IN)
            addProperty("refresh_token", refresh)
        })
    }

    private fun newToken() = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    // endregion

    private fun profile(member: Member) = doc(JsonObject().apply {
        addProperty("type", "profiles")
        addProperty("id", member.id)
        add("attributes", store.profile(member))
    })

    private fun activity(call: Call, points: Int) = doc(
        JsonObject().apply {
            addProperty("type", "activities")
            addProperty("id", newToken().take(8))
            add("attributes", JsonObject().apply {
                addProperty("kind", call.exchange.requestURI.path.substringAfterLast('/'))
                addProperty("points-awarded", points)
            })
        },
        JsonObject().apply { addProperty("points-awarded", points); addProperty("points", call.member.points) },
        status = 201
    )

    /** GET api/v1/feed?paginate[page]=N&paginate[limit]=M, pages from 1, with the X-Primary-Color header. */
    private fun feed(call: Call): Reply {
        val query = (call.exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val page = query["paginate[page]"]?.toIntOrNull() ?: 1
        val limit = query["paginate[limit]"]?.toIntOrNull() ?: 20
        if (page !in 1..10000 || limit !in 1..100) throw ApiError(400, "invalid_request", "Invalid page or limit")
        val blocks = JsonArray().apply { store.feedPage(call.member, page, limit).forEach { add(it) } }
        val meta = JsonObject().apply {
            addProperty("page", page)
            addProperty("limit", limit)
            addProperty("total", store.feedSize)
        }
        return Reply(200, document(blocks, meta), headers = mapOf("X-Primary-Color" to store.primaryColor))
    }

    /** A small solid PNG whose colour comes from the name. */
    private fun png(name: String): Reply {
        val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        val rgb = Color.HSBtoRGB((name.hashCode() and 0xffff) / 65536f, 0.4f, 0.85f)
        for (x in 0 until 32) for (y in 0 until 32) image.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return Reply(200, null, out.toByteArray())
    }

    // region JSON
    private fun json(call: Call): JsonObject = try {
        JsonParser.parseString(call.body).takeIf { it.isJsonObject }?.asJsonObject
    } catch (e: JsonSyntaxException) {
        null
    } ?: throw ApiError(400, "invalid_request", "The body must be a JSON object")

    /** data.attributes of a JSON:API body. */
    private fun attributes(call: Call): JsonObject {
        val data = json(call)["data"]?.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw ApiError(400, "invalid_request", "The body has no data object")
        return data["attributes"]?.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw ApiError(400, "invalid_request", "The data has no attributes")
    }

    private fun item(type: String, attributes: JsonObject, id: String = attributes.str("id")) = JsonObject().apply {
        addProperty("type", type)
        addProperty("id", id)
        add("attributes", attributes)
    }

    private fun list(type: String, items: List<JsonObject>) = JsonArray().apply { items.forEach { add(item(type, it)) } }

    private fun document(data: JsonElement, meta: JsonObject = JsonObject()) = JsonObject().apply {
        add("data", data)
        add("meta", meta)
    }

    private fun doc(data: JsonElement, meta: JsonObject = JsonObject(), status: Int = 200) = Reply(status, document(data, meta))

    private fun error(status: Int, error: String, description: String) = Reply(status, JsonObject().apply {
        addProperty("error", error)
        addProperty("error_description", description)
    })

    /** Image paths in the data ("/images/...") become URLs on this server. */
    private fun absolute(element: JsonElement, base: String): JsonElement = when {
        element.isJsonObject -> JsonObject().also { out -> element.asJsonObject.entrySet().forEach { (k, v) -> out.add(k, absolute(v, base)) } }
        element.isJsonArray -> JsonArray().also { out -> element.asJsonArray.forEach { out.add(absolute(it, base)) } }
        element.isJsonPrimitive && element.asJsonPrimitive.isString && element.asString.startsWith("/images/") -> JsonPrimitive(base + element.asString)
        else -> element
    }
    // endregion

    companion object {
        private const val EXPIRES_IN = 3600
    }
}
