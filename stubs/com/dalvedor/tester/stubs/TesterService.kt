// Stand-in for the DalveDor tester service, which cannot be had here: a small HTTP server on
// 127.0.0.1 serving ApiClient's contract, its state in memory, loaded from stubs/tester-service.json.
package com.dalvedor.tester.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class TesterService(dataFile: File = File("stubs/tester-service.json")) : AutoCloseable {
    private class Failure(val status: Int, message: String) : Exception(message)

    private val data = JSONObject(dataFile.readText())
    /** google_auth_enabled, google_web_client_id, version_code, min_supported_version_code. */
    val settings: JSONObject = data.getJSONObject("settings")
    private val accounts = data.getJSONArray("accounts")
    private val sessions = HashMap<String, JSONObject>()
    private val nonces = HashSet<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            val text = exchange.requestBody.bufferedReader().readText()
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            200 to route(exchange.requestMethod + " " + exchange.requestURI.path, JSONObject(text.ifBlank { "{}" }), token)
        } catch (e: Failure) {
            e.status to JSONObject().put("error", e.message)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    private fun route(call: String, body: JSONObject, token: String?): JSONObject {
        when (call) {
            "GET /config" -> return JSONObject().put("google_auth_enabled", settings.optBoolean("google_auth_enabled"))
                .put("google_web_client_id", settings.optString("google_web_client_id"))
            "POST /auth/nonce" -> return JSONObject().put("nonce", UUID.randomUUID().toString().also { nonces.add(it) })
            "POST /auth/google" -> return signIn(googleAccount(body.optString("id_token")))
            "POST /auth/login" -> return signIn(accounts.objects().firstOrNull {
                it.optString("email").equals(body.optString("email"), true) && it.optString("password") == body.optString("password")
            } ?: throw Failure(401, "Wrong email or password"))
        }
        val account = sessions[token] ?: throw Failure(401, "Please sign in again")
        val assignment = Regex("POST /assignments/(\\d+)/(join|confirm)").matchEntire(call)
        return when {
            call == "POST /auth/logout" -> JSONObject().also { sessions.remove(token) }
            call == "GET /me" -> JSONObject().put("name", account.optString("name")).put("verified", account.optBoolean("verified"))
                .put("country", account.optString("country"))
                .put("device", account.optJSONObject("devices")?.optJSONObject(account.optString("latest_device")))
            call == "POST /devices" -> {
                val devices = account.optJSONObject("devices") ?: JSONObject().also { account.put("devices", it) }
                devices.put(body.getString("device_key"), body)
                account.put("latest_device", body.getString("device_key"))
                JSONObject().put("message", "Device saved")
            }
            call == "POST /me/country" -> {
                if (body.optString("country").isBlank()) throw Failure(400, "Choose your country")
                account.put("country", body.getString("country"))
                JSONObject().put("message", "Country saved")
            }
            call == "GET /assignments" -> JSONObject().put("assignments", JSONArray(assignments(account).map { a ->
                JSONObject(a.toString()).put("confirmed_today", a.optString("confirmed_on") == LocalDate.now().toString())
            }))
            assignment != null -> {
                val (id, action) = assignment.destructured
                val a = assignments(account).firstOrNull { it.optInt("id") == id.toInt() } ?: throw Failure(404, "Assignment not found")
                if (action == "join") {
                    if (a.optString("status") != "assigned") throw Failure(409, "This test is already joined")
                    a.put("status", "joined")
                    JSONObject().put("message", "Joined ${a.optString("app_name")}")
                } else {
                    if (a.optString("status") != "joined") throw Failure(409, "Join the test before confirming")
                    a.put("confirmed_on", LocalDate.now().toString())
                    JSONObject().put("message", "Confirmed ${a.optString("app_name")} for today")
                }
            }
            call == "GET /app" -> JSONObject().put("version_code", settings.optInt("version_code"))
                .put("min_supported_version_code", settings.optInt("min_supported_version_code"))
            else -> throw Failure(404, "No such call: $call")
        }
    }

    private fun JSONArray?.objects() = (0 until (this?.length() ?: 0)).map { this!!.getJSONObject(it) }
    private fun assignments(account: JSONObject) = account.optJSONArray("assignments").objects()

    private fun signIn(account: JSONObject) =
        JSONObject().put("token", UUID.randomUUID().toString().also { sessions[it] = account })

    /** Takes an ID token only for the configured client id and a nonce issued here and not yet used. */
    private fun googleAccount(idToken: String): JSONObject {
        val claims = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(idToken.split(".")[1]))) }
            .getOrElse { throw Failure(401, "Invalid Google ID token") }
        if (claims.optString("aud") != settings.optString("google_web_client_id") || !nonces.remove(claims.optString("nonce"))) {
            throw Failure(401, "Google ID token was not issued for this service")
        }
        val email = claims.getString("email")
        return accounts.objects().firstOrNull { it.optString("email").equals(email, true) } ?: JSONObject()
            .put("email", email).put("name", claims.optString("name")).put("verified", false).put("country", "")
            .put("assignments", JSONArray()).also { accounts.put(it) }
    }
}
