package com.cydario.phone.model

/** A PC as the room sees it. */
data class Pc(
    val pcId: String,
    val name: String,
    val online: Boolean,
    /** When the PC was last seen. */
    val lastSeen: Long,
)
