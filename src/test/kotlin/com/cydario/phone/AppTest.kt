/*
 * Checks app-level wiring under Robolectric against the server that StubRule runs. It covers the
 * notification channels and permission prompt on start, the start screen chosen by whether a
 * device is stored, and opening a whisper conversation from a tapped push. It also covers
 * resending the push token until the server acknowledges it, and offering an update. pairSession
 * stores a pairing before a test that needs one.
 */
package com.cydario.phone

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.cydario.phone.data.Session
import com.cydario.phone.push.Channels
import com.cydario.phone.push.PushService
import com.cydario.phone.ui.MainViewModel
import com.cydario.phone.ui.MainViewModel.Screen
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Raises the served versionCode from 5 to 6 so the update check finds a build to offer, which
     * newerVersionCodeOffersTheApk relies on.
     */
    @get:Rule val server = StubRule(File("stubs/server-data.json").readText().replace("\"versionCode\": 5", "\"versionCode\": 6"))
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * The provider is scoped to the activity, so this returns the same view model the activity's
     * screens use.
     */
    private fun vmOf(a: MainActivity) = ViewModelProvider(a)[MainViewModel::class.java]

    @Test fun startMakesChannelsAsksOnceAndOpensByStoredDevice() {
        val first = start()
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.associateBy { it.id }
        assertEquals(setOf(Channels.LOUD, Channels.WHISPERS, Channels.NORMAL), channels.keys)
        assertNotNull(channels.getValue(Channels.LOUD).sound)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(first.get()).lastRequestedPermission.requestedPermissions[0])
        assertEquals(Screen.Login, vmOf(first.get()).screen.value)
        first.pause().stop().destroy()

        server.pairSession()
        val second = start()
        // The second activity records no permission request, so the prompt is asked once. With a
        // stored device, it opens on Home rather than Login.
        assertNull(shadowOf(second.get()).lastRequestedPermission)
        assertEquals(Screen.Home, vmOf(second.get()).screen.value)
    }

    @Test fun tappedWhisperPushOpensItsConversation() {
        server.pairSession()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = start()
        // The gcm.n keys make this a notification message with a title, a body and a channel. The
        // other keys are its data, naming the character and the whisper peer.
        val push = Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "Zed"); putString("gcm.n.body", "hi")
            putString("gcm.n.android_channel_id", Channels.WHISPERS)
            mapOf("cat" to "whisper", "pcId" to "pc1", "pid" to "4120", "char" to "Aria", "peer" to "Zed").forEach(::putString)
        }
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(RemoteMessage(push))

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(Channels.WHISPERS, posted.channelId)
        // Delivering the notification's content intent as a new intent must open the character
        // "pc1:4120" with its peer set and tab 2, Whispers, chosen.
        activity.newIntent(shadowOf(posted.contentIntent).savedIntent)
        val vm = vmOf(activity.get())
        assertEquals(Screen.Character, vm.screen.value)
        assertEquals("pc1:4120" to "Zed", vm.openKey to vm.openPeer)
        assertEquals(2, vm.charTab)
    }

    @Test fun fcmTokenIsStoredSentAndResentUntilAcked() {
        val session = server.pairSession()
        val service = Robolectric.buildService(PushService::class.java).create().get()
        service.onNewToken("token-1")
        assertEquals("token-1", session.fcmToken)
        waitFor("the first token's ack") { session.fcmAcked == "token-1" }

        // A token set without an ack differs from fcmAcked, so starting the activity resends it.
        session.fcmToken = "token-2"
        start()
        waitFor("the resent token's ack") { session.fcmAcked == "token-2" }
    }

    @Test fun newerVersionCodeOffersTheApk() {
        val vm = MainViewModel(app)
        waitFor("the update manifest") { vm.update.value != null }
        assertEquals(server.stub.site + "/api/phone/apk", vm.update.value)
    }
}
