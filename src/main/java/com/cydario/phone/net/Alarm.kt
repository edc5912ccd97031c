package com.cydario.phone.net

/** A character alarm with the ids of the rows it came from. */
data class Alarm(
    val rid: Long,          // relay row id
    val pcId: String,
    val pid: Int,
    val char: String,       // character name
    val cat: String,
    val kind: String,
    val text: String,
    val from: String,
    val ts: Long,
)
