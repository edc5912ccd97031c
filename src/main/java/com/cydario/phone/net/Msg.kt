/*
 * Defines every message kind as a subclass of one sealed type, so a when over a Msg can cover all
 * cases without an else branch.
 */
package com.cydario.phone.net

import kotlinx.serialization.json.JsonObject

sealed class Msg {
    data class Hello(val pcs: List<PcInfo>, val snapshots: List<Snapshot>) : Msg()
    data class Pc(val info: PcInfo) : Msg()
    /**
     * Keeps fields as a raw JsonObject, so readers must pull values out by key themselves.
     */
    data class Status(val pcId: String, val pid: Int, val char: String, val fields: JsonObject, val full: Boolean) : Msg()
    data class Gone(val pcId: String, val pid: Int) : Msg()
    data class Alarms(val items: List<Alarm>) : Msg()
    data class Event(val alarm: Alarm) : Msg()
    data class Reply(val id: String, val ok: Boolean, val error: String) : Msg()
    data class WhisperLine(val w: Whisper) : Msg()
    data class WhisperList(val items: List<Whisper>) : Msg()
    data class WhispersDeleted(val pcId: String, val char: String, val peer: String) : Msg()
    data class Error(val error: String) : Msg()
    /**
     * Carries no data; as a data object it is one shared instance.
     */
    data object Other : Msg()
}
