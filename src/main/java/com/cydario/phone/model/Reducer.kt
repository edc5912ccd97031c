package com.cydario.phone.model

import com.cydario.phone.model.Whispers.same
import com.cydario.phone.model.Whispers.sameText
import com.cydario.phone.net.Alarm
import com.cydario.phone.net.Msg
import com.cydario.phone.net.Whisper
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/** Pure reducer over protocol messages, apart from outgoing-message lifetime. No UI or I/O. */
object Reducer {

    const val KEEP = 200

    /**
     * @param lastRead    read watermark per char - history alarms at or below it are assumed seen
     * @param baseline    alarm rid at first connect - history at or below it is read when a char has no watermark
     */
    fun apply(
        s: RoomState,
        m: Msg,
        lastRead: Map<String, Long> = emptyMap(),
        baseline: Long? = null
    ): RoomState = when (m) {
        is Msg.Hello -> {
            // Hello replaces the roster, fields and chars wholesale, so chars missing from the
            // snapshots vanish. Alarms, whispers, unread counts and the outbox are kept as they
            // were.
            val pcs = m.pcs.associate { it.pcId to Pc(it.pcId, it.name, it.online, it.lastSeen) }
            s.copy(
                pcs = pcs,
                fields = m.snapshots.associate { charKey(it.pcId, it.pid) to it.fields },
                chars = m.snapshots.associate { charKey(it.pcId, it.pid) to toStatus(it.pcId, it.pid, it.char, it.fields) },
            )
        }

        // One PC's roster entry.
        is Msg.Pc -> {
            val p = Pc(m.info.pcId, m.info.name, m.info.online, m.info.lastSeen)
            // An online PC is only upserted; its chars and fields stay as they are.
            if (p.online) {
                s.copy(pcs = s.pcs + (p.pcId to p))
            } else {
                // A PC that has dropped takes every character it ran with it. None of them can be controlled now.
                s.copy(
                    pcs = s.pcs + (p.pcId to p),
                    chars = s.chars.filterValues { it.pcId != p.pcId },
                    fields = s.fields.filterKeys { !it.startsWith(p.pcId + ":") }
                )
            } }

        is Msg.Status -> if (m.pcId.isBlank() || m.pid <= 0) s else {
            val k = charKey(m.pcId, m.pid)
            // A full frame replaces the fields; a partial one is merged over the last known fields.
            val f = if (m.full) m.fields else JsonObject((s.fields[k] ?: JsonObject(emptyMap())) + m.fields)
            // A partial frame overrides key by key. For example, stored {hp:10, map:"x"} merged
            // with {hp:7} becomes {hp:7, map:"x"}.
            s.copy(fields = s.fields + (k to f), chars = s.chars + (k to toStatus(m.pcId, m.pid, m.char, f)))
        }

        is Msg.Gone -> if (m.pcId.isBlank() || m.pid <= 0) s else {
            val k = charKey(m.pcId, m.pid)
            // Fields and chars are always removed together, so the two maps keep the same keys.
            s.copy(fields = s.fields - k, chars = s.chars - k)
        }

        is Msg.Event -> addAlarms(s, listOf(m.alarm), emptyMap(), null, live = true)
        // History is counted against the read watermark or the baseline.
        is Msg.Alarms -> addAlarms(s, m.items, lastRead, baseline, live = false)

        // A live whisper may be the echo of one of our own outgoing rows.
        is Msg.WhisperLine -> addWhispers(s, listOf(m.w))
        is Msg.WhisperList -> replaceWhispers(s, m.items)
        is Msg.WhispersDeleted -> dropConversation(s, m.pcId, m.char, m.peer)
        is Msg.Reply -> answer(s, m)
        else -> s
    }

