/*
 * Holds one sent whisper, which starts in Sending with an empty error.
 */
package com.cydario.phone.model

/** A whisper this operator sent. */
data class Outgoing(
    val id: String,
    val pcId: String,
    val char: String,
    val peer: String,
    val text: String,
    val state: State = State.Sending,
    val error: String = "",
) {
    enum class State { Sending, Sent, Failed }
}
