/*
 * Tests Protocol.parse on every inbound frame type, and the outbound frame builders. Inbound
 * frames are JSON objects keyed by t. parse maps each one to a Msg and falls back to defaults for
 * badly typed fields rather than failing. Unparseable text, non-objects and unknown or missing t
 * give Msg.Other. The builders return strings, which are parsed back before comparing so that key
 * order and spacing don't matter.
 */
package com.cydario.phone.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.*
import org.junit.Test

private fun js(s: String) = Json.parseToJsonElement(s).jsonObject
private fun p(s: String) = Protocol.parse(s)

class ProtocolTest {
    @Test fun parsesEveryFrame() {
        // A fragment without braces, spliced into several frames.
        val pcJ = """"pcId":"p","name":"N","online":true,"lastSeen":5"""
        val pc = PcInfo("p", "N", true, 5)
        val snap = """{"pcId":"p","pid":2,"char":"A","fields":{"hp":1}}"""
        assertEquals(Msg.Hello(listOf(pc), listOf(Snapshot("p", 2, "A", js("""{"hp":1}""")))),
            p("""{"t":"hello","pcs":[{$pcJ}],"snapshots":[$snap]}"""))
        assertEquals(Msg.Pc(pc), p("""{"t":"pc",$pcJ}"""))
        // drop(1) removes the snapshot's opening brace, so its fields continue this frame's
        // object.
        assertEquals(Msg.Status("p", 2, "A", js("""{"hp":1}"""), true), p("""{"t":"status","full":true,${snap.drop(1)}"""))
        assertEquals(Msg.Gone("p", 2), p("""{"t":"gone","pcId":"p","pid":2}"""))
        val a = """"rid":9,"pcId":"p","pid":2,"char":"A","cat":"gm","kind":"k","text":"x","from":"F","ts":7"""
        val al = Alarm(9, "p", 2, "A", "gm", "k", "x", "F", 7)
        assertEquals(Msg.Alarms(listOf(al)), p("""{"t":"alarms","items":[{$a}]}"""))
        assertEquals(Msg.Event(al), p("""{"t":"event",$a}"""))
        assertEquals(Msg.Reply("i", false, "e"), p("""{"t":"reply","id":"i","ok":false,"error":"e"}"""))
        assertEquals(Msg.Error("e"), p("""{"t":"error","error":"e"}"""))
        val w = """"wid":3,"pcId":"p","pid":2,"char":"A","dir":"out","peer":"B","text":"x","ts":7"""
        val wh = Whisper(3, "p", 2, "A", "out", "B", "x", 7)
        assertEquals(Msg.WhisperList(listOf(wh)), p("""{"t":"whispers","items":[{$w}]}"""))
        assertEquals(Msg.WhisperLine(wh), p("""{"t":"whisper",$w}"""))
        assertEquals(Msg.WhispersDeleted("p", "A", "B"), p("""{"t":"whispers.deleted","pcId":"p","char":"A","peer":"B"}"""))
    }

    @Test fun tolerantFieldsAndJunk() {
        // Wrong types fall back: pid 3.9 truncates to 3, a non-string char gives "", non-object
        // fields give {}, a non-boolean full gives false, and the missing pcId gives "".
        assertEquals(Msg.Status("", 3, "", js("{}"), false), p("""{"t":"status","pid":3.9,"char":{},"fields":[1],"full":"yes"}"""))
        // An item with a non-numeric rid becomes an all-default Alarm; a non-object item is
        // dropped.
        assertEquals(Msg.Alarms(listOf(Alarm(0, "", 0, "", "", "", "", "", 0))), p("""{"t":"alarms","items":[{"rid":"x"},5]}"""))
        // A non-array pcs and missing snapshots both give empty lists.
        assertEquals(Msg.Hello(emptyList(), emptyList()), p("""{"t":"hello","pcs":{}}"""))
        // The junk input is the assertion message, so a failure names it.
        for (junk in listOf("{", "", "[1]", """{"x":1}""", """{"t":"nope"}""")) assertEquals(junk, Msg.Other, p(junk))
    }

    @Test fun outboundFrames() {
        // command with no args still sends an empty args object; whisperSend is a command with op
        // whisper.send and to and text args.
        assertEquals(js("""{"t":"command","id":"i","pcId":"p","pid":2,"op":"bot.stop","args":{}}"""),
            js(Protocol.command("i", "p", 2, "bot.stop")))
        assertEquals(js("""{"t":"command","id":"i","pcId":"p","pid":2,"op":"whisper.send","args":{"to":"B","text":"hi"}}"""),
            js(Protocol.whisperSend("i", "p", 2, "B", "hi")))
        assertEquals(js("""{"t":"alarms.since","rid":5}"""), js(Protocol.alarmsSince(5)))
        assertEquals(js("""{"t":"whispers.since","wid":6}"""), js(Protocol.whispersSince(6)))
        assertEquals(js("""{"t":"whispers.delete","pcId":"p","char":"A","peer":"B"}"""), js(Protocol.whispersDelete("p", "A", "B")))
    }
}
