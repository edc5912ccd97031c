/*
 * Wraps the site's account and relay endpoints at base as blocking OkHttp calls. Every JSON POST
 * goes through post, which turns an HTTP 429, an unreadable body, or a reply whose ok is not true
 * into an ApiException carrying a reason code, and field pulls out required strings. login returns
 * a session token that pair sends as a Bearer header, while prefsState sends a Device header built
 * from its device argument. latestApp reads the update manifest on its own path and returns null
 * instead of throwing. reasonText turns the reason codes into messages for the screens.
 */
package com.cydario.phone.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import com.cydario.phone.Config
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * CydaRio API client. Account calls authenticate with a session token;
 * the relay prefs endpoint takes the per-device key.
 */
class Api(
    private val http: OkHttpClient = OkHttpClient(),
    private val base: String = Config.SITE,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val jsonType = "application/json".toMediaType()

    /**
     * reason is either the server's reason string or one raised here: rate_limited, server_error
     * or error.
     */
    class ApiException(val reason: String) : Exception(reason)

    /** @param auth value for the Authorization header, or null. */
    private fun post(path: String, body: JsonObject, auth: String?): JsonObject {
        val req = Request.Builder()
            .url(base + path)
            .post(body.toString().toRequestBody(jsonType))
            .apply { if (auth != null) header("Authorization", auth) }
            .build()
        // use closes the response on every exit, including the throws inside the block.
        http.newCall(req).execute().use { res ->
            if (res.code == 429) throw ApiException("rate_limited")
            // A 429 is checked before parsing so it is not reported as server_error; any other
            // status is judged only by the body's ok flag.
            val parsed = try {
                // A missing body becomes an empty string, which fails to parse, and valid JSON
                // that is not an object fails at jsonObject, so both end up as server_error.
                json.parseToJsonElement(res.body?.string() ?: "").jsonObject
            } catch (e: Exception) {
                throw ApiException("server_error")
            }
            // An ok that is absent, not a boolean, or false counts as failure, and a missing
            // reason falls back to "error".
            if ((parsed["ok"] as? JsonPrimitive)?.booleanOrNull != true) {
                throw ApiException((parsed["reason"] as? JsonPrimitive)?.contentOrNull ?: "error")
            }
            return parsed
        }
    }

    /**
     * A field that is absent, JSON null, or not a primitive throws server_error, so callers never
     * get a null string.
     */
    private fun field(o: JsonObject, name: String) =
        (o[name] as? JsonPrimitive)?.contentOrNull ?: throw ApiException("server_error")

    /** Sign in with email + password; the token signs the rest. */
    fun login(email: String, password: String): String =
        field(post("/api/account/login", buildJsonObject {
            put("email", email)
            put("password", password)
        }, auth = null), "token")

    /** Pair this install with a pairing code; returns (deviceId, deviceKey). */
    fun pair(token: String, code: String, deviceName: String, fcmToken: String): Paired {
        val r = post("/api/relay/pair", buildJsonObject {
            put("code", code)
            put("deviceName", deviceName)
            put("fcmToken", fcmToken)
        }, auth = "Bearer $token")
        return Paired(field(r, "deviceId"), field(r, "deviceKey"))
    }

    /** Prefs sync: posts only the fields that are given and returns the
     *  server's view of cats and hide. */
    fun prefsState(device: String, fcmToken: String? = null,
        cats: List<String>? = null, unpair: Boolean = false, hide: Boolean? = null): Prefs {
        val r = post("/api/relay/prefs", buildJsonObject {
            // Only the arguments that are given are sent, so a call with just device posts {} and
            // only reads the server's state, while cats = listOf("a") posts {"cats":["a"]}.
            if (fcmToken != null) put("fcmToken", fcmToken)
            if (cats != null) putJsonArray("cats") { cats.forEach { add(JsonPrimitive(it)) } }
            if (hide != null) put("hide", hide)
            if (unpair) put("unpair", true)
        }, auth = "Device $device")
        // If cats is absent the result is an empty list, and if hide is absent or not a boolean it
        // is false.
        return Prefs(
            cats = r["cats"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(),
            hide = (r["hide"] as? JsonPrimitive)?.booleanOrNull ?: false,
        )
    }

    data class Prefs(val cats: List<String>, val hide: Boolean)

    /** Cats-only convenience over [prefsState]. */
    fun prefs(device: String, fcmToken: String? = null, cats: List<String>? = null,
              unpair: Boolean = false): List<String> =
        prefsState(device, fcmToken, cats, unpair).cats

    data class Paired(val deviceId: String, val deviceKey: String)

    /** Reads the update manifest; returns (versionCode, apk url) or null. */
    fun latestApp(): Pair<Int, String>? {
        val req = Request.Builder().url("$base/phone.json").build()
        http.newCall(req).execute().use { res ->
            val o = try {
                // Unlike post, the status code is not checked here, and a bad body returns null
                // rather than throwing.
                json.parseToJsonElement(res.body?.string() ?: "").jsonObject
            } catch (e: Exception) { return null }
            // A versionCode that is missing or not an int becomes 0, which the next line treats as
            // no update. The APK url is fixed rather than read from the manifest.
            val code = (o["versionCode"] as? JsonPrimitive)?.intOrNull ?: 0
            return if (code > 0) code to (base + "/api/phone/apk") else null
        }
    }

    /**
     * Codes with no case are shown raw, so server_error becomes "Something went wrong
     * (server_error)."
     */
    companion object {
        /** Plain English for the reason codes the screens care about. */
        fun reasonText(reason: String) = when (reason) {
            "no_license" -> "Your CydaRio licence is not active."
            "email_unconfirmed", "unconfirmed" -> "Confirm your email first (check your inbox)."
            "bad_credentials", "bad_login", "bad_password", "invalid", "unknown_email" -> "Wrong email or password."
            "bad_code" -> "That code is wrong or has expired. Make a new one with the launcher's Phone button."
            "unpaired" -> "This phone was removed. Sign in and pair it again."
            "login_required" -> "Sign in again."
            "rate_limited" -> "Too many tries. Wait a while and try again."
            else -> "Something went wrong ($reason)."
        }
    }
}
