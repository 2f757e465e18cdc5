/**
 * Stand-in for the app's backend, which can't be had: the member state behind [BackendServer], kept
 * in memory and seeded from data.json.
 */
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/** A failed request, answered as {"error", "error_description"} with this status. */
class ApiError(val status: Int, val error: String, description: String) : Exception(description)

/** One member: stored profile attributes, points and what the endpoints add or remove. */
class Member(val id: String, val phone: String, val profile: JsonObject, var points: Int) {
    val likes = LinkedHashSet<String>()
    val devices = LinkedHashSet<String>()
    val rewards = mutableListOf<JsonObject>()
    /** Keys of one-time awards already given, e.g. "game:1003" or "article:1001". */
    val done = HashSet<String>()
}

class Store(data: JsonObject) {

    val clients: Map<String, String> = data.objects("clients").associate { it.str("id") to it.str("secret") }
    val primaryColor = data.str("primary-color")
    val levels = data.objects("levels").sortedBy { it["min-points"].asInt }
    val stores = data.objects("stores")
    private val products = data.objects("products").associateBy { it.str("id") }
    private val feed = data.objects("feed")
    private val rewardTemplates = data.objects("rewards")
    private val activityPoints = data["activity-points"].asJsonObject
    private val members = LinkedHashMap<String, Member>()
    private var nextRewardId = 1

    init {
        for (m in data.objects("members")) {
            val member = Member(m.str("id"), normalisePhone(m.str("phone")), m["profile"].asJsonObject.deepCopy(), m["points"].asInt)
            m["likes"]?.asJsonArray?.forEach { member.likes.add(it.asString) }
            m["devices"]?.asJsonArray?.forEach { member.devices.add(it.asString) }
            giveRewards(member)
            members[member.id] = member
        }
    }

    fun member(id: String): Member? = members[id]

    fun memberByPhone(phone: String): Member? = members.values.firstOrNull { it.phone == phone }

    /** A new member gets the next free id, a blank profile and the starting rewards. */
    fun createMember(phone: String): Member {
        val id = ((members.keys.maxOfOrNull { it.toLong() } ?: 7000000L) + 1).toString()
        val profile = JsonObject()
        for (key in TEXT_KEYS) profile.addProperty(key, "")
        profile.add("birthday", JsonNull.INSTANCE)
        profile.addProperty("gender", "2")
        profile.addProperty("push-notifications", true)
        profile.addProperty("sms-subscriber", false)
        profile.addProperty("email-subscriber", false)
        profile.addProperty("active", true)
        val member = Member(id, phone, profile, 0)
        giveRewards(member)
        members[id] = member
        return member
    }

    // region Profile
    /** Stored attributes plus the derived ones: phone, full name, country, member id, membership, wallet. */
    fun profile(m: Member): JsonObject = m.profile.deepCopy().apply {
        addProperty("phone", m.phone)
        addProperty("full-name", "${strOrNull("first-name") ?: ""} ${strOrNull("last-name") ?: ""}".trim())
        addProperty("country", countryOf(m.phone))
        addProperty("member-id", m.id)
        val level = levels.last { it["min-points"].asInt <= m.points }
        add("membership", JsonObject().apply {
            addProperty("points", m.points)
            add("level", JsonObject().apply {
                addProperty("name", level.str("name"))
                addProperty("level-id", level["level-id"].asInt)
            })
        })
        val wallet = wallet(m)
        add("wallet", JsonObject().apply {
            addProperty("total", wallet.size)
            addProperty("active", wallet.count { !it["used"].asBoolean && !it["expired"].asBoolean })
            addProperty("used", wallet.count { it["used"].asBoolean })
        })
    }

    /** Merges the editable attributes sent; other keys are ignored. */
    fun updateProfile(m: Member, attributes: JsonObject) {
        for ((key, value) in attributes.entrySet()) {
            if (value.isJsonNull || key !in TEXT_KEYS + FLAG_KEYS + "birthday" + "gender") continue
            if (!value.isJsonPrimitive) throw invalid(key)
            val text = value.asString.trim()
            when (key) {
                "birthday" -> m.profile.add("birthday", if (text.isEmpty()) JsonNull.INSTANCE else JsonPrimitive(birthday(text)))
                "gender" -> if (text in setOf("0", "1", "2")) m.profile.addProperty(key, text) else throw invalid(key)
                "email" -> if (text.isEmpty() || EMAIL.matches(text)) m.profile.addProperty(key, text) else throw invalid(key)
                in FLAG_KEYS -> if (text == "true" || text == "false") m.profile.addProperty(key, text == "true") else throw invalid(key)
                else -> m.profile.addProperty(key, text)
            }
        }
    }

