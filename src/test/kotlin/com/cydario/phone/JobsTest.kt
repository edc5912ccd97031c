/*
 * Drives MainActivity through its UI, tapping and typing, against the server StubRule runs and
 * steers through stub.command. see and gone wait for a text to appear or vanish, and tap needs
 * exactly one matching node. home() signs in and pairs until the PC and its characters show, which
 * is where most tests start. Each test then checks what the screen shows along with the view
 * model's state or the server's stored state.
 */
package com.cydario.phone

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.ViewModelProvider
import com.cydario.phone.model.Categories
import com.cydario.phone.net.Api
import com.cydario.phone.net.Msg
import com.cydario.phone.ui.MainViewModel
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The jobs as a user does them: MainActivity on the stand-in server, by tapping and typing. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class JobsTest {
    /**
     * Order 0 makes the server rule the outer one, so the server is up before the activity
     * launches.
     */
    @get:Rule(order = 0) val server = StubRule()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(ui.activity)[MainViewModel::class.java]

    /**
     * fetchSemanticsNodes returns an empty list rather than failing. Substring matching lets a
     * short text find a longer line, such as "1 new" inside a count.
     */
    private fun has(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun see(text: String) = waitFor("'$text' shown") { has(text) }
    private fun gone(text: String) = waitFor("'$text' gone") { !has(text) }
    private fun tap(text: String): SemanticsNodeInteraction = ui.onNodeWithText(text).performClick()
    /**
     * Goes through the back dispatcher on the UI thread, so the screens' BackHandlers receive it
     * as a system back.
     */
    private fun back() = ui.runOnUiThread { ui.activity.onBackPressedDispatcher.onBackPressed() }

    private fun signIn(password: String = "demo1234") {
        ui.onNodeWithText("Email").performTextInput("demo@example.com")
        ui.onNodeWithText("Password").performTextInput(password)
        tap("Sign in")
    }

    private fun pair(code: String = server.stub.code) {
        ui.onNodeWithText("Code").performTextInput(code)
        tap("Pair")
    }

    private fun home() { signIn(); see("Pair this phone"); pair(); see("Desk PC"); see("Brom") }

    @Test fun signInSaysWhatIsWrongThenOpensPairing() {
        signIn("wrong")
        see("Wrong email or password.")
        ui.onNodeWithText("Password").performTextClearance()
        ui.onNodeWithText("Password").performTextInput("demo1234")
        tap("Sign in")
        see("Pair this phone")
    }

    @Test fun pairRefusesAWrongCodeGoesBackAndPairs() {
        signIn(); see("Pair this phone")
        pair(if (server.stub.code == "000000") "111111" else "000000")
        see("That code is wrong")
        tap("‹ Back"); see("Sign in")
        home()
        assertTrue(vm.session.device!!.contains('.'))
    }

    @Test fun homeFollowsTheRoomAndAnUnpairedPhoneReturnsToLogin() {
        home()
        see("Connected")
        // Dropping pid 4188 removes Brom, and taking the PC offline hides its remaining character,
        // Aria.
        server.stub.command("gone pc1 4188"); gone("Brom")
        server.stub.command("offline pc1"); gone("Aria")
        // Unpairs from outside the app. The running app must notice this and return to sign-in
        // with its message.
        Api().prefs(vm.session.device!!, unpair = true)
        see("This phone was removed. Sign in and pair it again.")
        assertTrue(has("Sign in"))
    }

    @Test fun characterOpensOnAFullStatus() {
        home()
        // A status carrying only a map shows on Home. Opening the character must replace it with
        // the full status, so the fuller map appears and the partial one is gone.
        vm.onMsg(Msg.Status("pc1", 4120, "Aria", JsonObject(mapOf("map" to JsonPrimitive("Nowhere"))), false))
        see("Nowhere")
        tap("Aria")
        see("Desert")
        assertFalse(has("Nowhere"))
    }

    @Test fun alarmsCountUnreadUntilReadAndTheMarkOutlivesARestart() {
        home()
        server.stub.command("alarm pc1 4120 gm GM nearby")
        see("1 new")
        tap("Aria"); tap("Alarms")
        see("GM nearby"); see(Categories.label("gm"))
        // Opening the Alarms tab marked the alarm read, so the count is gone after going back.
        back(); see("Brom")
        assertFalse(has("1 new"))
        server.stub.command("alarm pc1 4120 death Aria died")
        see("1 new")
        // A fresh view model, once visible, loads the history. Its unread count of 1 shows that
        // the read mark for the first alarm survived in Session.
        val restarted = MainViewModel(ui.activity.application).apply { onVisible(true) }
        waitFor("the alarm history") { restarted.room.value.alarms.size == 2 }
        assertEquals(mapOf("pc1:4120" to 1), restarted.room.value.unread)
        restarted.onVisible(false)
    }

    @Test fun controlStopsOneCharactersBots() {
        home(); tap("Aria")
        see("running")
        tap("Stop bots")
        see("Aria: Stop bots done.")
        gone("running")
    }

    @Test fun stopAllStopsEveryCharacterOfThePc() {
        home()
        tap("Stop all")
        see("Stop bots: all 2 done.")
        assertTrue(vm.room.value.chars.values.all { c -> c.bots.none { it.running } })
    }

    @Test fun whispersOpenSendEchoDeleteAndEditAFailedOne() {
        home()
        server.stub.command("whisper pc1 4120 Zed hi there")
        tap("Aria"); tap("Whispers")
        see("Zed"); tap("Zed"); see("hi there")
        ui.onNodeWithText("Whisper to Zed").performTextInput("hello")
        tap("Send")
        waitFor("the echo") { vm.room.value.outbox.isEmpty() && vm.room.value.whispers.any { it.text == "hello" && it.outgoing } }
        // The first Delete asks, and the second node with that text confirms.
        tap("Delete"); ui.onAllNodesWithText("Delete")[1].performClick()
        see("No whispers in the last 24 hours.")

        server.stub.command("whisper pc1 4120 Zed back again")
        see("Zed"); tap("Zed")
        // Closing the server drops the relay, so the next whisper fails and shows as not sent.
        // Tapping it must put the text back into the field.
        server.stub.close()
        waitFor("the dropped relay") { !vm.room.value.connected }
        ui.onNodeWithText("Whisper to Zed").performTextInput("lost")
        tap("Send")
        tap("Not sent: No connection to the CydaRio server. Tap to edit.")
        ui.onNode(hasSetTextAction()).assertTextContains("lost")
    }

    @Test fun settingsStoreCategoriesAndHideThenSignOut() {
        home(); tap("Settings")
        waitFor("the categories") { vm.cats.value != null }
        tap(Categories.label("gm"))
        tap("Hide whisper text in notifications")
        // Waits until both changes have reached the view model before comparing them with the
        // server's stored prefs.
        waitFor("the stored settings") { vm.cats.value == (Categories.ALL - "gm").toSet() && vm.hide.value == true }
        val device = vm.session.device!!
        assertEquals(Api.Prefs(Categories.ALL - "gm", true), Api().prefsState(device))
        ui.onNodeWithText("Sign out").performScrollTo().performClick()
        see("Sign in")
        // After sign-out the device is unpaired, so asking for its prefs fails with the reason
        // "unpaired".
        assertEquals("unpaired", (runCatching { Api().prefsState(device) }.exceptionOrNull() as Api.ApiException).reason)
    }

    @Test fun backClosesTheConversationThenTheCharacterThenSettings() {
        home()
        server.stub.command("whisper pc1 4120 Zed hi")
        tap("Aria"); tap("Whispers"); tap("Zed"); see("Whisper to Zed")
        // Each back closes one layer: first the conversation, leaving Character with no peer, then
        // the character, then Settings.
        back(); see("Zed")
        assertEquals(MainViewModel.Screen.Character to "", vm.screen.value to vm.openPeer)
        back(); see("Desk PC")
        tap("Settings"); see("Sign out")
        back(); see("Desk PC")
        assertEquals(MainViewModel.Screen.Home, vm.screen.value)
    }
}
