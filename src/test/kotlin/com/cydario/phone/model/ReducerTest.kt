/*
 * Unit-tests the reducer that folds relay messages into RoomState, along with its helpers for
 * queuing and failing outgoing whispers, alarm baselines, conversation grouping, whisper text
 * matching and push-link parsing. Small builders make messages with pc1 defaults. The on extension
 * folds messages through Reducer.apply in order, so each assertion sees the state after all
 * earlier ones. Where input must change nothing, the tests use assertSame, so the reducer is
 * expected to return the very same instance.
 */
package com.cydario.phone.model

import com.cydario.phone.model.Outgoing.State.*
import com.cydario.phone.net.*
import com.cydario.phone.push.PushLink
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.*
import org.junit.Test

/**
 * Throws unless the text is a JSON object.
 */
private fun js(s: String) = Json.parseToJsonElement(s).jsonObject
/**
 * A roster entry whose id doubles as its name, online by default.
 */
private fun pc(id: String, on: Boolean = true) = Msg.Pc(PcInfo(id, id, on, 0))
/**
 * Status with an empty char name; full true replaces a character's fields, false merges into them.
 */
private fun st(pc: String, pid: Int, f: String, full: Boolean = true) = Msg.Status(pc, pid, "", js(f), full)
private fun alarm(rid: Long, pid: Int = 1, cat: String = "gm") = Alarm(rid, "pc1", pid, "A", cat, "", "", "", 0)
private fun w(wid: Long, text: String, peer: String = "Bob", dir: String = "out") =
    Msg.WhisperLine(Whisper(wid, "pc1", 1, "Me", dir, peer, text, 0))
private fun out(id: String, text: String, state: Outgoing.State = Sending, error: String = "", peer: String = "Bob") =
    Outgoing(id, "pc1", "Me", peer, text, state, error)
/**
 * Applies the messages left to right, starting from this state.
 */
private fun RoomState.on(vararg ms: Msg) = ms.fold(this) { s, m -> Reducer.apply(s, m) }

class ReducerTest {
    @Test fun helloReplacesRosterAndKeepsAlarmsAndOutbox() {
        // s0 holds a stale PC, two pc1 characters, one alarm and one queued outbox row.
        val s0 = Reducer.queue(RoomState().on(pc("old"), st("pc1", 1, "{}"), st("pc1", 2, "{}"), Msg.Event(alarm(5))), out("o", "hi"))
        val s = s0.on(Msg.Hello(listOf(PcInfo("pc1", "P", true, 0)), listOf(Snapshot("pc1", 2, "Zed", js("""{"hp":9}""")))))
        assertEquals(setOf("pc1"), s.pcs.keys)
        // Keys are "pcId:pid"; pid 1 is dropped because the hello's snapshots list only pid 2.
        assertEquals(setOf("pc1:2"), s.chars.keys)
        assertEquals(setOf("pc1:2"), s.fields.keys)
        assertEquals("Zed" to 9, s.chars["pc1:2"]!!.let { it.char to it.hp })
        assertEquals(listOf(s0.alarms, s0.unread, s0.outbox), listOf(s.alarms, s.unread, s.outbox))
    }

    @Test fun pcOfflineDropsOnlyItsOwnChars() {
        // pc10 starts with "pc1", so dropping pc1's characters must match the whole pcId, not a
        // prefix.
        val s0 = RoomState().on(st("pc1", 1, "{}"), st("pc10", 1, "{}"))
        val on = s0.on(pc("pc1"))
        assertEquals(listOf(s0.chars, s0.fields), listOf(on.chars, on.fields))
        assertTrue(on.pcs["pc1"]!!.online)
        val off = on.on(pc("pc1", false))
        assertEquals(setOf("pc10:1"), off.chars.keys)
        assertEquals(setOf("pc10:1"), off.fields.keys)
        assertFalse(off.pcs["pc1"]!!.online)
    }

