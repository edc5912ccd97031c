/*
 * Tests Api against MockWebServer: each test queues a canned reply, makes one call, then reads the
 * recorded request to check its Authorization header and JSON body. Failures are expected as
 * Api.ApiException. Its reason comes from the body's reason field or the HTTP status, or is
 * server_error when the body is not usable. body() re-prints the parsed JSON, which evens out
 * spacing but keeps the key order that was sent.
 */
package com.cydario.phone.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

// Under Robolectric like the app: OkHttp then finds its platform inside the sandbox.
@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val server = MockWebServer()
    private lateinit var base: String
    private lateinit var api: Api

    /**
     * base has no trailing slash; latestApp's apk URL is built on it.
     */
    @Before fun up() { server.start(); base = server.url("/").toString().trimEnd('/'); api = Api(OkHttpClient(), base) }
    @After fun down() = server.close()

    private fun reply(body: String, code: Int = 200) = server.enqueue(MockResponse.Builder().code(code).body(body).build())
    private fun fails(reason: String, call: () -> Unit) =
        assertEquals(reason, assertThrows(Api.ApiException::class.java) { call() }.reason)
    /**
     * Waits up to 10 s; the !! fails the test when no request came.
     */
    private fun taken() = server.takeRequest(10, TimeUnit.SECONDS)!!
    private fun body() = taken().let { it.headers["Authorization"] to Json.parseToJsonElement(it.body!!.utf8()).jsonObject.toString() }

    @Test fun failuresMapToReasons() {
        reply("""{"ok":false,"reason":"bad_code"}"""); fails("bad_code") { api.login("e", "p") }
        // ok false with no reason maps to error.
        reply("""{"ok":false}"""); fails("error") { api.login("e", "p") }
        // A 429 status gives rate_limited even with an ok body.
        reply("""{"ok":true,"token":"t"}""", 429); fails("rate_limited") { api.login("e", "p") }
        reply("<html>", 500); fails("server_error") { api.login("e", "p") }
        // ok true without the token login needs is also server_error.
        reply("""{"ok":true}"""); fails("server_error") { api.login("e", "p") }
    }

    @Test fun pairSendsBearer() {
        reply("""{"ok":true,"deviceId":"d","deviceKey":"k"}""")
        assertEquals(Api.Paired("d", "k"), api.pair("tok", "123", "Phone", "f"))
        assertEquals("Bearer tok" to """{"code":"123","deviceName":"Phone","fcmToken":"f"}""", body())
    }

    @Test fun prefsSendsOnlyGivenFields() {
        reply("""{"ok":true,"cats":["gm"],"hide":true}""")
        // Only the named arguments are sent, and the reply's cats and hide become Prefs.
        assertEquals(Api.Prefs(listOf("gm"), true), api.prefsState("x.y", fcmToken = "f", hide = false))
        assertEquals("Device x.y" to """{"fcmToken":"f","hide":false}""", body())
        reply("""{"ok":true}""")
        // cats and hide missing from the reply default to empty and false.
        assertEquals(Api.Prefs(emptyList(), false), api.prefsState("x.y", cats = emptyList(), unpair = true))
        assertEquals("Device x.y" to """{"cats":[],"unpair":true}""", body())
    }

    @Test fun latestApp() {
        // versionCode 7 gives 7 and the apk URL under base; a non-JSON reply or one without
        // versionCode gives null.
        reply("""{"versionCode":7}"""); assertEquals(7 to "$base/api/phone/apk", api.latestApp())
        reply("nope"); assertNull(api.latestApp())
        reply("""{"versionName":"1"}"""); assertNull(api.latestApp())
    }
}
