/*
 * Fixes the category codes, their display order and their labels. label falls back to the raw code
 * for any code it does not know, so "foo" shows as "foo".
 */
package com.cydario.phone.model

/** Notification categories, in the order Settings shows and sends them. */
object Categories {
    val ALL = listOf("gm", "hit", "death", "disconnect", "paused", "whisper")

    /** Stored but not counted as unread: whispers have their own tab. */
    val QUIET = setOf("whisper")

    fun label(cat: String) = when (cat) {
        "gm" -> "GM alerts"
        "hit" -> "Hits while fishing"
        "death" -> "Deaths"
        "disconnect" -> "Disconnects"
        "paused" -> "Paused bots"
        "whisper" -> "Whispers"
        else -> cat
    }
}