    @Test fun statusMergesReplacesAndBuildsCharStatus() {
        // The second frame has full false, so hp 7 merges over the first frame's fields; the title
        // comes from the name field.
        var s = RoomState().on(st("pc1", 1, """{"hp":10,"map":"x","name":"Ana"}"""), st("pc1", 1, """{"hp":7}""", full = false))
        assertEquals(js("""{"hp":7,"map":"x","name":"Ana"}"""), s.fields["pc1:1"])
        assertEquals(Triple("Ana", 7, "x"), s.chars["pc1:1"]!!.let { Triple(it.title, it.hp, it.map) })
        // A full frame replaces the fields, so map is gone; with no name the title falls back to
        // "PID 1", level 12.9 becomes 12, and the non-object 3 in bots is skipped.
        s = s.on(st("pc1", 1, """{"level":12.9,"bots":[{"name":"f","running":true},3],
            "antiban":{"on":true,"threat":"gm","held":true,"holdWhy":"w"}}"""))
        assertNull(s.fields["pc1:1"]!!["map"])
        val c = s.chars["pc1:1"]!!
        assertEquals("PID 1", c.title)
        assertEquals(12, c.level)
        assertEquals(listOf(Bot("f", true)), c.bots)
        assertEquals(AntiBanState(true, "gm", true, "w"), c.antiban)
        // An empty pcId or pid 0 is ignored and returns the same instance.
        assertSame(s, s.on(st("", 1, "{}"), st("pc1", 0, "{}")))
        val g = s.on(Msg.Gone("pc1", 1))
        assertTrue(g.chars.isEmpty() && g.fields.isEmpty())
    }

    @Test fun alarmsUnreadKeepAndBaseline() {
        // Both alarms are kept, but the QUIET one is not counted as unread.
        var s = RoomState().on(Msg.Event(alarm(1)), Msg.Event(alarm(2, cat = Categories.QUIET.first())))
        assertEquals(2, s.alarms.size)
        assertEquals(mapOf("pc1:1" to 1), s.unread)
        // pid 1: watermark 40; pid 2: no watermark, baseline 10
        s = Reducer.apply(s, Msg.Alarms(listOf(alarm(40), alarm(50), alarm(10, 2), alarm(11, 2))), mapOf("pc1:1" to 40L), 10L)
        assertEquals(mapOf("pc1:1" to 2, "pc1:2" to 1), s.unread)
        // With a null baseline this list leaves unread unchanged, though rid 99 is new and above
        // watermark 0.
        assertEquals(s.unread, Reducer.apply(s, Msg.Alarms(listOf(alarm(99))), mapOf("pc1:1" to 0L), null).unread)
        // An Event whose rid is already held returns the same instance.
        assertSame(s, s.on(Msg.Event(alarm(50))))
        val history = Msg.Alarms((1L..Reducer.KEEP + 10).map { alarm(it) })
        val big = RoomState().on(history)
        // KEEP + 10 alarms are trimmed to the newest KEEP, so rids 1 to 10 are dropped.
        assertEquals((11L..Reducer.KEEP + 10).toList(), big.alarms.map { it.rid })
        // a resync of the whole history does not count the dropped ones again
        assertEquals(big.unread, Reducer.apply(big, history, emptyMap(), 0L).unread)
        // The baseline is the highest rid of the first Alarms list, 7 from 7 and 3, or 0 when it
        // is empty; null once a baseline exists or for any other message.
        assertEquals(7L, Reducer.firstBaseline(Msg.Alarms(listOf(alarm(7), alarm(3))), null))
        assertEquals(0L, Reducer.firstBaseline(Msg.Alarms(emptyList()), null))
        assertNull(Reducer.firstBaseline(Msg.Alarms(listOf(alarm(7))), 5L))
        assertNull(Reducer.firstBaseline(Msg.Event(alarm(7)), null))
    }

