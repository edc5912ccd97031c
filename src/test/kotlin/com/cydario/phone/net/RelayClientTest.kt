/*
 * Tests RelayClient's connection lifecycle against a MockWebServer WebSocket, and its backoff
 * arithmetic. The client reports each state change as (up, reason) into a blocking queue. next()
 * waits for the following report; quiet() checks that nothing more arrives and counts connections,
 * so an extra reconnect or a duplicate report fails the test. Server sockets are queued in order,
 * so the n-th connection gets the n-th enqueued behaviour.
 */
package com.cydario.phone.net

import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random

// Under Robolectric like the app: OkHttp then finds its platform inside the sandbox.
@RunWith(RobolectricTestRunner::class)
class RelayClientTest {
    private val server = MockWebServer()
    private val states = LinkedBlockingQueue<Pair<Boolean, String>>()
    private var client: RelayClient? = null

    @Before fun up() = server.start()
    /**
     * client stays null when a test never calls start.
     */
    @After fun down() { client?.stop(); server.close() }

    /** Server side: closes with [code] right after opening, or stays open when null. */
    private fun socket(code: Int? = null) = server.enqueue(MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { if (code != null) webSocket.close(code, "x") }
        // Answering the client's close completes the close handshake.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }).build())
    /**
     * A fixed 50 ms reconnect delay replaces the backoff, so any reconnect falls inside quiet's
     * 400 ms wait; auth null means no credential.
     */
    private fun start(auth: String? = "Device x.y") = RelayClient(OkHttpClient(), { auth }, {}, { up, why -> states.add(up to why) },
        url = server.url("/api/relay/connect").toString(), reconnectDelayMs = { 50L }).also { client = it; it.start() }
    private fun next() = states.poll(10, TimeUnit.SECONDS)
    /**
     * Expects no further report within 400 ms and exactly this many HTTP connections.
     */
    private fun quiet(connections: Int) {
        Thread.sleep(400)
        assertNull(states.poll())
        assertEquals(connections, server.requestCount)
    }

    /**
     * Close code 4001 reports unpaired and the client stays down after one connection.
     */
    @Test fun unpairedCloseDoesNotReconnect() {
        socket(4001); start()
        assertEquals(true to "", next())
        assertEquals(false to "unpaired", next())
        quiet(1)
    }

    @Test fun noLicenseCloseReconnects() {
        // 4003 reports no_license, then the client reconnects to the second queued socket; the
        // first request carries the Device credential.
        socket(4003); socket(); start()
        assertEquals(listOf(true to "", false to "no_license", true to ""), List(3) { next() })
        assertEquals("Device x.y", server.takeRequest(10, TimeUnit.SECONDS)!!.headers["Authorization"])
        quiet(2)
    }

    @Test fun stopReportsOnceAndIgnoresOldSocket() {
        // stop reports stopped once; the old socket closing later adds no report.
        socket(); val c = start()
        assertEquals(true to "", next())
        c.stop()
        assertEquals(false to "stopped", next())
        quiet(1)
    }

    @Test fun noCredentialMeansUnpairedWithoutConnecting() {
        // A null credential reports unpaired without making any request.
        start(null)
        assertEquals(false to "unpaired", next())
        quiet(0)
    }

    @Test fun backoffAndJitter() {
        // Attempts of 0 or less give 1 s, then 2, 5 and 10, capped at 30 from attempt 4.
        assertEquals(listOf(1, 1, 2, 5, 10, 30, 30), listOf(-1, 0, 1, 2, 3, 4, 99).map(RelayClient::backoffSeconds))
        // A Random with a fixed nextDouble, to reach the jitter's ends.
        fun fixed(d: Double) = object : Random() {
            override fun nextBits(bitCount: Int) = 0
            override fun nextDouble() = d
        }
        // Jitter spans ±20%: 10 s gives 8000 ms at 0.0 and just under 12000 ms near 1.0; 500
        // seeded draws at 5 s stay within 4000..6000.
        assertEquals(8000L, RelayClient.jitteredMs(10, fixed(0.0)))
        assertTrue(RelayClient.jitteredMs(10, fixed(0.9999999)) in 11990L..12000L)
        val r = Random(42)
        repeat(500) { assertTrue(RelayClient.jitteredMs(5, r) in 4000L..6000L) }
    }
}
