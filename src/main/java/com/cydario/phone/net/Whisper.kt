/*
 * One whisper message for a character; outgoing is true only when dir is exactly "out".
 */
package com.cydario.phone.net

data class Whisper(
    val wid: Long,
    val pcId: String,
    val pid: Int,
    val char: String,
    val dir: String,          // "out" for sent whispers
    val peer: String,
    val text: String,
    val ts: Long,
) {
    val outgoing: Boolean get() = dir == "out"
}
