package com.cydario.phone.push

/**
 * Where a tapped push should take the user — decoded from the string extras PushService copies
 * off the FCM payload.
 */
data class PushLink(val cat: String, val pcId: String, val pid: Int, val char: String, val peer: String) {
    /** True for a whisper push that names a peer. */
    val opensConversation: Boolean get() = cat == "whisper" && peer.isNotBlank()

    companion object {
        // Returns null without cat or pcId; a missing or non-numeric pid becomes 0, and missing
        // char and peer become empty.
        fun of(get: (String) -> String?): PushLink? {
            val cat = get("cat")?.takeIf { it.isNotBlank() } ?: return null
            val pcId = get("pcId")?.takeIf { it.isNotBlank() } ?: return null
            return PushLink(cat, pcId, get("pid")?.toIntOrNull() ?: 0, get("char").orEmpty(), get("peer").orEmpty())
        }
    }
}
