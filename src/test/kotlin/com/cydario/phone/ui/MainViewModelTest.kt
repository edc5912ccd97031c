/*
 * Drives MainViewModel against a MockWebServer whose dispatcher scripts the relay WebSocket, prefs
 * and sign-in. Each test can swap the prefs answer, its delay, the frames sent when the relay
 * opens and the reply to each command. The dispatcher records every prefs body and command so that
 * tests can count them. setUp points the app at the server through system properties and stores a
 * device credential before building the view-model. Overlapping calls are ordered by real response
 * delays, and waitFor spins the main looper until their effects show.
 */
package com.cydario.phone.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.cydario.phone.data.Session
import com.cydario.phone.model.Categories
import com.cydario.phone.model.Control
import com.cydario.phone.model.Outgoing
import com.cydario.phone.net.Api
import com.cydario.phone.net.Msg
import com.cydario.phone.push.PushLink
import com.cydario.phone.waitFor
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** MainViewModel's rules against a scripted server: HTTP answers and a relay with two characters. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val server = MockWebServer()
    private val prefsBodies = CopyOnWriteArrayList<JsonObject>()
    private val commands = CopyOnWriteArrayList<JsonObject>()
    /**
     * Default prefs answer: only gm enabled, not hidden.
     */
    private var prefs: (JsonObject) -> String = { """{"ok":true,"cats":["gm"],"hide":false}""" }
    private var prefsDelayMs: (JsonObject) -> Long = { 0 }
    /**
     * Default hello: one online PC with Aria at pid 1 and Brom at pid 2.
     */
    private var onOpen: (WebSocket) -> Unit = {
        it.send("""{"t":"hello","pcs":[{"pcId":"pc1","name":"PC","online":true}],"snapshots":[""" +
            """{"pcId":"pc1","pid":1,"char":"Aria","fields":{}},{"pcId":"pc1","pid":2,"char":"Brom","fields":{}}]}""")
    }
    private var onCommand: (WebSocket, JsonObject) -> Unit = { _, _ -> }
    private lateinit var vm: MainViewModel

    /**
     * A missing or non-JSON body reads as an empty object, so a prefs read with no body is
     * recorded as {}.
     */
    private fun RecordedRequest.json() = runCatching { Json.parseToJsonElement(body!!.utf8()).jsonObject }.getOrElse { JsonObject(emptyMap()) }
    /**
     * Echoes the command's id; a null error means ok.
     */
    private fun reply(ws: WebSocket, c: JsonObject, error: String?) =
        ws.send("""{"t":"reply","id":"${c["id"]!!.jsonPrimitive.content}","ok":${error == null},"error":"${error ?: ""}"}""")

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.url.encodedPath) {
                "/api/relay/connect" -> MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) = onOpen(webSocket)
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        val f = Json.parseToJsonElement(text).jsonObject
                        // Only command frames are recorded or answered.
                        if (f["t"]!!.jsonPrimitive.content == "command") { commands += f; onCommand(webSocket, f) }
                    }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                }).build()
                "/api/relay/prefs" -> request.json().let { b ->
                    prefsBodies += b
                    // headersDelay holds back the whole response for the given time.
                    MockResponse.Builder().headersDelay(prefsDelayMs(b), TimeUnit.MILLISECONDS).body(prefs(b)).build()
                }
                "/api/account/login" -> MockResponse.Builder()
                    .headersDelay(if (request.json()["password"]!!.jsonPrimitive.content == "slow") 1500 else 100, TimeUnit.MILLISECONDS)
                    .body("""{"ok":true,"token":"t"}""").build()
                else -> MockResponse.Builder().body("{}").build()
            }
        }
        server.start()
        System.setProperty("cydario.site", server.url("/").toString().trimEnd('/'))
        System.setProperty("cydario.relay", server.url("/api/relay/connect").toString())
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A stored device before construction means the view-model starts paired.
        Session(app).device = "d.k"
        vm = MainViewModel(app)
    }

    @After fun tearDown() {
        vm.onVisible(false)
        server.close()
    }

    /**
     * Becoming visible connects the relay; both hello characters showing marks it live.
     */
    private fun live() { vm.onVisible(true); waitFor("the hello") { vm.room.value.chars.size == 2 } }

    @Test fun busyStaysUntilTheLastOverlappingCallEnds() {
        // The fast sign-in reaches Pair while the slow one still runs, so busy must stay true
        // until the slow one ends.
        vm.login("a@b.c", "fast")
        vm.login("a@b.c", "slow")
        waitFor("the fast sign-in") { vm.screen.value == MainViewModel.Screen.Pair }
        assertTrue(vm.busy.value)
        waitFor("the slow sign-in") { !vm.busy.value }
    }

    @Test fun categoryToggleSendsTheNewestSetOnceMoreAndAFailureRevertsToTheStoredSet() {
        val all = Categories.ALL.toSet()
        // A read (no cats) returns every category; a save still holding paused is accepted and
        // echoed; the save that turns paused off is refused with rate_limited.
        prefs = { b -> if (b["cats"] == null) """{"ok":true,"cats":${Categories.ALL.map { "\"$it\"" }},"hide":false}"""
            else if ("paused" in b["cats"].toString()) """{"ok":true,"cats":${b["cats"]},"hide":false}"""
            else """{"ok":false,"reason":"rate_limited"}""" }
        // Every prefs answer takes 300 ms, so later toggles land while a save is in flight.
        prefsDelayMs = { 300 }
        vm.openSettings()
        waitFor("the stored set") { vm.cats.value == all }
        vm.setCat("gm", false)
        waitFor("the first save") { prefsBodies.size == 2 }
        // hit and death change during the first save; they must go out together as one third
        // request with the newest set, and no fourth follows.
        vm.setCat("hit", false)
        vm.setCat("death", false)
        waitFor("the newest set saved") { prefsBodies.size == 3 && vm.cats.value == all - "gm" - "hit" - "death" }
        Thread.sleep(500)
        assertEquals(3, prefsBodies.size)

        vm.setCat("paused", false)
        // After the refusal, cats go back to the last stored set, not the set that was tried.
        waitFor("the refusal") { vm.message.value == Api.reasonText("rate_limited") }
        assertEquals(all - "gm" - "hit" - "death", vm.cats.value)
    }

    @Test fun hideShowsOnlyTheNewestTapsAnswer() {
        // The answer echoes the hide flag that was sent; a hide=true save takes 800 ms, a
        // hide=false one is immediate.
        prefs = { b -> """{"ok":true,"cats":[],"hide":${b["hide"] ?: false}}""" }
        prefsDelayMs = { b -> if (b["hide"].toString() == "true") 800 else 0 }
        vm.openSettings()
        waitFor("the stored flag") { vm.hide.value == false }
        vm.setHide(true)
        // hide changes at once, before the server answers.
        assertEquals(true, vm.hide.value)
        waitFor("the first tap at the server") { prefsBodies.size == 2 }
        // This tap's answer comes first; the first tap's late true answer must not override it.
        vm.setHide(false)
        Thread.sleep(1500)
        ShadowLooper.idleMainLooper()
        assertEquals(false, vm.hide.value)
    }

    @Test fun settingsReadThatEndsAfterSignOutIsDropped() {
        // Only the read, whose body is empty, is delayed 800 ms, so it is still in flight at
        // sign-out.
        prefsDelayMs = { b -> if (b.isEmpty()) 800 else 0 }
        vm.openSettings()
        waitFor("the read at the server") { prefsBodies.size == 1 }
        vm.signOut()
        waitFor("the sign-out") { vm.screen.value == MainViewModel.Screen.Login }
        Thread.sleep(1200)
        // By now the late read has answered, yet cats and hide stay null and the device is
        // cleared.
        assertNull(vm.cats.value)
        assertNull(vm.hide.value)
        assertNull(vm.session.device)
    }

    @Test fun sendWhisperRefusesBadInputAndFlagsAMissingAnswerAfter15s() {
        live()
        // Refused while no conversation is open.
        assertFalse(vm.sendWhisper("hi"))
        vm.openFromPush(PushLink("whisper", "pc1", 1, "Aria", "Zed"))
        assertFalse(vm.sendWhisper("   "))
        // Blank text and 101 characters are refused; " hi " is accepted.
        assertFalse(vm.sendWhisper("x".repeat(101)))
        assertTrue(vm.sendWhisper(" hi "))
        // The whisper is the second command at the relay.
        waitFor("the send at the relay") { commands.size == 2 }
        assertEquals(Outgoing.State.Sending, vm.room.value.outbox.single().state)
        // With no reply, moving the looper clock 15 s marks the row Failed with no_answer.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        assertEquals(Outgoing.State.Failed to "no_answer", vm.room.value.outbox.single().let { it.state to it.error })
        // Once the character is gone, sending is refused again.
        vm.onMsg(Msg.Gone("pc1", 1))
        assertFalse(vm.sendWhisper("hi"))
    }

    @Test fun controlsAreRefusedWhenNotLiveAndRunOneBatchAtATime() {
        // Commands to pid 2 fail with "game not running"; the rest succeed.
        onCommand = { ws, c -> reply(ws, c, if (c["pid"].toString() == "2") "game not running" else null) }
        live()
        // pc1:9 is no live character, so the control is refused with a message.
        vm.control("pc1:9", Control.STOP)
        assertEquals("This game is not running any more.", vm.message.value)
        vm.controlAll("pc1", Control.STOP)
        // By the time the batch result shows, only the two STOP commands have reached the relay
        // and none from START.
        vm.controlAll("pc1", Control.START)
        waitFor("the batch") { vm.message.value.startsWith("1 of 2") }
        // The result names the failed character, Brom, and the reason's text.
        assertEquals("1 of 2 failed: Brom: This game is not running any more.", vm.message.value)
        assertEquals(listOf(Control.STOP, Control.STOP), commands.map { it["op"]!!.jsonPrimitive.content })
    }

    @Test fun licenceRefusalIsShown() {
        // The relay closes with 4003 no_license right on open; that must show as the licence
        // message.
        onOpen = { it.close(4003, "no_license") }
        vm.onVisible(true)
        waitFor("the refusal") { vm.message.value == Api.reasonText("no_license") }
    }
}
