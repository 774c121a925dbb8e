/*
 * Wraps each tester-service endpoint in a suspend function that goes through one private request
 * helper. The helper runs on the IO dispatcher, adds the stored token as a Bearer header when one
 * is present and not blank, and returns the parsed JSON body. A non-2xx answer becomes an
 * ApiException carrying the status and the body's error text. Each call opens and disconnects its
 * own connection, so the client keeps no state beyond the base URL and the SessionStore.
 */
package com.dalvedor.tester

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The tester service's HTTP API, JSON in and out. The system property api.base.url points it
 * at another service; without it BuildConfig's URL stands.
 */
class ApiClient(private val sessionStore: SessionStore) {
    /**
     * Read once when the client is constructed, so the property must be set before then to take
     * effect.
     */
    private val baseUrl = System.getProperty("api.base.url") ?: BuildConfig.API_BASE_URL

    suspend fun getConfig() = request("GET", "/config")
    suspend fun getNonce() = request("POST", "/auth/nonce")
    suspend fun googleLogin(idToken: String) = request("POST", "/auth/google", JSONObject().put("id_token", idToken))
    suspend fun passwordLogin(email: String, password: String) =
        request("POST", "/auth/login", JSONObject().put("email", email).put("password", password))
    suspend fun logout() = request("POST", "/auth/logout")
    suspend fun me() = request("GET", "/me")
    suspend fun registerDevice(device: JSONObject) = request("POST", "/devices", device)
    suspend fun saveCountry(country: String) = request("POST", "/me/country", JSONObject().put("country", country))
    suspend fun assignments() = request("GET", "/assignments")
    suspend fun joinAssignment(id: Int) = request("POST", "/assignments/$id/join")
    suspend fun confirmAssignment(id: Int) = request("POST", "/assignments/$id/confirm")
    suspend fun testerAppMeta() = request("GET", "/app")

    private suspend fun request(method: String, path: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            sessionStore.token()?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (method == "POST") {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Every POST sends a body, and calls without one, such as logout or join, send {}.
                connection.outputStream.use { it.write((body ?: JSONObject()).toString().toByteArray()) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A body that is not a JSON object throws here, before the status check, so such an
            // answer surfaces as a parse exception and not as an ApiException.
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            // With no error text the message falls back, e.g. a 500 with an empty body gives
            // "Request failed (500)".
            if (status !in 200..299) throw ApiException(status, json.optString("error").ifBlank { "Request failed ($status)" })
            json
        } finally {
            connection.disconnect()
        }
    }
}