    private fun addAlarms(
        s: RoomState,
        incoming: List<Alarm>,
        lastRead: Map<String, Long>,
        baseline: Long?,
        /**
         * A live event is unread. History is unread only when it is newer than the char's read watermark, or
         * newer than the baseline when the char has none; without a baseline no history is unread.
         */
        live: Boolean
    ): RoomState {
        val have = s.alarms.map { it.rid }.toHashSet()
        // Once the store is full, rids below its oldest were dropped before, so a resync of the
        // whole history does not count them again.
        val floor = if (s.alarms.size >= KEEP) s.alarms.first().rid else Long.MIN_VALUE
        val added = incoming.filter { it.rid !in have && it.rid > floor }
        if (added.isEmpty()) return s
        // Only the newest KEEP rids survive. With 190 stored and 20 new, the 10 lowest rids are
        // dropped, though the new ones below the cut still count as unread.
        val alarms = (s.alarms + added).sortedBy { it.rid }.takeLast(KEEP)

        // Quiet categories are still stored, but not counted as unread.
        val coming = if (live) added else
            if (baseline == null) emptyList() else added.filter { it.rid > (lastRead[charKey(it.pcId, it.pid)] ?: baseline) }
        // With a watermark of 40, history rid 50 counts and rid 40 does not. With no watermark the
        // baseline is compared instead.
        val unread = coming.filter { it.cat !in Categories.QUIET }
        // Counts add to the char's existing unread. Keys with no new unread alarms keep their old
        // value.
        val counts = unread.groupBy { charKey(it.pcId, it.pid) }.mapValues { (s.unread[it.key] ?: 0) + it.value.size }
        return s.copy(alarms = alarms, unread = s.unread + counts)
    }

    /** First-ever connect only: everything already in history predates this device, so it is read. */
    fun firstBaseline(m: Msg, baseline: Long?): Long? =
        if (m is Msg.Alarms && baseline == null) m.items.maxOfOrNull { it.rid } ?: 0L else null

    /** The user looked at this char's alarms, so they are no longer unread. */
    fun markRead(s: RoomState, key: String): RoomState = s.copy(unread = s.unread - key)

    fun charsOf(s: RoomState, pcId: String) = s.chars.values.filter { it.pcId == pcId }.sortedBy { it.pid }

    /** Newest first. */
    fun alarmsOf(s: RoomState, key: String) =
        s.alarms.filter { charKey(it.pcId, it.pid) == key }.sortedByDescending { it.rid }

    // Whispers

    /** A received or sent whisper. A row we sent echoes OUR outgoing entry (the game echoed it back). */
    private fun addWhispers(s: RoomState, incoming: List<Whisper>): RoomState {
        val have = s.whispers.map { it.wid }.toHashSet()
        // A wid repeated within one batch keeps its first row.
        val added = incoming.filter { it.wid !in have }.distinctBy { it.wid }
        if (added.isEmpty()) return s
        // Only rows not already held are echoed, so a repeated whisper cannot consume a second
        // pending row.
        return s.copy(
            whispers = (s.whispers + added).sortedBy { it.wid }.takeLast(Whispers.KEEP),
            outbox = echoAll(s.outbox, added),
        )
    }

    /** Authoritative page load. Echo every new outgoing row the same way as a live whisper. */
    private fun replaceWhispers(s: RoomState, incoming: List<Whisper>): RoomState {
        val have = s.whispers.map { it.wid }.toHashSet()
        val rows = incoming.distinctBy { it.wid }
        return s.copy(
            whispers = rows.sortedBy { it.wid }.takeLast(Whispers.KEEP),
            outbox = echoAll(s.outbox, rows.filter { it.wid !in have }),
        )
    }

    /**
     * Echoes run oldest wid first, and each removes at most one entry. Two sent copies of the same
     * text therefore clear two pending rows in order.
     */
    private fun echoAll(outbox: List<Outgoing>, rows: List<Whisper>): List<Outgoing> =
        rows.filter { it.outgoing }.sortedBy { it.wid }.fold(outbox, ::echoed)

    /** Same PC, character and partner as the whisper. */
    private fun Outgoing.isMine(w: Whisper) =
        pcId == w.pcId && same(char, w.char) && same(peer, w.peer)

    private fun Outgoing.isLive() = state != Outgoing.State.Failed

    /**
     * Only these two error texts count as a timeout. Any other Failed row is never removed by an
     * echo.
     */
    private fun Outgoing.isTimedOut() =
        state == Outgoing.State.Failed && (error == "no_answer" || error == "the game did not answer")

    /** Drop the local pending row this outgoing whisper has been confirmed by. */
    private fun echoed(outbox: List<Outgoing>, w: Whisper): List<Outgoing> {
        // An index of -1 leaves the outbox unchanged, so an echo with no matching row removes
        // nothing.
        fun drop(i: Int) = if (i < 0) outbox else outbox.filterIndexed { j, _ -> j != i }
        // Prefer a live row with the same text, then a timed-out row with the same text, then any sent row.
        val i = listOf(
            outbox.indexOfFirst { it.isMine(w) && it.isLive() && sameText(it.text, w.text) },
            outbox.indexOfFirst { it.isMine(w) && it.isTimedOut() && sameText(it.text, w.text) },
            outbox.indexOfFirst { it.isMine(w) && it.state == Outgoing.State.Sent }
        ).firstOrNull { it >= 0 } ?: -1
        return drop(i)
    }

