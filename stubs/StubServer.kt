// Stand-in for the CydaRio server (account sign-in, pairing, prefs, update manifest and the relay
// WebSocket) so the app can run here; the PCs and their games are played from its data file and
// from lines typed on its standard input. Not the real server.
package stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import kotlinx.serialization.json.*
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

const val USAGE = "stdin: alarm <pcId> <pid> <cat> <text...> | whisper <pcId> <pid> <peer> <text...>" +
    " | offline <pcId> | online <pcId> | gone <pcId> <pid>"

private val CATS = listOf("gm", "hit", "death", "disconnect", "paused", "whisper")

private fun JsonObject.s(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

private fun js(v: Any?): JsonElement = when (v) {
    is JsonElement -> v
    is List<*> -> JsonArray(v.map(::js))
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    else -> JsonPrimitive(v as String?)
}

private fun obj(vararg kv: Pair<String, Any?>) = JsonObject(kv.associate { (k, v) -> k to js(v) })

private fun fail(reason: String) = obj("ok" to false, "reason" to reason)

private fun WebSocket.put(o: Map<String, JsonElement>) = send(JsonObject(o).toString())

class StubServer(dataFile: File) : Closeable {
    private val lock = Any()
    private val rng = SecureRandom()
    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val pcs = LinkedHashMap<String, JsonObject>() // pcId -> {pcId, name, online, lastSeen}
    private val games = LinkedHashMap<String, JsonObject>() // "pcId/pid" -> {pcId, pid, char, fields}
    private val tokens = HashSet<String>()
    private val devices = HashMap<String, MutableMap<String, JsonElement>>() // "id.key" -> prefs
    private val sockets = HashMap<WebSocket, String>() // open relay socket -> "id.key"
    private val alarms = ArrayList<JsonObject>()
    private val whispers = ArrayList<JsonObject>()
    private var rid = 0L
    private var wid = 0L
    private val server = MockWebServer()

    val code = "%06d".format(rng.nextInt(1_000_000))
    val site get() = "http://127.0.0.1:${server.port}"
    val relay get() = "ws://127.0.0.1:${server.port}/api/relay/connect"

    init {
        for (p in data["pcs"]!!.jsonArray.map { it.jsonObject }) {
            val id = p.s("pcId")!!
            pcs[id] = JsonObject(p - "chars" + if (p.s("online").toBoolean()) obj("lastSeen" to now()) else obj())
            for (c in p["chars"]!!.jsonArray.map { it.jsonObject }) games["$id/${c.s("pid")}"] = JsonObject(c + obj("pcId" to id))
        }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(lock) { route(request) }
        }
    }

    fun start(port: Int = 0) = server.start(InetAddress.getByName("127.0.0.1"), port)

    override fun close() = server.close()

    fun command(line: String): Unit = synchronized(lock) {
        val w = line.trim().split(Regex("\\s+"), limit = 5)
        val pc = pcs[w.getOrNull(1)]
        val g = games["${w.getOrNull(1)}/${w.getOrNull(2)}"]
        when {
            line.isBlank() -> return
            w[0] == "alarm" && w.size == 5 && g != null && w[3] in CATS -> keep(alarms, "event",
                g - "fields" + obj("rid" to ++rid, "cat" to w[3], "kind" to w[3], "text" to w[4], "from" to "", "ts" to now()))
            w[0] == "whisper" && w.size == 5 && g != null -> whisper(g, "in", w[3], w[4])
            (w[0] == "online" || w[0] == "offline") && w.size == 2 && pc != null -> {
                pcs[w[1]] = JsonObject(pc + obj("online" to (w[0] == "online"), "lastSeen" to now()))
                all(obj("t" to "pc") + pcs[w[1]]!!)
                if (w[0] == "online") games.values.filter { it.s("pcId") == w[1] }.forEach { all(status(it)) }
            }
            w[0] == "gone" && w.size == 3 && g != null -> {
                games.remove("${w[1]}/${w[2]}")
                all(obj("t" to "gone", "pcId" to w[1], "pid" to g["pid"]))
            }
            else -> return println("not understood, or no such pc/pid. $USAGE")
        }
        println("ok (${sockets.size} relay socket(s) open)")
    }

    private fun now() = System.currentTimeMillis()

    private fun rnd(n: Int) = (1..n).map { "0123456789abcdef"[rng.nextInt(16)] }.joinToString("")

    private fun route(req: RecordedRequest): MockResponse {
        val body = runCatching { Json.parseToJsonElement(req.body!!.utf8()).jsonObject }.getOrElse { obj() }
        val auth = req.headers["Authorization"].orEmpty()
        val reply = when ("${req.method} ${req.url.encodedPath}") {
            "GET /api/relay/connect" ->
                return MockResponse.Builder().webSocketUpgrade(Relay(auth.removePrefix("Device "))).build()
            "GET /phone.json" -> obj("versionCode" to data["versionCode"])
            "POST /api/account/login" -> login(body)
            "POST /api/relay/pair" -> pair(auth.removePrefix("Bearer "), body)
            "POST /api/relay/prefs" -> prefs(auth.removePrefix("Device "), body)
            else -> return MockResponse.Builder().code(404).body(fail("not_found").toString()).build()
        }
        return MockResponse.Builder().setHeader("Content-Type", "application/json").body(reply.toString()).build()
    }

    private fun login(body: JsonObject): JsonObject {
        val account = data["accounts"]!!.jsonArray.map { it.jsonObject }.find { it.s("email") == body.s("email") }
        if (account == null || account.s("password") != body.s("password")) return fail("bad_credentials")
        return obj("ok" to true, "token" to rnd(32).also { tokens += it })
    }

    private fun pair(token: String, body: JsonObject): JsonObject {
        if (token !in tokens) return fail("login_required")
        if (body.s("code")?.trim() != code) return fail("bad_code")
        val (id, key) = rnd(12) to rnd(32)
        devices["$id.$key"] = obj("deviceName" to body["deviceName"], "fcmToken" to body["fcmToken"],
            "cats" to CATS, "hide" to false).toMutableMap()
        return obj("ok" to true, "deviceId" to id, "deviceKey" to key)
    }

    private fun prefs(cred: String, body: JsonObject): JsonObject {
        val d = devices[cred] ?: return fail("unpaired")
        for (k in listOf("fcmToken", "cats", "hide")) body[k]?.let { d[k] = it }
        if (body.s("unpair").toBoolean()) {
            devices.remove(cred)
            sockets.filterValues { it == cred }.keys.forEach { sockets.remove(it); it.close(4001, "unpaired") }
        }
        return obj("ok" to true, "cats" to d["cats"], "hide" to d["hide"])
    }

    private fun online(g: JsonObject) = pcs[g.s("pcId")]!!.s("online").toBoolean()

    private fun status(g: JsonObject) = obj("t" to "status", "full" to true) + g

    private fun all(o: Map<String, JsonElement>) = sockets.keys.forEach { it.put(o) }

    private fun keep(list: MutableList<JsonObject>, t: String, item: Map<String, JsonElement>) {
        list += JsonObject(item)
        all(obj("t" to t) + item)
    }

    private fun whisper(g: JsonObject, dir: String, peer: String, text: String) = keep(whispers, "whisper",
        g - "fields" + obj("wid" to ++wid, "dir" to dir, "peer" to peer, "text" to text, "ts" to now()))

    private fun since(t: String, list: List<JsonObject>, key: String, f: JsonObject) =
        obj("t" to t, "items" to list.filter { it.s(key)!!.toLong() > (f.s(key)?.toLongOrNull() ?: 0) })

    private fun onFrame(ws: WebSocket, f: JsonObject) {
        fun same(a: String?, b: String?) = a.orEmpty().trim().equals(b.orEmpty().trim(), ignoreCase = true)
        when (f.s("t")) {
            "alarms.since" -> ws.put(since("alarms", alarms, "rid", f))
            "whispers.since" -> ws.put(since("whispers", whispers, "wid", f))
            "whispers.delete" -> {
                whispers.removeAll { it.s("pcId") == f.s("pcId") && same(it.s("char"), f.s("char")) && same(it.s("peer"), f.s("peer")) }
                all(obj("t" to "whispers.deleted", "pcId" to f["pcId"], "char" to f["char"], "peer" to f["peer"]))
            }
            "command" -> runOp(ws, f, f.s("op"), f["args"] as? JsonObject ?: obj())
        }
    }

    private fun runOp(ws: WebSocket, f: JsonObject, op: String?, args: JsonObject) {
        fun reply(error: String?) = ws.put(obj("t" to "reply", "id" to f["id"], "ok" to (error == null), "error" to error))
        val key = "${f.s("pcId")}/${f.s("pid")}"
        val g = games[key]
        val text = args.s("text").orEmpty().trim()
        when {
            op !in listOf("status.full", "bots.start", "bots.stop", "whisper.send") -> reply("op_not_allowed")
            pcs[f.s("pcId")]?.s("online") == "false" -> reply("pc_offline")
            g == null -> reply("game not running")
            op == "status.full" -> reply(null).also { ws.put(status(g)) }
            op == "whisper.send" && text.length !in 1..100 -> reply("bad_text")
            op == "whisper.send" && args.s("to").isNullOrBlank() -> reply("bad_name")
            op == "whisper.send" -> reply(null).also { whisper(g, "out", args.s("to")!!.trim(), text) }
            else -> {
                val fields = g["fields"]!!.jsonObject
                val bots = fields["bots"]?.jsonArray.orEmpty().map { JsonObject(it.jsonObject + obj("running" to (op == "bots.start"))) }
                games[key] = JsonObject(g + obj("fields" to JsonObject(fields + obj("bots" to bots))))
                reply(null)
                all(status(games[key]!!))
            }
        }
    }

    private inner class Relay(val cred: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                if (cred !in devices) {
                    webSocket.close(4001, "unpaired")
                    return
                }
                sockets[webSocket] = cred
                webSocket.put(obj("t" to "hello", "pcs" to pcs.values.toList(), "snapshots" to games.values.filter(::online)))
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(lock) {
                if (webSocket in sockets) runCatching { onFrame(webSocket, Json.parseToJsonElement(text).jsonObject) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(lock) { sockets.remove(webSocket) }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(lock) { sockets.remove(webSocket) }
        }
    }
}

fun main(args: Array<String>) {
    val stub = StubServer(File(args.getOrElse(1) { "stubs/server-data.json" }))
    stub.start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Site: ${stub.site}\nRelay: ${stub.relay}\nPairing code: ${stub.code}\n$USAGE")
    generateSequence(::readlnOrNull).forEach(stub::command)
    println("stdin closed; serving until killed")
    Thread.sleep(Long.MAX_VALUE)
}
