/*
 * Turns relay JSON text into Msg values and builds the outbound request strings as JSON text.
 * parse reads the "t" discriminator, picks a Msg subtype and fills it through lenient accessors
 * that turn missing or mistyped fields into "", 0, false or an empty object or list. Malformed
 * JSON, a non-object payload or an unknown type all become Msg.Other, so callers never see an
 * exception. The outbound builders keep no state, and whisperSend wraps its fields through
 * command.
 */
package com.cydario.phone.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** Parses the relay's messages and builds the few outbound ones. */
object Protocol {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Shared default for obj() and for command's args, so a missing field or omitted args still
     * yields {}.
     */
    private val EMPTY = JsonObject(emptyMap())

    // ── tolerant JSON accessors: a missing or wrong-typed field degrades to a
    // default instead of throwing. ──
    private fun JsonObject.str(k: String): String = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""
    /**
     * Non-integer numbers are truncated, so 3.9 gives 3, and a value beyond Int range saturates to
     * Int.MAX_VALUE or Int.MIN_VALUE instead of failing.
     */
    private fun JsonObject.int(k: String): Int = (this[k] as? JsonPrimitive)?.let { it.intOrNull ?: it.doubleOrNull?.toInt() } ?: 0
    /**
     * Same fallback as int, so a timestamp sent as 1.7E12 still reads as 1700000000000.
     */
    private fun JsonObject.long(k: String): Long = (this[k] as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() } ?: 0L
    /**
     * Anything but a true or false literal, such as "yes", reads as false.
     */
    private fun JsonObject.bool(k: String): Boolean = (this[k] as? JsonPrimitive)?.booleanOrNull ?: false
    private fun JsonObject.obj(k: String): JsonObject = this[k] as? JsonObject ?: EMPTY
    /**
     * Non-object array entries are dropped, so [1, {...}] yields a single element.
     */
    private fun JsonObject.objects(k: String): List<JsonObject> =
        (this[k] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

    private fun pc(e: JsonObject) =
        PcInfo(e.str("pcId"), e.str("name"), e.bool("online"), e.long("lastSeen"))

    /**
     * An item with no rid gets rid 0, because long() defaults missing fields to zero.
     */
    private fun alarm(e: JsonObject) = Alarm(
        e.long("rid"), e.str("pcId"), e.int("pid"), e.str("char"),
        e.str("cat"), e.str("kind"), e.str("text"), e.str("from"), e.long("ts"),
    )

    private fun whisper(e: JsonObject) = Whisper(
        e.long("wid"), e.str("pcId"), e.int("pid"), e.str("char"),
        e.str("dir"), e.str("peer"), e.str("text"), e.long("ts"),
    )

    fun parse(text: String): Msg {
        return try {
            // An array or primitive at top level returns Other from inside the try.
            val e = json.parseToJsonElement(text) as? JsonObject ?: return Msg.Other
            // A missing "t" reads as "" and falls to the else branch.
            when (e.str("t")) {
                "hello" -> Msg.Hello(
                    e.objects("pcs").map { pc(it) },
                    e.objects("snapshots").map { s ->
                        Snapshot(s.str("pcId"), s.int("pid"), s.str("char"), s.obj("fields"))
                    },
                )
                "alarms" -> Msg.Alarms(e.objects("items").map { alarm(it) })
                "event" -> Msg.Event(alarm(e))
                "status" -> Msg.Status(e.str("pcId"), e.int("pid"), e.str("char"), e.obj("fields"), e.bool("full"))
                "pc" -> Msg.Pc(pc(e))
                "gone" -> Msg.Gone(e.str("pcId"), e.int("pid"))
                "reply" -> Msg.Reply(e.str("id"), e.bool("ok"), e.str("error"))
                "error" -> Msg.Error(e.str("error"))
                "whispers" -> Msg.WhisperList(e.objects("items").map { whisper(it) })
                "whisper" -> Msg.WhisperLine(whisper(e))
                "whispers.deleted" -> Msg.WhispersDeleted(e.str("pcId"), e.str("char"), e.str("peer"))
                else -> Msg.Other
            }
        } catch (_: Exception) {
            Msg.Other
        }
    }

    fun alarmsSince(rid: Long): String =
        buildJsonObject { put("t", "alarms.since"); put("rid", rid) }.toString()

    fun whispersSince(wid: Long): String =
        buildJsonObject { put("t", "whispers.since"); put("wid", wid) }.toString()

    fun whispersDelete(pcId: String, char: String, peer: String): String =
        buildJsonObject { put("t", "whispers.delete"); put("pcId", pcId); put("char", char); put("peer", peer) }.toString()

    /**
     * args is always written, as {} when omitted, so the relay always receives the key.
     */
    fun command(id: String, pcId: String, pid: Int, op: String, args: JsonObject = EMPTY): String =
        buildJsonObject {
            put("t", "command"); put("id", id); put("pcId", pcId); put("pid", pid)
            put("op", op); put("args", args)
        }.toString()

    /** Sends a whisper as a `whisper.send` command. */
    fun whisperSend(id: String, pcId: String, pid: Int, to: String, text: String): String =
        command(id, pcId, pid, "whisper.send", buildJsonObject { put("to", to); put("text", text) })
}
