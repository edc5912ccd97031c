package com.cydario.phone.model

/** Whisper limits, comparisons and error texts. */
object Whispers {
    /**
     * Fifteen seconds.
     */
    const val ANSWER_TIMEOUT_MS = 15_000L
    const val KEEP = 500
    /**
     * Also shown in the bad_text message, so changing it changes that text too.
     */
    const val TEXT_MAX = 100

    /** Names equal after trimming, ignoring case. */
    fun same(a: String, b: String) = a.trim().equals(b.trim(), ignoreCase = true)

    /**
     * Texts equal after trimming, with the comma-below letters ș/ț folded
     * into their cedilla forms ş/ţ.
     */
    fun sameText(a: String, b: String) = fold(a) == fold(b)

    /**
     * Unlike same, case is kept: "  ța " equals "ţa", but "ţa" does not equal "Ţa".
     */
    private fun fold(t: String) = t.trim()
        .replace('ș', 'ş').replace('Ș', 'Ş')
        .replace('ț', 'ţ').replace('Ț', 'Ţ')

    /** A readable reason for a known error code; unknown codes pass through. */
    fun errorText(e: String) = when (e) {
        "op_not_allowed" -> "Update CydaRio on your PC to use this from the phone."
        "rate_limited" -> "Too fast. Wait a second."
        "offline" -> "No connection to the CydaRio server."
        "" -> "Unknown error."
        "no_answer" -> "No answer from the PC."
        "the game did not answer" -> "The game did not answer. It may be loading."
        "pc_offline" -> "The PC is offline."
        "game not running" -> "This game is not running any more."
        "bad_name" -> "That is not a character name."
        "bad_text" -> "Write 1 to $TEXT_MAX characters."
        else -> e
    }

}
