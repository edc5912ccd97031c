package com.cydario.phone.net

import com.cydario.phone.Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import kotlin.random.Random

/**
 * Holds the authenticated WebSocket to the relay: jittered backoff between reconnects,
 * close-code-aware reconnect decisions, and exactly one live socket at a time.
 */
class RelayClient(
    private val http: OkHttpClient,
    private val authHeader: () -> String?,
    private val onMsg: (Msg) -> Unit,
    private val onState: (connected: Boolean, reason: String) -> Unit,
    private val url: String = Config.RELAY,
    private val reconnectDelayMs: (attempt: Int) -> Long = { attempt ->
        jitteredMs(backoffSeconds(attempt), Random.Default)
    },
    // A connection that survived this long last time earns a fast retry — see lost().
    private val stableMs: Long = 60_000,
) {
    @Volatile private var ws: WebSocket? = null
    @Volatile private var wanted = false
    // attempt and openedAt are read and written only while holding this instance's lock.
    private var attempt = 0
    private var openedAt = 0L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Synchronized
    fun start() {
        if (wanted) return
        // Resetting attempt makes a restart after stop() begin at the shortest delay.
        wanted = true; attempt = 0; connect()
    }

    @Synchronized
    fun stop() {
        if (!wanted) return
        wanted = false
        // Clearing ws before the close callbacks arrive makes lost() ignore them, so stop() never
        // schedules a reconnect.
        ws?.close(1000, "bye"); ws = null
        onState(false, "stopped")
    }

    // Returns false when no socket is live; messages are not queued for a later connection.
    fun send(text: String): Boolean = ws?.send(text) ?: false

    private fun connect() {
        val auth = authHeader()
        // With no credential the client stops itself instead of retrying, and only another start()
        // brings it back.
        if (auth == null) { wanted = false; onState(false, "unpaired"); return }
        ws = http.newWebSocket(Request.Builder().url(url).header("Authorization", auth).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(this@RelayClient) {
                    // Ignore events from a socket we've already replaced or one we
                    // wanted down, so a stale socket can't resurrect a session stop()
                    // tore down.
                    if (webSocket != ws || !wanted) return
                    openedAt = System.currentTimeMillis()
                    // The backoff is reset on hello (below), not here.
                    onState(true, "")
                }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Drop stragglers from a socket we've already replaced.
                if (webSocket != ws) return
                val msg = Protocol.parse(text)
                // A hello shows the relay accepted the connection, so the backoff starts over.
                if (msg is Msg.Hello) synchronized(this@RelayClient) { attempt = 0 }
                onMsg(msg)
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the relay's close completes the handshake, so onClosed fires and
                // lost() runs.
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                lost(webSocket, when (code) {
                    4001 -> "unpaired"
                    // Unlike unpaired, no_license still reconnects with backoff.
                    4003 -> "no_license"
                    else -> reason.ifEmpty { "closed" }
                })
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // The failed upgrade's response body may carry a `reason`; prefer it
                // over the transport error.
                val responseReason = response?.let { r ->
                    runCatching {
                        // The body is read inside runCatching, so a non-JSON body or a missing
                        // reason falls back to the transport message.
                        val body = r.body?.string().orEmpty()
                        (Json.parseToJsonElement(body).jsonObject["reason"] as? JsonPrimitive)?.contentOrNull
                    }.getOrNull()
                }
                lost(webSocket, responseReason ?: t.message ?: "failed")
            }
        })
    }

    /** Called from onClosed/onFailure; no-op for callbacks of a socket we've replaced. */
    @Synchronized
    private fun lost(socket: WebSocket, reason: String) {
        if (socket != ws) return
        ws = null
        // A connection that was stable for a while earns a fast retry.
        if (openedAt != 0L && System.currentTimeMillis() - openedAt >= stableMs) {
            attempt = 0
        }
        openedAt = 0L
        onState(false, reason)
        if (!wanted) return
        // An unpaired credential is not retried.
        if (reason == "unpaired") { wanted = false; return }
        // Delays follow 1, 2, 5, 10, 30 s and then stay at 30 s, each jittered, so the fifth try
        // waits 24–36 s.
        val d = reconnectDelayMs(attempt++)
        scope.launch {
            delay(d)
            // Guard re-checked under the lock, because stop() or a completed reconnect
            // may have landed while we slept.
            synchronized(this@RelayClient) { if (wanted && ws == null) connect() }
        }
    }

    companion object {
        private val BACKOFF = intArrayOf(1, 2, 5, 10, 30)

        /**
         * Attempts past the end of the table reuse the last entry, and negative attempts use the
         * first.
         */
        fun backoffSeconds(attempt: Int): Int = BACKOFF[attempt.coerceIn(0, BACKOFF.size - 1)]

        /** A delay within ±20% of the given number of seconds, in milliseconds. */
        fun jitteredMs(seconds: Int, random: Random): Long =
            (seconds * 1000L * (0.8 + random.nextDouble() * 0.4)).toLong()
    }
}
