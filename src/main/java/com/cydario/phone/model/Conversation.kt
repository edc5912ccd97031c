package com.cydario.phone.model

import com.cydario.phone.net.Whisper

/** An inbox row: a peer and the last whisper with them. */
data class Conversation(val peer: String, val last: Whisper)
