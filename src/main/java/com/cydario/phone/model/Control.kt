/*
 * Names the two bot controls and turns their outcomes into the one-line messages the screens show.
 * batchText picks its text by case. A single named game gets resultText. A batch with no errors
 * gets a count, so STOP with count 2 gives "Stop bots: all 2 done.". Otherwise the failures are
 * counted against the total, as in "1 of 2 failed: ", and then each one is listed.
 */
package com.cydario.phone.model

/** The controls the screens send to a character, and the lines that report them. */
object Control {
    const val START = "bots.start"
    const val STOP = "bots.stop"
    val OPS = listOf(START, STOP)

    fun label(op: String) = when (op) {
        START -> "Start bots"
        STOP -> "Stop bots"
        else -> op
    }

    /** One control's outcome, e.g. "Aria: Stop bots done." */
    fun resultText(title: String, op: String, ok: Boolean, error: String) =
        if (ok) "$title: ${label(op)} done." else "$title: ${Whispers.errorText(error)}"

    /** A batch's outcome: [errors] holds (title, error) of each failed game; with one game, [single] is its title. */
    fun batchText(op: String, count: Int, errors: List<Pair<String, String>>, single: String) = when {
        single.isNotEmpty() -> resultText(single, op, errors.isEmpty(), errors.firstOrNull()?.second ?: "")
        errors.isEmpty() -> "${label(op)}: all $count done."
        else -> "${errors.size} of $count failed: " +
            errors.joinToString("; ") { (title, error) -> "$title: ${Whispers.errorText(error)}" }
    }
}
