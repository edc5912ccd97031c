/*
 * Holds one character's status as immutable values. key joins the PC id and process id into the
 * key that unread counts and the open character are looked up by. title lets a nameless character
 * still show, so pid 4120 with a blank name reads "PID 4120".
 */
package com.cydario.phone.model

/** One character's live status, as [Reducer.toStatus] reads it from the fields. */
data class CharStatus(
    val pcId: String,
    val pid: Int,
    val char: String,
    val level: Int,
    val map: String,
    val channel: Int,
    val hp: Int,
    val hpMax: Int,
    val sp: Int,
    val spMax: Int,
    val dead: Boolean,
    val bots: List<Bot>,
    val antiban: AntiBanState,
) {
    val key: String get() = charKey(pcId, pid)
    /** The name, or the process id while the name is unknown. */
    val title: String get() = char.ifBlank { "PID $pid" }
}

data class Bot(val name: String, val running: Boolean)

/** The anti-ban guard: on, the threat it sees, and whether it holds the bots and why. */
data class AntiBanState(val on: Boolean, val threat: String, val held: Boolean, val holdWhy: String)
