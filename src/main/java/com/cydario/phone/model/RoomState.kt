/*
 * Holds the phone's whole view of the room as one immutable value; by default it is disconnected
 * and every collection is empty.
 */
package com.cydario.phone.model

import com.cydario.phone.net.Alarm
import com.cydario.phone.net.Whisper
import kotlinx.serialization.json.JsonObject

/** Everything the phone knows about the room. */
data class RoomState(
    /** The room itself is up. */
    val connected: Boolean = false,
    val pcs: Map<String, Pc> = emptyMap(),
    val fields: Map<String, JsonObject> = emptyMap(),
    val chars: Map<String, CharStatus> = emptyMap(),
    val alarms: List<Alarm> = emptyList(),
    val unread: Map<String, Int> = emptyMap(),
    val whispers: List<Whisper> = emptyList(),
    val outbox: List<Outgoing> = emptyList(),
)

/**
 * Joins PC id and pid with a colon: "a" and 7 give "a:7".
 */
fun charKey(pcId: String, pid: Int) = "$pcId:$pid"