    private fun answer(s: RoomState, m: Msg.Reply): RoomState {
        // A Reply for an id not in the outbox returns the same state.
        if (s.outbox.none { it.id == m.id }) return s
        return s.copy(outbox = s.outbox.map {
            if (it.id != m.id) it
            else if (m.ok) it.copy(state = Outgoing.State.Sent, error = "")
            // Keep the reason the send failed.
            else it.copy(state = Outgoing.State.Failed, error = m.error)
        })
    }

    fun queue(s: RoomState, o: Outgoing) = s.copy(outbox = s.outbox + o)
    fun failOutgoing(s: RoomState, id: String, error: String): RoomState =
        s.copy(
            outbox = s.outbox.map {
                // Only rows still Sending can fail here. A row that a Reply already marked Sent or
                // Failed keeps its state.
                if (it.id != id || it.state != Outgoing.State.Sending) it
                else it.copy(state = Outgoing.State.Failed, error = error)
            }
        )
    fun clearFailed(s: RoomState, pcId: String, char: String, peer: String): RoomState =
        s.copy(
            outbox = s.outbox.filterNot {
                // Pending and sent rows stay; only failed ones for this conversation are cleared.
                it.state == Outgoing.State.Failed && it.pcId == pcId && same(it.char, char) && same(it.peer, peer)
            }
        )
    fun dropConversation(s: RoomState, pcId: String, char: String, peer: String): RoomState =
        s.copy(
            whispers = s.whispers.filterNot {
                it.pcId == pcId && same(it.char, char) && same(it.peer, peer)
            },
            outbox = s.outbox.filterNot {
                // Pending rows of the conversation are dropped too, so later echoes for them match
                // nothing.
                it.pcId == pcId && same(it.char, char) && same(it.peer, peer)
            }
        )

    /** Conversations of one character: the partner, the newest message, newest conversation first. */
    fun conversations(s: RoomState, pcId: String, char: String): List<Conversation> =
        s.whispers.asSequence()
            .filter { it.pcId == pcId && same(it.char, char) }
            .groupBy { it.peer.trim().lowercase() }
            .map { (_, messages) ->
                val newest = messages.maxBy { it.wid }
                Conversation(newest.peer, newest, outboxOf(s, pcId, char, newest.peer).lastOrNull())
            }
            .sortedByDescending { it.last.wid }
            .toList()

    /** One conversation, oldest first (chat order). */
    fun conversation(s: RoomState, pcId: String, char: String, peer: String) =
        s.whispers.filter { it.pcId == pcId && same(it.char, char) && same(it.peer, peer) }
            .sortedBy { it.wid }

    fun outboxOf(s: RoomState, pcId: String, char: String, peer: String) =
        s.outbox.filter { it.pcId == pcId && same(it.char, char) && same(it.peer, peer) }

    /** The character's live status on that PC, if the phone has one. */
    fun liveChar(s: RoomState, pcId: String, char: String): CharStatus? =
        if (char.isBlank()) null else s.chars.values.find { it.pcId == pcId && same(it.char, char) }

    // JSON field helpers

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
    private fun JsonObject.int(k: String): Int {
        val p = this[k] as? JsonPrimitive ?: return 0
        // A number sent as a double is truncated, so 12.9 becomes 12. A missing or non-numeric
        // value gives 0.
        return p.intOrNull ?: p.doubleOrNull?.toInt() ?: 0
    }
    private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull ?: false

    /** Build the typed view the screens read - the wire shape lives here and nowhere else. */
    fun toStatus(pcId: String, pid: Int, char: String, f: JsonObject): CharStatus {
        // A missing object reads as all false and empty strings.
        val ab = f["antiban"] as? JsonObject ?: JsonObject(emptyMap())
        // A blank char name falls back to the "name" field.
        return CharStatus(
            pcId = pcId, pid = pid,
            char = char.ifBlank { f.str("name") },
            level = f.int("level"), map = f.str("map"), channel = f.int("channel"),
            hp = f.int("hp"), hpMax = f.int("hpMax"), sp = f.int("sp"), spMax = f.int("spMax"),
            dead = f.bool("dead"),
            bots = (f["bots"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let { o -> Bot(o.str("name"), o.bool("running")) } } ?: emptyList(),
            antiban = AntiBanState(ab.bool("on"), ab.str("threat"), ab.bool("held"), ab.str("holdWhy"))
        )
    }

}