    @Test fun whisperEchoConsumesOneOutboxRow() {
        var s = RoomState(outbox = listOf(out("a", "zzz", Sent), out("b", "x", Failed, "no_answer"),
            out("c", "y", Failed, "bad_text"), out("d", "șa"), out("e", "șa")))
        fun ids() = s.outbox.map { it.id }
        // Expected: wid 1 takes d, the first of two equal rows; repeating wid 1, an incoming line
        // or another peer takes nothing; " BOB" matches Bob and takes b, though it failed with
        // no_answer; "y" takes a rather than c, which failed with bad_text; a second "y" takes
        // nothing.
        s = s.on(w(1, " şa ")); assertEquals(listOf("a", "b", "c", "e"), ids())
        s = s.on(w(1, "şa"), w(2, "şa", dir = "in"), w(3, "şa", peer = "Eve")); assertEquals(listOf("a", "b", "c", "e"), ids())
        s = s.on(w(4, "x", peer = " BOB")); assertEquals(listOf("a", "c", "e"), ids())
        s = s.on(w(5, "y")); assertEquals(listOf("c", "e"), ids())
        s = s.on(w(6, "y")); assertEquals(listOf("c", "e"), ids())
    }

    @Test fun replyAndFailOutgoing() {
        val s = RoomState(outbox = listOf(out("a", "x"), out("b", "y")))
        // A Reply sets Sent or Failed with its error.
        val r = s.on(Msg.Reply("a", true, ""), Msg.Reply("b", false, "pc_offline"))
        assertEquals(listOf(Sent to "", Failed to "pc_offline"), r.outbox.map { it.state to it.error })
        // failOutgoing leaves a row already Sent alone; only the Sending row in s becomes Failed.
        assertEquals(Sent, Reducer.failOutgoing(r, "a", "no_answer").outbox[0].state)
        assertEquals(Failed to "no_answer", Reducer.failOutgoing(s, "a", "no_answer").outbox[0].let { it.state to it.error })
    }

    @Test fun conversationsNewestFirstGroupedWithOutbox() {
        // " bob " and "BOB" are one conversation, ordered newest first by last wid (3, then 2); it
        // carries o2, the later queued row, now Failed.
        var s = RoomState().on(w(1, "a", dir = "in"), w(2, "b", "Eve", "in"), w(3, "c", " bob ", "in"))
        s = Reducer.queue(Reducer.queue(s, out("o1", "hi", Sent, peer = "BOB")), out("o2", "yo", peer = "BOB"))
        s = Reducer.failOutgoing(s, "o2", "no_answer")
        val cs = Reducer.conversations(s, "pc1", "me")
        assertEquals(listOf(3L, 2L), cs.map { it.last.wid })
        assertEquals("o2" to Failed, cs[0].outgoing!!.let { it.id to it.state })
        assertNull(cs[1].outgoing)
    }

    @Test fun sameTextFoldsCommaBelowOnly() {
        // Comma-below Ș/Ț and cedilla Ş/Ţ compare equal after trimming, but case still counts.
        assertTrue(Whispers.sameText("  ța și ", "ţa şi"))
        assertTrue(Whispers.sameText("ȚȘ", "ŢŞ"))
        assertFalse(Whispers.sameText("ţa", "Ţa"))
    }

    @Test fun pushLinkOf() {
        // cat and a non-blank pcId are required; a non-numeric pid becomes 0; only a whisper link
        // with a peer opens a conversation.
        fun link(vararg p: Pair<String, String>) = PushLink.of(mapOf(*p)::get)
        assertNull(link("pcId" to "p"))
        assertNull(link("cat" to "gm", "pcId" to " "))
        assertEquals(PushLink("gm", "p", 0, "", ""), link("cat" to "gm", "pcId" to "p", "pid" to "x"))
        assertEquals(42, link("cat" to "gm", "pcId" to "p", "pid" to "42")!!.pid)
        assertTrue(link("cat" to "whisper", "pcId" to "p", "peer" to "Bob")!!.opensConversation)
        assertFalse(link("cat" to "whisper", "pcId" to "p")!!.opensConversation)
        assertFalse(link("cat" to "gm", "pcId" to "p", "peer" to "Bob")!!.opensConversation)
    }
}
