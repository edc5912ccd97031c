package com.cydario.phone.net

import kotlinx.serialization.json.JsonObject

/** Live field values for one character. */
data class Snapshot(
    val pcId: String,
    val pid: Int,
    val char: String,
    val fields: JsonObject,
)