    fun setActive(m: Member, active: Boolean) = m.profile.addProperty("active", active)
    // endregion

    // region Wallet
    /** Each reward's attributes with "expired" and "used" worked out from "expires-at" and "used-at". */
    fun wallet(m: Member): List<JsonObject> = m.rewards.map { stored ->
        stored.deepCopy().apply {
            val now = Date()
            val usedAt = get("used-at").takeUnless { it.isJsonNull }?.asString
            addProperty("used", usedAt != null)
            addProperty("expired", parseIso(str("expires-at"))!!.before(now) || (usedAt != null && parseIso(usedAt)!!.before(now)))
        }
    }

    /** Sets "used-at"; JSON null clears it. */
    fun useReward(m: Member, id: String, attributes: JsonObject): JsonObject {
        val reward = m.rewards.firstOrNull { it.str("id") == id } ?: throw ApiError(404, "not_found", "No reward $id in the wallet")
        val value = attributes["used-at"] ?: throw invalid("used-at")
        if (value.isJsonNull) {
            reward.add("used-at", JsonNull.INSTANCE)
        } else {
            val current = wallet(m).first { it.str("id") == id }
            if (current["used"].asBoolean) throw ApiError(409, "already_used", "The reward has already been used")
            if (current["expired"].asBoolean) throw ApiError(409, "expired", "The reward has expired")
            val usedAt = value.takeIf { it.isJsonPrimitive }?.asString?.let { parseIso(it) } ?: throw invalid("used-at")
            reward.addProperty("used-at", iso(usedAt))
        }
        return wallet(m).first { it.str("id") == id }
    }

    fun deleteReward(m: Member, id: String): JsonObject {
        val reward = wallet(m).firstOrNull { it.str("id") == id } ?: throw ApiError(404, "not_found", "No reward $id in the wallet")
        m.rewards.removeAll { it.str("id") == id }
        return reward
    }

    private fun giveRewards(m: Member) {
        for (template in rewardTemplates) {
            val reward = template.deepCopy()
            val days = reward.remove("expires-in-days").asLong
            reward.addProperty("id", (nextRewardId++).toString())
            reward.addProperty("code", reward.str("code") + m.id)
            reward.addProperty("expires-at", iso(Date(System.currentTimeMillis() + days * 24 * 3600 * 1000)))
            reward.add("used-at", JsonNull.INSTANCE)
            m.rewards.add(reward)
        }
    }
    // endregion

    // region Likes and feed
    /** The product with "liked" for this member. */
    fun product(m: Member, id: String): JsonObject =
        (products[id] ?: throw ApiError(404, "not_found", "No product $id")).deepCopy().apply { addProperty("liked", id in m.likes) }

    fun likes(m: Member) = m.likes.map { product(m, it) }

    fun like(m: Member, id: String, liked: Boolean): JsonObject {
        product(m, id)
        if (liked) m.likes.add(id) else m.likes.remove(id)
        return product(m, id)
    }

    val feedSize get() = feed.size

    /** Page numbers start at 1; a page past the end is empty. "product-variant" ids become the product. */
    fun feedPage(m: Member, page: Int, limit: Int): List<JsonObject> =
        feed.drop((page - 1) * limit).take(limit).map { block ->
            JsonObject().apply {
                addProperty("type", block.str("type"))
                addProperty("id", block.str("id"))
                add("attributes", withProducts(m, block["attributes"]))
            }
        }

    private fun withProducts(m: Member, element: JsonElement): JsonElement = when {
        element.isJsonObject -> JsonObject().also { out ->
            for ((key, value) in element.asJsonObject.entrySet()) {
                out.add(key, if (key == "product-variant" && value.isJsonPrimitive) product(m, value.asString) else withProducts(m, value))
            }
        }
        element.isJsonArray -> JsonArray().also { out -> element.asJsonArray.forEach { out.add(withProducts(m, it)) } }
        else -> element
    }
    // endregion

    // region Activities
    fun appOpen(m: Member) = award(m, null, activityPoints["app-open"].asInt)

