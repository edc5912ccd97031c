package com.cydario.phone.model

import com.cydario.phone.net.Whisper

/** An inbox row: a peer, the last whisper with them and the newest outbox row, if any. */
data class Conversation(val peer: String, val last: Whisper, val outgoing: Outgoing?)
