package com.cydario.phone.model

/**
 * A hide switch that follows the PC's answers.
 *
 * Each tap gets a ticket, so an answer or failure that belongs to an older
 * tap does not overwrite the newer one.
 */
class HideSwitch {
    /**
     * Bumped by every tap and by reset, so only the newest ticket matches in answered and failed.
     */
    private var seq = 0
    /**
     * The PC's last reported value, kept so a failed tap can roll back to it.
     */
    private var server: Boolean? = null
    @Volatile var value: Boolean? = null
        private set

    /** The PC reported its setting; show it unless a value is already shown. */
    @Synchronized fun loaded(hide: Boolean) {
        server = hide
        if (value == null) value = hide
    }

    /**
     * A tap.  Returns the ticket to quote back to [answered] or [failed],
     * or null while the value is still unknown.
     */
    @Synchronized fun toggle(on: Boolean): Int? {
        // No ticket is given before the first load, so a tap cannot guess the PC's setting.
        if (value == null) return null
        value = on
        return ++seq
    }

    /** Records the PC's answer; it is shown only if [ticket] is still the last tap. */
    @Synchronized fun answered(ticket: Int, hide: Boolean) {
        // Stored even for an older ticket, so a later failure falls back to the newest PC value.
        server = hide
        if (ticket == seq) value = hide
    }

    /** Falls back to the PC's last known value if [ticket] is still the last tap. */
    @Synchronized fun failed(ticket: Int) {
        if (ticket == seq) value = server
    }

    /** Forgets both values and invalidates any pending ticket. */
    @Synchronized fun reset() { value = null; server = null; seq++ }
}