    /** Points for an article or direct block, once per member and article. */
    fun articleRead(m: Member, body: JsonObject): Int {
        val id = body.strOrNull("articleId") ?: throw invalid("articleId")
        feed.firstOrNull { it.str("id") == id && it.str("type") in setOf("articles", "directs") }
            ?: throw ApiError(404, "not_found", "No article $id")
        return award(m, "article:$id", activityPoints["article-read"].asInt)
    }

    /**
     * The game block's "points", once per member and game. gameType is the block type. A poll needs
     * one of its products, a yes/no game "yes" or "no".
     */
    fun playGame(m: Member, body: JsonObject): Int {
        val id = body.strOrNull("feedItemId") ?: throw invalid("feedItemId")
        val gameType = body.strOrNull("gameType") ?: throw invalid("gameType")
        val block = feed.firstOrNull { it.str("id") == id } ?: throw ApiError(404, "not_found", "No game $id")
        val type = block.str("type")
        if (gameType != type) throw ApiError(400, "invalid_request", "Game $id is not of type $gameType")
        val attributes = block["attributes"].asJsonObject
        val submission = body["submission"]?.takeIf { it.isJsonObject }?.asJsonObject
        when (type) {
            "poll-games" -> if (attributes["items"].asJsonArray.none { it.asJsonObject.strOrNull("product-variant") == submission?.strOrNull("productId") }) throw invalid("submission.productId")
            "yes-no-games" -> if (submission?.strOrNull("answer") !in setOf("yes", "no")) throw invalid("submission.answer")
        }
        return award(m, "game:$id", attributes["points"]?.asInt ?: 0)
    }

    private fun award(m: Member, once: String?, points: Int): Int {
        if (once != null && !m.done.add(once)) return 0
        m.points += points
        return points
    }
    // endregion

    /** Adds or removes the push token of {"data":{"attributes":{"type","token"}}}; a token belongs to one member. */
    fun device(m: Member, body: JsonObject, add: Boolean): JsonObject {
        val attributes = body["data"]?.takeIf { it.isJsonObject }?.asJsonObject?.get("attributes")?.takeIf { it.isJsonObject }?.asJsonObject
        val token = attributes?.strOrNull("token")?.takeIf { it.isNotBlank() } ?: throw invalid("token")
        if (add) {
            members.values.forEach { it.devices.remove(token) }
            m.devices.add(token)
        } else if (!m.devices.remove(token)) {
            throw ApiError(404, "not_found", "Unknown device token")
        }
        return JsonObject().apply {
            addProperty("id", token)
            addProperty("type", attributes.strOrNull("type") ?: "android")
            addProperty("token", token)
        }
    }

    companion object {
        private val TEXT_KEYS = setOf("first-name", "last-name", "email", "street-address", "zip-code", "city")
        private val FLAG_KEYS = setOf("push-notifications", "sms-subscriber", "email-subscriber")
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val DIAL_CODES = mapOf("+358" to "fi", "+43" to "at", "+47" to "no", "+46" to "se", "+49" to "de")

        /** "+", then the digits only: "+47 912.34.567" and "++4791234567" both give "+4791234567". */
        fun normalisePhone(phone: String) = "+" + phone.filter { it in '0'..'9' }

        /** Lower-case country code from the dial code, as the app's PhoneMethods map it, or null. */
        fun countryOf(phone: String) = DIAL_CODES.entries.firstOrNull { phone.startsWith(it.key) }?.value

        fun iso(date: Date): String = isoFormat().format(date)

        fun parseIso(text: String): Date? = try { isoFormat().parse(text) } catch (e: ParseException) { null }

        private fun isoFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply {
            timeZone = TimeZone.getTimeZone("UTC")
            isLenient = false
        }

        /** "yyyy-MM-dd" (or an ISO date already) as midnight UTC in the ISO form. */
        private fun birthday(text: String): String {
            parseIso(text)?.let { return iso(it) }
            val day = SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }
            return try { iso(day.parse(text)) } catch (e: ParseException) { throw invalid("birthday") }
        }

        private fun invalid(key: String) = ApiError(400, "invalid_request", "Missing or invalid value for $key")
    }
}

internal fun JsonObject.str(key: String): String = get(key).asString

internal fun JsonObject.strOrNull(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

internal fun JsonObject.objects(key: String): List<JsonObject> = getAsJsonArray(key).map { it.asJsonObject }
