// Stand-in for the game's backend server (sign-in, order and config), not the real service: a small
// HTTP server on 127.0.0.1 at a free port, run in-process by the example and the tests. It answers
// every URL UrlManager builds ("<base>/<sg|xg>/<group>/<name>"), the privacy text ("/privacy") and
// the Sentry envelopes sent to the DSN its data switch hands out. State lives in memory. Billing
// answers unpaid: delivery is never confirmed.
package backend

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.velberia.shiyou.omnisdk.basic.AppUtils
import com.velberia.shiyou.omnisdk.basic.SharePreferenceUtils
import com.velberia.shiyou.omnisdk.basic.md5
import com.velberia.shiyou.omnisdk.core.getProjectFile
import com.velberia.shiyou.omnisdk.core.setCopiedAssetsVersion
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import kotlin.random.Random

class BackendServer private constructor(private val server: HttpServer) {

    private class Account(val uid: String) {
        var email = ""; var password = ""; var relateType = 1; var state = 0; var channelUid = ""
        val binds = mutableMapOf<String, String>() // auth type -> identity
    }
    private class Token(val uid: String, val id: String, val createTime: Long, val expireTime: Long)
    private class Order(val tradeNo: String, val uid: String, val params: Map<String, String>, val extInfo: Map<String, String>) {
        var channelOrderId = ""
    }

    private val gson = Gson()
    private val accounts = mutableMapOf<String, Account>()
    private val byEmail = mutableMapOf<String, Account>()
    private val byDevice = mutableMapOf<String, Account>()
    private val byIdentity = mutableMapOf<String, Account>() // "<type>:<channel identity>" -> account
    private val tokens = mutableMapOf<String, Token>()
    private val codes = mutableMapOf<String, String>()
    private val resetGrants = mutableSetOf<String>()
    private val orders = mutableMapOf<String, Order>()
    private var nextUid = 100000L
    private var nextTrade = 0L

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    val sentryDsn: String get() = "http://publickey@127.0.0.1:$port/1"
    /** What the data switch answers for Sentry. */
    @Volatile var sentryEnabled = true
    /** The privacy text served at /privacy; empty means there is none. */
    @Volatile var privacyTitle = "Privacy Policy"
    @Volatile var privacyContent = "We keep your account, device and order data to run the game."
    /** Sentry envelopes received (decoded text), oldest first. */
    val sentryEnvelopes = CopyOnWriteArrayList<String>()
    /** Delivery notices received (the request's fields), oldest first. */
    val payNotices = CopyOnWriteArrayList<Map<String, String>>()
    /** Crash uploads received: the form fields plus "files" (the names uploaded). */
    val crashUploads = CopyOnWriteArrayList<Map<String, String>>()

    /** The last verification code mailed to [email], as its owner would read it. */
    @Synchronized fun lastVerificationCode(email: String): String? = codes[email.lowercase()]

