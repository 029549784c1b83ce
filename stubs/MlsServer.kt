/*
 * Stand-in for the MLS server at https://guard.example (guard.example resolves to 127.0.0.1
 * through stubs/hosts): a JDK HTTPS server on 127.0.0.1:443 with a self-signed certificate and a
 * trust store both made at run time. It keeps nonces, pairing and personal codes, paired devices,
 * sign-ins and releases in memory and checks every signature. /admin/ is the tester's way to make
 * codes, sign-ins and releases; no release-signing key exists here, so releases stay unsigned.
 */
package cz.brivotra.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object MlsServer {
    class Device(val id: String, val name: String) { var personal: String? = null }
    class Release(val version: String, val apk: ByteArray, val code: Long)
    private val random = SecureRandom()
    private val nonces = HashSet<String>()
    private val codes = HashSet<String>()
    private val devices = HashMap<String, Device>()
    private val views = HashMap<String, Pair<Long, Device>>()
    private val foreign = ArrayList<Long>()
    private val answered = HashMap<String, Boolean>()
    private val testers = HashSet<String>()
    private val releases = HashMap<String, Release>()
    /** Pending sign-ins by the id of the paired device whose account they wait in. */
    private val pending = HashMap<String, JSONObject>()

    fun start() {
        if (System.getProperty("mls.stub") != null) return
        val dir = File(System.getProperty("java.io.tmpdir"), "mls-stub-" + ProcessHandle.current().pid()).apply { mkdirs() }
        val file = File(dir, "server.p12"); val pass = "stand-in"
        if (!file.exists()) check(ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "mls", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=guard.example", "-ext", "SAN=dns:guard.example", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path, "-storepass", pass)
            .inheritIO().start().waitFor() == 0)
        val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass.toCharArray()) } }
        val trust = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("mls", keys.getCertificate("mls")) }
        val serverTls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, pass.toCharArray()) }.keyManagers, null, null) }
        val clientTls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, TrustManagerFactory.getInstance("PKIX").apply { init(trust) }.trustManagers, null) }
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.socketFactory)
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(serverTls)
            executor = Executors.newFixedThreadPool(4)
            createContext("/") { handle(it) }
            start()
        }
        System.setProperty("mls.stub", "443")
    }

    private fun token(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun hex(n: Int) = token(n / 2).uppercase()
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    private fun now() = System.currentTimeMillis()

    private fun handle(x: HttpExchange) {
        val answer = runCatching {
            synchronized(this) {
                if (x.requestMethod == "GET" && x.requestURI.path == "/distribuce/v1/apk") return@synchronized download(x.requestURI.query.orEmpty())
                val request = JSONObject(x.requestBody.bufferedReader().readText())
                when (x.requestURI.path) {
                    "/strazce/v1/" -> device(request)
                    "/telefon/prehled/" -> overviewOrAlerts(request)
                    "/telefon/v1/" -> mobile(request)
                    "/distribuce/v1/" -> feed(request)
                    "/admin/" -> { check(x.remoteAddress.address.isLoopbackAddress); admin(request).put("ok", true) }
                    else -> null
                }
            }
        }.getOrElse { JSONObject().put("ok", false).put("error", it.toString()) }
        val bytes = when (answer) { is ByteArray -> answer; null -> ByteArray(0); else -> answer.toString().toByteArray() }
        x.sendResponseHeaders(if (answer == null) 404 else if (answer is JSONObject && !answer.optBoolean("ok")) 403 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    /** Checks the packet's signature and single-use nonce, and returns its body with the key. */
    private fun opened(p: JSONObject, nonce: String? = null): Pair<JSONObject, String> {
        val key = p.getString("key"); val body = p.getString("body")
        val public = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(key)))
        check(Signature.getInstance("SHA256withECDSA").run { initVerify(public); update(body.toByteArray()); verify(Base64.getDecoder().decode(p.getString("sig"))) }) { "bad signature" }
        val data = JSONObject(body)
        if (nonce == null) check(nonces.remove(data.getString("nonce"))) { "bad nonce" } else check(data.getString("nonce") == nonce)
        return data to key
    }

    private fun device(r: JSONObject): JSONObject {
        if (r.optString("action") == "challenge") return JSONObject().put("ok", true).put("nonce", token(16).also { nonces += it })
        val (body, key) = opened(r)
        if (body.optString("scope") == "mls-android-update-1") return JSONObject().put("ok", true).put("personal", devices.getValue(key).personal != null)
        val known = devices[key] ?: run {
            check(body.optString("code").matches(Regex("[0-9A-F]{16}")) && codes.remove("MLSP:" + body.getString("code"))) { "bad code" }
            Device(token(8), body.getJSONObject("info").getString("name")).also { devices[key] = it }
        }
        return JSONObject().put("ok", true).put("id", known.id).put("security_event", 1L + foreign.size)
            .put("release", releases["stable"]?.let { described(it) })
    }

    private fun overviewOrAlerts(r: JSONObject): JSONObject {
        if (r.has("view")) { val (until, owner) = views.getValue(r.getString("view")); check(until > now()) { "view expired" }; return overview(owner, r.getString("view")) }
        val (body, key) = opened(r)
        check(body.getString("scope") == "mls-alerts-1" && body.getString("op") == "alerts" && key in devices)
        return JSONObject().put("ok", true).put("pending", pending[devices[key]!!.id]?.getString("id").orEmpty()).put("foreign", foreign.size)
    }

    /** The overview that the owner's personal key sees: its own device and the foreign sign-ins. */
    private fun overview(owner: Device, view: String = token(16)): JSONObject {
        views[view] = now() + 60_000 to owner
        val sessions = JSONArray().put(JSONObject().put("name", owner.name).put("saved", true))
        foreign.forEach { sessions.put(JSONObject().put("name", "Cizí zařízení").put("saved", false).put("expires", it + 15 * 60_000)) }
        return JSONObject().put("ok", true).put("view", view).put("time", now()).put("pending", pending[owner.id]).put("data", JSONObject().put("sessions", sessions))
    }

    private fun mobile(r: JSONObject): JSONObject {
        val (body, key) = opened(r)
        check(body.getString("scope") == "mls-mobile-1")
        if (body.getString("op") == "enrol") {
            check(codes.remove("MLSK:" + body.getString("code"))) { "bad code" }
            val (grant, deviceKey) = opened(body.getJSONObject("device"), body.getString("nonce"))
            val raw = Base64.getDecoder().decode(key)
            check(grant.getString("authorize") == sha(raw.copyOfRange(raw.size - 65, raw.size))) { "key not authorised" }
            devices.getValue(deviceKey).personal = key
            return JSONObject().put("ok", true)
        }
        val owner = devices.values.firstOrNull { it.personal == key } ?: error("unknown personal key")
        return when (body.getString("op")) {
            "overview" -> overview(owner)
            "answer" -> { val id = body.getString("id"); check(pending[owner.id]?.getString("id") == id); answered[id] = body.getBoolean("accept"); pending -= owner.id; overview(owner) }
            "code" -> { check(codes.remove(body.getString("code"))) { "bad code" }; JSONObject().put("ok", true) }
            else -> error("unknown op")
        }
    }

    private fun described(it: Release) = JSONObject().put("version", it.version).put("sha256", sha(it.apk)).put("size", it.apk.size).put("signature", "").put("code", it.code)

    private fun feed(r: JSONObject): JSONObject {
        if (r.getString("action") == "testing") {
            testers -= r.optString("id")
            return JSONObject().put("ok", true).put("id", if (r.getBoolean("on")) token(8).also { testers += it } else "")
        }
        val release = (if (r.optString("id") in testers) releases["dev"] else null) ?: releases.getValue("stable")
        return JSONObject().put("ok", true).put("release", described(release))
    }

    private fun download(query: String) = releases.values.first { query.split("&").contains("code=${it.code}") }.apk

    private fun admin(r: JSONObject): JSONObject = when (val what = r.getString("make")) {
        "MLSP" -> JSONObject().put("code", "MLSP:" + hex(16).also { codes += "MLSP:$it" })
        "MLSK" -> JSONObject().put("code", ("MLSK:" + hex(20)).also { codes += it })
        "MLS1" -> JSONObject().put("code", ("MLS1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) })).also { codes += it })
        "MLSC" -> JSONObject().put("code", ("MLSC:" + token(20)).also { codes += it })
        "pending" -> JSONObject().put("id", token(8)).put("name", r.optString("name", "Prohlížeč")).put("expires", now() + 120_000).also { val device = r.getString("device"); check(devices.values.any { d -> d.id == device }) { "unknown device" }; pending[device] = it }
        "foreign" -> JSONObject().put("foreign", foreign.apply { add(now()) }.size)
        "answered" -> JSONObject().put("accept", answered[r.getString("id")])
        "release" -> described(Release(r.getString("version"), Base64.getDecoder().decode(r.getString("apk")), random.nextInt(1 shl 30).toLong()).also { releases[r.optString("channel", "stable")] = it })
        else -> error("unknown $what")
    }

    /** The tester's way: asks /admin/ to make something, as a tester's script would. */
    fun make(what: String, extra: JSONObject = JSONObject()): JSONObject =
        (java.net.URL("https://guard.example/admin/").openConnection() as HttpsURLConnection).run {
            requestMethod = "POST"; doOutput = true; outputStream.use { it.write(extra.put("make", what).toString().toByteArray()) }
            JSONObject(inputStream.bufferedReader().readText())
        }
}
