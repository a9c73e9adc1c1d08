// Stand-in for the app's cloud backend (tests and the start command only): a local HTTP server on the
// loopback address with in-memory state, serving every path the app calls on its backend, api, vendor
// (LED presets) and avatar hosts. Success: HTTP 200 {"code":0,"message":"ok","data":...}; errors: HTTP
// 4xx {"code":n,"message":m,"error":m}; a missing, unknown or expired token: 401 with code 401.
// Verification codes are random; read them with lastCode(email) or from the "[backend] code" log line.
package com.milerel.hiku.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class BackendServer {
    class User(val id: Int, var email: String?, var password: String?, var nickname: String, val authMethods: MutableList<String>) {
        var isAdmin = 0; var isShipping = 0; var isTest = 0; var lang = "en"
        var avatarUrl: String? = null; var deletedAt: Long? = null; var location: JSONObject? = null
        val pushTokens = linkedSetOf<String>()
    }

    private class Fail(val status: Int, val code: Int, msg: String, val data: JSONObject? = null) : Exception(msg)

    private inner class Req(val ex: HttpExchange, val m: MatchResult, val body: JSONObject) {
        val base = "http://" + ex.requestHeaders.getFirst("Host")
        val query = ex.requestURI.rawQuery?.split('&')?.associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) } ?: emptyMap()
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val userOrNull get() = token?.let { sessions[it] }?.let { id -> users.first { it.id == id } }
        val user get() = userOrNull ?: throw Fail(401, 401, "Unauthorized")
        operator fun get(i: Int) = dec(m.groupValues[i])
        fun s(k: String) = body.optString(k, "")
        fun int(i: Int) = this[i].toIntOrNull() ?: throw Fail(404, 404, "Not found")
    }

    val users = mutableListOf<User>()
    /** Stored downloads by path (avatars, uploads, firmware, app packages); served under /files/. */
    val files = mutableMapOf<String, ByteArray>()
    /** What GET /api/led-presets on the vendor host returns: label to LED count. */
    val ledPresets = mutableListOf<Pair<String, Int>>()
    var appVersion: String? = null
    private val sessions = mutableMapOf<String, Int>()
    private val sessionDevice = mutableMapOf<String, Int>()
    private val codes = mutableMapOf<String, String>()
    private val temps = mutableMapOf<String, String>()
    private val devices = mutableMapOf<Int, MutableMap<String, JSONObject>>()
    private val params = mutableMapOf<Pair<Int, String>, JSONObject>()
    private val favorites = mutableMapOf<Int, MutableList<JSONObject>>()
    private val loginDevices = mutableListOf<JSONObject>()
    private val messages = mutableListOf<JSONObject>()
    private val modes = mutableListOf<JSONObject>()
    private val modeFans = mutableMapOf<Int, LinkedHashSet<Int>>()
    private val ideas = mutableListOf<JSONObject>()
    private val ideaFans = mutableMapOf<Int, LinkedHashSet<Int>>()
    private val feedback = mutableListOf<JSONObject>()
    private val groups = mutableMapOf<String, JSONObject>()
    private val inventory = mutableMapOf<String, JSONObject>()
    private val deviceSync = mutableMapOf<String, JSONObject>()
    val debugUploads = mutableListOf<JSONObject>()
    val firmware = mutableListOf<JSONObject>()
    private var nextId = 1
    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private val routes = mutableListOf<Triple<String, Regex, Req.() -> Any?>>()
    private var server: HttpServer? = null

    /** Starts on a free port of the loopback address and returns the port. */
    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        s.start(); server = s
        return s.address.port
    }

    fun stop() { server?.stop(0); server = null }

    val baseUrl get() = "http://${server!!.address.address.hostAddress}:${server!!.address.port}"

    // ── Server-side methods for tests and the start ──

    @Synchronized fun lastCode(email: String): String? = codes[email.lowercase()]

    @Synchronized fun createAccount(email: String, password: String, nickname: String = email.substringBefore('@'),
                                    admin: Boolean = false, shipping: Boolean = false, test: Boolean = false): User =
        User(nextId++, email.lowercase(), password, nickname, mutableListOf("email")).also {
            it.isAdmin = if (admin) 1 else 0; it.isShipping = if (shipping) 1 else 0; it.isTest = if (test) 1 else 0; users += it
        }

    /** A fresh session token for the account, as a login gives. */
    @Synchronized fun tokenFor(email: String): String = issue(users.first { it.email == email.lowercase() })

    /** Ends the session of this token: its next request gets 401. */
    @Synchronized fun expire(token: String) { sessions.remove(token) }

    /** A message to the user; extra adds fields such as title_en, body_json, action or image_url. */
    @Synchronized fun postMessage(userId: Int, title: String, body: String, type: String = "system", extra: Map<String, Any?> = emptyMap()): JSONObject =
        JSONObject().put("id", nextId++).put("user_id", userId).put("title", title).put("body", body).put("type", type)
            .put("created_at", now()).also { m -> extra.forEach { (k, v) -> m.put(k, v) }; messages += m }

    /** Publishes a firmware file; download_url points at /files/firmware/..., checksum is its MD5. */
    @Synchronized fun addFirmware(version: String, bytes: ByteArray, model: String = "", channel: String = "production",
                                  betaSeq: Int? = null, changelog: List<String> = emptyList(), draft: Boolean = false): JSONObject {
        val path = "/files/firmware/${model.ifEmpty { "any" }}-$version-${nextId++}.bin"
        files[path] = bytes
        return JSONObject().put("version", version).put("model", model).put("channel", channel).put("download_url", path)
            .put("file_size", bytes.size).put("checksum", hex(MessageDigest.getInstance("MD5").digest(bytes)))
            .put("changelog", JSONArray(changelog)).put("changelog_en", JSONArray(changelog)).put("min_app_version", "")
            .put("is_beta", channel == "test").put("beta_seq", betaSeq).put("display_version", version).put("is_draft", draft)
            .also { firmware += it }
    }

    @Synchronized fun publishApp(version: String, apk: ByteArray = ByteArray(0)) { appVersion = version; files["/files/app-$version.apk"] = apk }

    @Synchronized fun devicesOf(userId: Int): List<JSONObject> = devices[userId]?.values?.toList() ?: emptyList()

    /** The params the user's app saved for the device (dynamicModes, musicModes by mode id, brakeModes, ledCount). */
    @Synchronized fun paramsOf(userId: Int, deviceId: String): JSONObject? = params[userId to deviceId]?.let { JSONObject(it.toString()) }

    /** The user's control-page favourites in their order. */
    @Synchronized fun favoritesOf(userId: Int): List<JSONObject> = favorites[userId]?.toList() ?: emptyList()

    /** The modes the user shared to the community. */
    @Synchronized fun sharedModesOf(userId: Int): List<JSONObject> = modes.filter { it.getInt("user_id") == userId }

    // ── Plumbing ──

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        var status = 200
        val out: Any? = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = try { if (text.isBlank()) JSONObject() else JSONObject(text) } catch (_: Exception) { throw Fail(400, 400, "Bad JSON") }
            val (_, re, h) = routes.firstOrNull { it.first == ex.requestMethod && it.second.matches(path) }
                ?: throw Fail(404, 404, "Not found")
            when (val r = Req(ex, re.matchEntire(path)!!, body).h()) {
                is ByteArray -> r
                else -> JSONObject().put("code", 0).put("message", "ok").put("data", r)
            }
        } catch (e: Exception) {
            val f = e as? Fail ?: Fail(400, 400, e.message ?: "Bad request")
            status = f.status
            JSONObject().put("code", f.code).put("message", f.message).put("error", f.message).put("data", f.data)
        }
        val bytes = if (out is ByteArray) out else out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (out is ByteArray) "application/octet-stream" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.use { it.write(bytes) }
    }

    private fun on(method: String, path: String, h: Req.() -> Any?) {
        routes += Triple(method, Regex(path.replace("{}", "([^/]+)")), h)
    }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun now() = LocalDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    private fun JSONObject.copy() = JSONObject(toString())
    private fun fail(msg: String, code: Int = 1000, status: Int = 400): Nothing = throw Fail(status, code, msg)
    private fun userById(id: Int) = users.firstOrNull { it.id == id }
    private fun byEmail(email: String) = users.firstOrNull { it.email == email.lowercase() }

    private fun User.json() = JSONObject().put("id", id).put("email", email).put("nickname", nickname).put("avatar_url", avatarUrl)
        .put("is_admin", isAdmin).put("is_shipping", isShipping).put("is_test", isTest).put("auth_methods", JSONArray(authMethods))

    private fun issue(u: User): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val claims = JSONObject().put("id", u.id).put("email", u.email).put("is_admin", u.isAdmin).put("is_shipping", u.isShipping)
            .put("is_test", u.isTest).put("iat", System.currentTimeMillis() / 1000).put("jti", UUID.randomUUID().toString())
        val signed = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64.encodeToString(claims.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return "$signed.${b64.encodeToString(mac.doFinal(signed.toByteArray()))}".also { sessions[it] = u.id }
    }

    private fun auth(u: User) = JSONObject().put("token", issue(u)).put("user", u.json())

    private fun sendCode(email: String) = "%06d".format(random.nextInt(1_000_000)).also {
        codes[email.lowercase()] = it
        println("[backend] code for $email: $it")
    }

    private fun checkCode(email: String?, code: String) {
        if (email == null || code.isEmpty() || codes[email.lowercase()] != code) fail("Invalid verification code", 1003)
        codes.remove(email.lowercase())
    }

    private fun tempEmail(r: Req): String =
        temps[r.s("temp_token")]?.takeIf { it == r.s("email").lowercase() } ?: fail("Invalid or expired temp token", 1004)

    private fun save(r: Req, key: String, ext: String, dir: String): String {
        val bytes = try { Base64.getMimeDecoder().decode(r.s(key)) } catch (_: Exception) { fail("Bad file data") }
        val path = "/files/$dir/${nextId++}.${ext.ifEmpty { "jpg" }}"
        files[path] = bytes
        return r.base + path
    }

    private fun Req.device(id: String) = devices[user.id]?.values?.firstOrNull { it.optString("device_id") == id || it.optString("serial_number") == id }
        ?: throw Fail(404, 404, "Device not found")

    private fun mode(o: JSONObject, u: User?) = o.copy().apply {
        val fans = modeFans[o.getInt("id")]!!; val author = userById(o.getInt("user_id"))
        put("likes_count", fans.size).put("user_liked", u != null && u.id in fans).put("is_owner", u?.id == o.getInt("user_id"))
        // The app counts a favourite as a use (favoriteSharedMode moves use_count by one).
        put("use_count", fans.size)
        put("nickname", author?.nickname).put("avatar_url", author?.avatarUrl)
        put("recent_favoritors", JSONArray(fans.reversed().mapNotNull { userById(it)?.avatarUrl }.take(3)))
    }

    private fun modeList(list: List<JSONObject>, u: User?) = JSONArray(list.map { mode(it, u) })

    private fun idea(o: JSONObject, u: User?) = o.copy().apply {
        val fans = ideaFans[o.getInt("id")]!!; val author = userById(o.getInt("user_id"))
        put("likes_count", fans.size).put("user_liked", u != null && u.id in fans)
        put("nickname", author?.nickname).put("avatar_url", author?.avatarUrl).put("replies_json", getJSONArray("replies").toString())
        remove("replies")
    }

    private fun Req.ownFeedback(id: Int) = feedback.firstOrNull { it.getInt("id") == id && (it.getInt("user_id") == user.id || user.isAdmin == 1) }
        ?: throw Fail(404, 404, "Feedback not found")

    private fun fb(o: JSONObject) = o.copy().apply {
        val replies = getJSONArray("replies"); remove("replies")
        val owner = userById(o.getInt("user_id"))
        put("nickname", owner?.nickname).put("email", owner?.email).put("reply_count", replies.length())
        if (replies.length() > 0) replies.getJSONObject(replies.length() - 1).let {
            put("last_reply", it.getString("content")).put("last_reply_at", it.getString("created_at")).put("last_reply_is_admin", it.getInt("is_admin"))
        }
    }

    private fun Req.group(gid: String) = groups[gid] ?: throw Fail(404, 404, "Group not found")

    private fun groupOut(g: JSONObject) = JSONObject().put("group_id", g.getString("group_id")).put("name", g.getString("name"))
        .put("devices", g.getJSONArray("devices")).put("device_count", g.getJSONArray("devices").length())
        .put("devices", g.getJSONArray("devices")).put("device_count", g.getJSONArray("devices").length())

    private fun stock(serial: String) = inventory.getOrPut(serial) { JSONObject().put("serial_number", serial) }

    private fun shipper(r: Req) = r.user.also { if (it.isShipping != 1 && it.isAdmin != 1) fail("Forbidden", 1403, 403) }

    init {
        // ── Auth and account ──
        on("POST", "/api/auth/login") {
            val u = byEmail(s("email")) ?: throw Fail(403, 403, "User not found", JSONObject().put("require_verify", true))
            if (u.password == null || u.password != s("password")) fail("Invalid email or password", 1001)
            u.lang = s("lang").ifEmpty { u.lang }; auth(u)
        }
        on("POST", "/api/auth/google") {
            // The id token's payload email (or the token itself) names the Google account.
            val email = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(s("id_token").split('.')[1]))).getString("email") }
                .getOrElse { s("id_token").ifEmpty { fail("Missing id_token") } + "@google" }
            val u = byEmail(email) ?: User(nextId++, email.lowercase(), null, email.substringBefore('@'), mutableListOf()).also { users += it }
            if ("google" !in u.authMethods) u.authMethods += "google"
            auth(u)
        }
        on("POST", "/api/auth/wechat") {
            val key = "wx-" + s("code").ifEmpty { fail("Missing code") } + "@wechat"
            auth(byEmail(key) ?: User(nextId++, key, null, "WeChat user", mutableListOf("wechat")).also { users += it })
        }
        on("POST", "/api/auth/send-code") {
            if (byEmail(s("email")) != null) fail("Email already registered", 1002)
            sendCode(s("email").ifEmpty { fail("Missing email") }); JSONObject().put("success", true)
        }
        on("POST", "/api/auth/verify-code") {
            checkCode(s("email"), s("code"))
            val t = UUID.randomUUID().toString().also { temps[it] = s("email").lowercase() }
            JSONObject().put("success", true).put("temp_token", t)
        }
        on("POST", "/api/auth/register") {
            val email = tempEmail(this)
            if (byEmail(email) != null) fail("Email already registered", 1002)
            if (s("password").length < 6) fail("Password too short", 1005)
            temps.remove(s("temp_token"))
            val u = createAccount(email, s("password"), s("nickname").ifEmpty { email.substringBefore('@') })
            postMessage(u.id, "Welcome", "Welcome, ${u.nickname}!", "welcome")
            auth(u)
        }
        on("POST", "/api/auth/reset-password-send-code") { sendCode(byEmail(s("email"))?.email ?: fail("User not found", 1006)); null }
        on("POST", "/api/auth/reset-password") {
            val u = byEmail(tempEmail(this))!!
            if (s("new_password").length < 6) fail("Password too short", 1005)
            temps.remove(s("temp_token")); u.password = s("new_password")
            if ("email" !in u.authMethods) u.authMethods += "email"
            sessions.values.removeAll { it == u.id }; null
        }
        on("POST", "/api/auth/change-password") {
            if (user.password != s("old_password")) fail("Old password is incorrect", 1007)
            if (s("new_password").length < 6) fail("Password too short", 1005)
            user.password = s("new_password"); null
        }
        on("GET", "/api/auth/profile") { user.json() }
        on("PUT", "/api/auth/profile") {
            if (body.has("nickname")) user.nickname = s("nickname")
            if (body.has("lang")) user.lang = s("lang")
            user.json()
        }
        on("POST", "/api/auth/avatar") { JSONObject().put("avatar_url", save(this, "avatar", "jpg", "avatars").also { user.avatarUrl = it }) }
        on("GET", "/api/auth/account-status") {
            val at = user.deletedAt ?: return@on JSONObject().put("status", "active")
            val deadline = at + 30L * 86_400_000
            JSONObject().put("status", "pending").put("deleted_at", java.time.Instant.ofEpochMilli(at).toString())
                .put("days_remaining", ((deadline - System.currentTimeMillis() + 86_399_999) / 86_400_000).toInt()).put("deadline_ts", deadline)
        }
        on("POST", "/api/auth/delete-account/send-code") { sendCode(user.email ?: fail("No email on this account")); null }
        on("POST", "/api/auth/delete-account") {
            // Accounts with a password confirm with the emailed code; others re-authenticated in the app.
            if (body.has("code") || user.password != null) checkCode(user.email, s("code"))
            user.deletedAt = System.currentTimeMillis(); null
        }
        on("POST", "/api/auth/restore-account") { user.deletedAt = null; null }
        on("POST", "/api/auth/device-info") {
            val u = user
            val rec = sessionDevice[token!!]?.let { id -> loginDevices.firstOrNull { it.getInt("id") == id } }
                ?: loginDevices.firstOrNull { it.getInt("user_id") == u.id && it.optString("device_model") == s("device_model") && it.optString("device_name") == s("device_name") }
                    ?.also { it.put("login_count", it.getInt("login_count") + 1) }
                ?: JSONObject().put("id", nextId++).put("user_id", u.id).put("login_count", 1).also { loginDevices += it }
            sessionDevice[token] = rec.getInt("id")
            for (k in listOf("device_model", "os_version", "app_version", "device_name")) if (body.has(k)) rec.put(k, s(k))
            rec.put("last_login", now())
            JSONObject().put("devices", JSONArray(loginDevices.filter { it.getInt("user_id") == u.id })).put("current_id", rec.getInt("id"))
        }
        on("DELETE", "/api/auth/device-info/{}") {
            val id = int(1)
            if (!loginDevices.removeAll { it.getInt("id") == id && it.getInt("user_id") == user.id }) fail("Not found", 404, 404)
            // Signing the device out ends its sessions.
            sessionDevice.filterValues { it == id }.keys.forEach { sessions.remove(it); sessionDevice.remove(it) }; null
        }

        // ── Messages and push ──
        on("GET", "/api/messages") {
            val mine = messages.filter { it.getInt("user_id") == user.id && !it.optBoolean("hidden") }.reversed()
            JSONObject().put("messages", JSONArray(mine)).put("unread_count", mine.count { !it.has("user_read_at") })
        }
        on("POST", "/api/messages/{}/read") {
            val id = int(1)
            val m = messages.firstOrNull { it.getInt("id") == id && it.getInt("user_id") == user.id } ?: fail("Message not found", 404, 404)
            if (!m.has("user_read_at")) m.put("user_read_at", now())
            JSONObject().put("unread_count", messages.count { it.getInt("user_id") == user.id && !it.optBoolean("hidden") && !it.has("user_read_at") })
        }
        on("POST", "/api/messages/{}/hide") {
            val id = int(1)
            (messages.firstOrNull { it.getInt("id") == id && it.getInt("user_id") == user.id } ?: fail("Message not found", 404, 404)).put("hidden", true); null
        }
        on("POST", "/api/push/register-token") { user.pushTokens += s("device_token").ifEmpty { fail("Missing device_token") }; null }

        // ── Devices (the fixed paths before /{id}) ──
        on("GET", "/api/devices") { JSONArray(devices[user.id]?.values ?: emptyList<JSONObject>()) }
        on("GET", "/api/devices/locations") {
            JSONArray(devices[user.id]?.values?.map { d ->
                JSONObject().put("device_id", d.getString("device_id")).put("serial_number", d.opt("serial_number"))
                    .put("last_lat", d.opt("last_lat")).put("last_lng", d.opt("last_lng")).put("last_city", d.opt("last_city"))
                    .put("last_location_at", d.opt("last_location_at"))
            } ?: emptyList<JSONObject>())
        }
        on("GET", "/api/devices/warranty") {
            val at = inventory[query["serial"] ?: ""]?.optString("activate_at", "")?.takeIf { it.isNotEmpty() }
            JSONObject().put("activate_at", at).put("warranty_start", at).put("warranty_days", 365)
        }
        on("POST", "/api/devices/sync") {
            val mine = devices.getOrPut(user.id) { linkedMapOf() }
            val list = body.optJSONArray("devices") ?: JSONArray()
            for (i in 0 until list.length()) {
                val d = list.getJSONObject(i)
                val cur = mine.getOrPut(d.getString("device_id")) { JSONObject() }
                val ever = cur.optInt("has_ever_installed_beta") == 1 || d.optBoolean("has_ever_installed_beta") || d.optInt("has_ever_installed_beta") == 1
                for (k in d.keys()) if (!d.isNull(k)) cur.put(k, d.get(k))
                cur.put("has_ever_installed_beta", if (ever) 1 else 0)
                d.optString("serial_number").takeIf { it.isNotEmpty() && !d.isNull("serial_number") }?.let { stock(it).run { if (!has("activate_at")) put("activate_at", now()) } }
            }
            null
        }
        on("POST", "/api/devices") {
            val owner = if (body.has("seller_user_id")) {
                shipper(this)
                stock(s("serial_number")).put("ship_at", now()).put("seller_user_id", body.opt("seller_user_id"))
                if (body.isNull("seller_user_id")) user else userById(body.getInt("seller_user_id")) ?: fail("Seller not found", 404, 404)
            } else user.also { stock(s("serial_number")).run { if (!has("activate_at")) put("activate_at", now()) } }
            val d = JSONObject().put("device_id", s("device_id").ifEmpty { fail("Missing device_id") }).put("has_ever_installed_beta", 0)
            for (k in listOf("serial_number", "name", "name_en", "connect_type", "ble_uuid")) if (body.has(k) && !body.isNull(k)) d.put(k, body.get(k))
            devices.getOrPut(owner.id) { linkedMapOf() }[d.getString("device_id")] = d; null
        }
        on("PUT", "/api/devices/{}") {
            if (body.has("led_count")) params.getOrPut(user.id to this[1]) { JSONObject() }.put("ledCount", body.getInt("led_count"))
            if (body.has("name")) device(this[1]).put("name", s("name"))
            null
        }
        on("DELETE", "/api/devices/{}") { val d = device(this[1]); devices[user.id]!!.remove(d.getString("device_id")); null }
        on("POST", "/api/devices/{}/firmware-state") {
            val d = device(this[1])
            d.put("firmware_version", s("firmware_version")).put("firmware_updated_at", s("firmware_updated_at"))
                .put("firmware_update_operation_id", s("operation_id")).put("beta_seq", body.opt("beta_seq").takeIf { it is Number })
            if (s("firmware_channel") == "test") d.put("has_ever_installed_beta", 1); null
        }
        on("POST", "/api/devices/{}/current-modes") { device(this[1]).put("current_modes", body.optJSONArray("mode_indexes")); null }
        on("PUT", "/api/devices/{}/modes/{}/{}") {
            val p = params.getOrPut(user.id to this[1]) { JSONObject() }
            val m = JSONObject().put("brightness", body.opt("brightness")).put("speed", body.opt("speed")).put("ratio", body.opt("ratio"))
                .put("direction", body.opt("direction")).put("baseDirection", body.opt("base_direction"))
                .put("selectedColorIndex", body.opt("selected_color_index")).put("colorHexes", body.optJSONArray("color_hexes"))
            val index = int(3)
            // Brake modes are a list by position; the other mode kinds are maps by mode id.
            if (this[2] == "brake") {
                val arr = p.optJSONArray("brakeModes") ?: JSONArray().also { p.put("brakeModes", it) }
                while (arr.length() < index) arr.put(JSONObject())
                arr.put(index, m)
            } else (p.optJSONObject("${this[2]}Modes") ?: JSONObject().also { p.put("${this[2]}Modes", it) }).put("$index", m)
            null
        }
        on("GET", "/api/device-params") {
            val u = user
            JSONArray(params.filterKeys { it.first == u.id && (query["device_id"] == null || it.second == query["device_id"]) }
                .map { (k, v) -> JSONObject().put("device_id", k.second).put("params", v.toString()) })
        }
        on("POST", "/api/devices/{}/location") {
            device(this[1]).put("last_lat", body.getDouble("lat")).put("last_lng", body.getDouble("lng"))
                .put("last_city", body.opt("city").takeIf { it is String }).put("last_location_at", now()); null
        }
        on("POST", "/api/location") { user.location = body.copy().put("at", now()); null }
        on("POST", "/api/device/debug-upload") { debugUploads += body.copy().put("user_id", user.id); null }
        on("POST", "/api/device/sync") { user; deviceSync[s("serial_number")] ?: JSONObject() }
        on("PUT", "/api/device/sync") {
            user; deviceSync[s("serial_number").ifEmpty { fail("Missing serial_number") }] = body.optJSONObject("data") ?: JSONObject(); null
        }

        // ── Firmware and app update ──
        on("GET", "/api/firmware/latest") {
            val u = userOrNull; val model = query["model"] ?: ""; val test = query["channel"] == "test"
            val fw = firmware.lastOrNull {
                (model.isEmpty() || it.getString("model").let { m -> m.isEmpty() || m == model }) &&
                    (test || it.getString("channel") == "production") && (!it.getBoolean("is_draft") || u?.isTest == 1 || u?.isAdmin == 1)
            } ?: fail("No firmware", 404, 404)
            fw.copy().put("download_url", base + fw.getString("download_url"))
        }
        on("GET", "/files/.+") { files[ex.requestURI.rawPath] ?: fail("Not found", 404, 404) }
        on("GET", "/api/apk/latest-info") { appVersion?.let { JSONObject().put("version", it).put("downloadUrl", "$base/files/app-$it.apk") } }

        // ── Control-page favourites ──
        on("GET", "/api/sync/favorites") { JSONArray(favorites[user.id] ?: emptyList<JSONObject>()) }
        on("POST", "/api/sync/favorites") {
            val list = favorites.getOrPut(user.id) { mutableListOf() }
            val deviceId = s("deviceId")
            val sent = body.optJSONArray("favorites") ?: JSONArray()
            list.removeAll { it.optString("deviceId") == deviceId }
            for (i in 0 until sent.length()) list += sent.getJSONObject(i).put("deviceId", deviceId)
            JSONArray(list)
        }

        // ── Shared modes ──
        on("GET", "/api/modes") {
            val page = query["page"]?.toIntOrNull() ?: 1; val limit = query["limit"]?.toIntOrNull() ?: 50
            val all = modes.reversed()
            JSONObject().put("items", modeList(all.drop((page - 1) * limit).take(limit), userOrNull)).put("total", all.size).put("page", page)
        }
        on("GET", "/api/modes/popular") { modeList(modes.sortedByDescending { modeFans[it.getInt("id")]!!.size }.take(20), userOrNull) }
        on("GET", "/api/modes/my-creations") { val u = user; modeList(modes.filter { it.getInt("user_id") == u.id }.reversed(), u) }
        on("GET", "/api/modes/my-favorites") { val u = user; modeList(modes.filter { u.id in modeFans[it.getInt("id")]!! }, u) }
        on("POST", "/api/modes/share") {
            val u = user
            val keys = listOf("mode_index", "brightness", "speed", "ratio", "direction", "color_hexes", "selected_color_index", "device_model")
            if (modes.any { m -> m.getInt("user_id") == u.id && keys.all { "${m.opt(it)}" == "${body.opt(it)}" } })
                fail("This mode has already been shared", 1409, 409)
            val m = JSONObject().put("id", nextId++).put("user_id", u.id).put("created_at", now()).put("title", s("title"))
                .put("name", s("mode_name")).put("name_en", s("mode_name_en"))
            for (k in keys) m.put(k, body.opt(k))
            modes += m; modeFans[m.getInt("id")] = linkedSetOf()
            JSONObject().put("id", m.getInt("id"))
        }
        on("DELETE", "/api/modes/{}") {
            val id = int(1)
            if (!modes.removeAll { it.getInt("id") == id && (it.getInt("user_id") == user.id || user.isAdmin == 1) }) fail("Mode not found", 404, 404)
            null
        }
        on("POST", "/api/modes/{}/favorite") { (modeFans[int(1)] ?: fail("Mode not found", 404, 404)).add(user.id); null }
        on("DELETE", "/api/modes/{}/favorite") { (modeFans[int(1)] ?: fail("Mode not found", 404, 404)).remove(user.id); null }

        // ── Ideas ──
        on("GET", "/api/ideas") { val u = userOrNull; JSONArray(ideas.reversed().map { idea(it, u) }) }
        on("POST", "/api/ideas") {
            if (s("title").isBlank()) fail("Title is required")
            val id = nextId++
            ideas += JSONObject().put("id", id).put("user_id", user.id).put("title", s("title")).put("description", s("description"))
                .put("category", s("category")).put("created_at", now()).put("status", "pending").put("display_id", "#$id").put("replies", JSONArray())
            ideaFans[id] = linkedSetOf(); JSONObject().put("id", id)
        }
        on("POST", "/api/ideas/{}/like") {
            val fans = ideaFans[int(1)] ?: fail("Idea not found", 404, 404)
            val liked = fans.add(user.id) || !fans.remove(user.id)
            JSONObject().put("liked", liked).put("likes_count", fans.size)
        }
        on("DELETE", "/api/ideas/{}") {
            val id = int(1)
            if (!ideas.removeAll { it.getInt("id") == id && (it.getInt("user_id") == user.id || user.isAdmin == 1) }) fail("Idea not found", 404, 404)
            null
        }
        on("POST", "/api/ideas/{}/reply") {
            val id = int(1); val u = user
            val i = ideas.firstOrNull { it.getInt("id") == id } ?: fail("Idea not found", 404, 404)
            if (s("content").isBlank()) fail("Content is required")
            i.getJSONArray("replies").put(JSONObject().put("content", s("content")).put("created_at", now()).put("nickname", u.nickname)
                .put("avatar_url", u.avatarUrl).put("role", if (u.isAdmin == 1) "admin" else "user").put("lang", u.lang).put("idea_status", i.getString("status")))
            if (u.isAdmin == 1) {
                i.put("admin_reply", s("content"))
                if (i.getInt("user_id") != u.id) postMessage(i.getInt("user_id"), i.getString("title"), s("content"), "idea")
            }
            null
        }
        on("GET", "/api/ideas/{}/supporters") {
            JSONArray((ideaFans[int(1)] ?: fail("Idea not found", 404, 404)).mapNotNull { userById(it) }
                .map { JSONObject().put("id", it.id).put("nickname", it.nickname).put("avatar_url", it.avatarUrl) })
        }

        // ── Feedback and uploads ──
        on("POST", "/api/feedback") {
            if (s("content").isBlank()) fail("Content is required")
            val id = nextId++
            feedback += JSONObject().put("id", id).put("user_id", user.id).put("content", s("content")).put("contact", s("contact"))
                .put("category", s("category")).put("created_at", now()).put("images", body.optJSONArray("images") ?: JSONArray())
                .put("replies", JSONArray())
            JSONObject().put("id", id)
        }
        on("GET", "/api/feedback") { val u = user; JSONArray(feedback.filter { u.isAdmin == 1 || it.getInt("user_id") == u.id }.reversed().map { fb(it) }) }
        on("GET", "/api/feedback/{}") {
            val f = ownFeedback(int(1))
            JSONObject().put("feedback", fb(f)).put("replies", f.getJSONArray("replies"))
        }
        on("POST", "/api/feedback/{}/reply") {
            val f = ownFeedback(int(1)); val u = user
            if (s("content").isBlank()) fail("Content is required")
            f.getJSONArray("replies").put(JSONObject().put("id", nextId++).put("feedback_id", f.getInt("id")).put("user_id", u.id)
                .put("content", s("content")).put("is_admin", u.isAdmin).put("created_at", now()).put("nickname", u.nickname)
                .put("email", u.email).put("images", body.optJSONArray("images") ?: JSONArray()))
            // The app opens a feedback message's thread from the feedback_id in its body_en JSON.
            if (u.isAdmin == 1 && f.getInt("user_id") != u.id) postMessage(f.getInt("user_id"), "Feedback reply", s("content"), "feedback",
                mapOf("body_en" to JSONObject().put("feedback_id", f.getInt("id")).toString()))
            null
        }
        on("POST", "/api/upload") { user; JSONObject().put("url", save(this, "file_data", s("ext").trimStart('.'), "uploads")) }

        // ── Groups ──
        on("POST", "/api/group/create") {
            val gid = UUID.randomUUID().toString().take(8)
            groups[gid] = JSONObject().put("group_id", gid).put("name", s("name").ifEmpty { fail("Name is required") }).put("owner", user.id)
                .put("members", JSONArray().put(user.id)).put("devices", JSONArray())
            JSONObject().put("group_id", gid).put("name", s("name"))
        }
        on("POST", "/api/group/{}/join") {
            val g = group(this[1]); val devs = g.getJSONArray("devices").let { a -> (0 until a.length()).map { a.getString(it) } }
            val add = body.optJSONArray("serial_numbers")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList()
            g.put("devices", JSONArray((devs + add).distinct()))
            if ((0 until g.getJSONArray("members").length()).none { g.getJSONArray("members").getInt(it) == user.id }) g.getJSONArray("members").put(user.id)
            JSONObject().put("group_name", g.getString("name"))
        }
        on("GET", "/api/group/{}/devices") { user; JSONObject().put("devices", group(this[1]).getJSONArray("devices")) }
        on("POST", "/api/group/{}/sync") {
            val g = group(this[1]); if (g.getInt("owner") != user.id) fail("Forbidden", 1403, 403)
            g.put("name", s("name").ifEmpty { g.getString("name") }).put("devices", body.optJSONArray("serial_numbers") ?: JSONArray()); null
        }
        on("GET", "/api/group/list") {
            val u = user
            JSONArray(groups.values.filter { g -> (0 until g.getJSONArray("members").length()).any { g.getJSONArray("members").getInt(it) == u.id } }.map { groupOut(it) })
        }
        on("DELETE", "/api/group/{}") {
            val g = group(this[1]); if (g.getInt("owner") != user.id) fail("Forbidden", 1403, 403)
            groups.remove(this[1]); null
        }

        // ── Inventory and shipping ──
        on("POST", "/api/inventory/scan") {
            shipper(this)
            stock(s("serial_number").ifEmpty { fail("Missing serial_number") }).put("brand", s("brand")).put("model", s("model")).put("scan_at", now()); null
        }
        on("POST", "/api/inventory/status") {
            shipper(this)
            val serials = body.optJSONArray("serial_numbers") ?: JSONArray()
            JSONArray((0 until serials.length()).map { i ->
                val st = inventory[serials.getString(i)]
                JSONObject().put("serial_number", serials.getString(i)).put("ship_at", st?.opt("ship_at") ?: JSONObject.NULL)
                    .put("activate_at", st?.opt("activate_at") ?: JSONObject.NULL).put("scrap_at", st?.opt("scrap_at") ?: JSONObject.NULL)
            })
        }
        on("GET", "/api/shipping/sellers") {
            shipper(this); val k = (query["keyword"] ?: "").lowercase()
            JSONArray(users.filter { k in it.nickname.lowercase() || k in (it.email ?: "") }
                .map { JSONObject().put("id", it.id).put("nickname", it.nickname).put("email", it.email ?: "").put("avatar_url", it.avatarUrl) })
        }

        // ── Vendor host: LED length presets ──
        on("GET", "/api/led-presets") { user; JSONArray(ledPresets.map { (label, n) -> JSONObject().put("label", label).put("led_count", n) }) }
    }
}