    /**
     * Points the SDK at this server: the shipped config with `https://omni-api.invalid` replaced by
     * [baseUrl] goes into the SDK's project file copy, and the copy-version preference is set so
     * InitManager keeps it (an app without a version name is stored as "0": an empty one would count as unset).
     */
    fun pointSdkAt(context: Context) {
        val config = context.assets.open("shiyou/project_config.json").bufferedReader().use { it.readText() }
        context.getProjectFile().apply { parentFile?.mkdirs() }.writeText(config.replace("https://omni-api.invalid", baseUrl))
        SharePreferenceUtils.setCopiedAssetsVersion(context, AppUtils.getAppVersionName(context).ifEmpty { "0" })
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        var body = exchange.requestBody.readBytes()
        if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") body = GZIPInputStream(ByteArrayInputStream(body)).readBytes()
        val json: Any = when {
            // Any path under /api/ is taken as a Sentry envelope and stored, whatever the project
            // number in the path or the public key sent with it. Sentry itself checks that key and
            // refuses a request whose key it does not know.
            path.startsWith("/api/") -> { sentryEnvelopes.add(String(body)); mapOf("id" to UUID.randomUUID().toString().replace("-", "")) }
            path == "/privacy" -> mapOf("privacyData" to privacyContent.takeIf { it.isNotEmpty() }?.let { mapOf("title" to privacyTitle, "content" to it) })
            else -> {
                val params = parseQuery(exchange.requestURI.rawQuery) + parseBody(exchange.requestHeaders.getFirst("Content-Type") ?: "", body)
                val segments = path.split('/').filter { it.isNotEmpty() }.drop(1) // drop the region (sg/xg)
                synchronized(this) { route(segments, params) } ?: run { exchange.sendResponseHeaders(404, -1); exchange.close(); return }
            }
        }
        val out = gson.toJson(json).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, out.size.toLong())
        exchange.responseBody.use { it.write(out) }
    }

    private fun route(segments: List<String>, p: Map<String, String>): Map<String, Any?>? = when (segments.joinToString("/")) {
        "account/device_bound_state" -> byDevice[p.device()]?.takeIf { it.binds.isNotEmpty() || it.email.isNotEmpty() }
            ?.let { ok(mapOf("bound" to true, "uid" to it.uid, "relateType" to it.relateType)) } ?: reply(1004, "Not Bound")
        "account/guest_login" -> p.device().takeIf { it.isNotEmpty() }?.let { device ->
            val new = device !in byDevice
            login(byDevice.getOrPut(device) { newAccount() }, new)
        } ?: PARAMS
        "account/user_info" -> accounts[p["uid"]]?.let { a -> tokenOf(a.uid, p["access_token"])?.let { login(a, false, it) } } ?: TOKEN
        "account/email_register" -> register(p)
        "account/email_login" -> byEmail[p["email"].orEmpty().lowercase()]?.let { a ->
            if (a.password.equals(p["password"], true)) login(a, false) else reply(1002, "wrong password")
        } ?: reply(1002, "account not found")
        "account/channel_login" -> identity(p["app_type"], p["auth_token"]?.takeIf { SID.matches(it) })?.let { id ->
            val new = id !in byIdentity
            login(byIdentity.getOrPut(id) { newAccount().apply { relateType = p["app_type"]!!.toInt(); binds["$relateType"] = id; channelUid = p["auth_token"]!! } }, new)
        } ?: AUTH
        "account/get_verification_code" -> p["email"].orEmpty().lowercase().takeIf { EMAIL.matches(it) }?.let {
            codes[it] = Random.nextInt(100000, 1000000).toString(); ok(null)
        } ?: PARAMS
        "account/check_verification_code" -> checkCode(p) ?: byEmail[p["email"].orEmpty().lowercase()]?.let { resetGrants.add(it.uid); ok(userInfo(it)) }
            ?: reply(1002, "account not found")
        "account/reset_password" -> accounts[p["uid"]]?.takeIf { resetGrants.remove(it.uid) && !p["new_pw"].isNullOrEmpty() }?.let { a ->
            a.password = p["new_pw"]!!; tokens.values.removeAll { it.uid == a.uid }; ok(null)
        } ?: AUTH
        "account/bind_email" -> accounts[p["uid"]]?.let { a ->
            val email = p["email"].orEmpty().lowercase()
            when {
                p["access_token"] != null && tokenOf(a.uid, p["access_token"]) == null -> TOKEN
                !EMAIL.matches(email) || p["password"].isNullOrEmpty() -> PARAMS
                a.email.isNotEmpty() || email in byEmail -> reply(1002, "email already bound")
                else -> checkCode(p) ?: run { a.email = email; a.password = p["password"]!!; a.relateType = 2; byEmail[email] = a; login(a, false) }
            }
        } ?: AUTH
        "account/logout" -> p["access_token"]?.let { t -> if (tokens.remove(t) != null || accounts.values.any { authorized(it, t) }) ok(null) else TOKEN } ?: ok(null)
        "account/delete", "account/cancel_delete" -> accounts[p["uid"]]?.let { a ->
            val deleting = segments.last() == "delete"
            when {
                !authorized(a, p["auth_token"]) -> TOKEN
                !deleting && a.state != 1 -> reply(1001, "account is not being deleted")
                else -> { a.state = if (deleting) 1 else 0; ok(null) }
            }
        } ?: AUTH
        "pay/order" -> accounts[p["uid"]]?.let { a ->
            val token = p["access_token"] ?: p["auth_token"] ?: p["token"]
            if (token != null && !authorized(a, token)) TOKEN else {
                val tradeNo = "OT%012d".format(++nextTrade)
                val ext = mapOf("channelUid" to a.channelUid, "nonceStr" to UUID.randomUUID().toString().replace("-", ""))
                orders[tradeNo] = Order(tradeNo, a.uid, p, ext)
                ok(mapOf("tradeNo" to tradeNo, "orderInfo" to mapOf("tradeNo" to tradeNo, "extInfo" to ext)) + ext)
            }
        } ?: PARAMS
        "pay/save_channel_order_id" -> findOrder(p)?.let { o -> o.channelOrderId = p["channel_order_id"] ?: p.values.firstOrNull { it != o.tradeNo && it.isNotEmpty() }.orEmpty(); ok(null) }
            ?: reply(1001, "order not found")
        // Billing answers unpaid: no order is ever paid, so delivery is never confirmed.
        "pay/channel_pay_notify" -> payNotices.add(p).let { findOrder(p) }?.let { reply(3001, "order not paid", mapOf("tradeNo" to it.tradeNo, "orderStatus" to "unpaid")) }
            ?: reply(1001, "order not found")
        "function/data_switch" -> ok(mapOf("bugly" to 1, "sentry" to mapOf("enable" to if (sentryEnabled) 1 else 0, "dsn" to sentryDsn)))
        // CountryCode is read from the top level of the answer.
        "function/channel_params" -> ok(null) + ("codeData" to mapOf("countryCode" to Locale.getISOCountries().map { mapOf("code" to it, "name" to Locale("", it).displayCountry) }))
        "function/crash" -> { crashUploads.add(p); ok(null) }
        else -> if (segments.take(2) == listOf("account", "bind") && segments.size == 3) bindThirdParty(segments[2], p) else null
    }

    private fun register(p: Map<String, String>): Map<String, Any?> {
        val email = p["email"].orEmpty().lowercase()
        if (!EMAIL.matches(email) || p["password"].isNullOrEmpty()) return PARAMS
        if (email in byEmail) return reply(1002, "email already registered")
        if (p["code"] != null) checkCode(p)?.let { return it }
        return login(newAccount().apply { this.email = email; password = p["password"]!!; relateType = 2; byEmail[email] = this }, true)
    }

    private fun bindThirdParty(type: String, p: Map<String, String>): Map<String, Any?> {
        val a = accounts[p["uid"]] ?: return AUTH
        val id = identity(type, p["channel_token"]?.takeIf { SID.matches(it) } ?: p["identifier"] ?: p["channel_code"] ?: p["email"] ?: p["phone_num"]) ?: return AUTH
        if (id in byIdentity || type in a.binds) return reply(1002, "already bound to an account")
        a.binds[type] = id; byIdentity[id] = a; a.relateType = type.toInt()
        p["channel_token"]?.takeIf { SID.matches(it) }?.let { a.channelUid = it }
        return login(a, false)
    }

    /** Null when the code given for the email is the last one mailed to it (then it is used up). */
    private fun checkCode(p: Map<String, String>): Map<String, Any?>? {
        val email = p["email"].orEmpty().lowercase()
        return if (p["code"] != null && codes[email] == p["code"]) { codes.remove(email); null } else reply(1002, "wrong verification code")
    }

    /** An identity of another account system ("<type>:<id>"), or null without a type or an id. */
    private fun identity(type: String?, id: String?): String? = if (type?.toIntOrNull() == null || id.isNullOrEmpty()) null else "$type:$id"

    /** An access token of the account, or the channel session it was made from. */
    private fun authorized(a: Account, token: String?) = tokenOf(a.uid, token) != null || (!token.isNullOrEmpty() && token == a.channelUid)

    private fun findOrder(p: Map<String, String>) = orders.values.firstOrNull { o -> p.values.any { it.contains(o.tradeNo) } }

    private fun tokenOf(uid: String, id: String?) = tokens[id]?.takeIf { it.uid == uid && it.expireTime * 1000 > System.currentTimeMillis() }

    private fun newAccount() = Account("${++nextUid}").also { accounts[it.uid] = it }

    private fun login(a: Account, newUser: Boolean, old: Token? = null): Map<String, Any?> {
        val now = System.currentTimeMillis() / 1000
        val t = old ?: Token(a.uid, UUID.randomUUID().toString().replace("-", ""), now, now + 7 * 24 * 3600).also { tokens[it.id] = it }
        val sign = md5("${a.uid}:${t.id}:$now")
        return ok(mapOf("accessToken" to mapOf("uid" to a.uid, "id" to t.id, "createTime" to t.createTime, "expireTime" to t.expireTime,
            "newUser" to newUser, "verifySign" to sign, "verifyTimestamp" to now), "userInfo" to userInfo(a)))
    }

    private fun userInfo(a: Account) = mapOf("uid" to a.uid, "cpUid" to "cp${a.uid}", "showName" to a.email.ifEmpty { "Player${a.uid}" },
        "phone" to "", "state" to a.state, "relateType" to a.relateType)

    private fun ok(result: Any?) = reply(0, "success", result)

    private fun Map<String, String>.device() = this["android_id"]?.takeIf { it.isNotEmpty() } ?: this["device_id"].orEmpty()

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    /** Form, JSON or multipart bodies, flattened to strings (nested JSON stays JSON text). */
    private fun parseBody(type: String, body: ByteArray): Map<String, String> = when {
        body.isEmpty() -> emptyMap()
        type.startsWith("application/json") -> JsonParser.parseString(String(body)).asJsonObject.entrySet()
            .associate { (k, v: JsonElement) -> k to if (v.isJsonPrimitive) v.asString else v.toString() }
        type.startsWith("multipart/") -> {
            val text = String(body, Charsets.ISO_8859_1)
            val files = mutableListOf<String>()
            val fields = text.split("--" + type.substringAfter("boundary=").trim('"')).mapNotNull { part ->
                val head = part.substringBefore("\r\n\r\n", "")
                val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
                Regex("filename=\"([^\"]*)\"").find(head)?.let { files.add(it.groupValues[1]); null }
                    ?: (name to String(part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)))
            }.toMap()
            fields + ("files" to files.joinToString(","))
        }
        else -> parseQuery(String(body))
    }

    companion object {
        private fun reply(code: Int, reason: String, result: Any? = null) = mapOf("code" to code, "reason" to reason, "result" to result)
        private val PARAMS = reply(1001, "missing parameters")
        private val AUTH = reply(1002, "authentication failed")
        private val TOKEN = reply(-4, "access token invalid or expired")
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val SID = Regex("uc-sid-\\d+")

        /** Starts a server on 127.0.0.1 at a free port. */
        fun start(): BackendServer {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            return BackendServer(server).also { backend ->
                server.createContext("/") { exchange ->
                    try { backend.handle(exchange) } catch (e: Exception) { exchange.sendResponseHeaders(500, -1); exchange.close() }
                }
                server.start()
            }
        }
    }
}
