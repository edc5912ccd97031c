/*
 * Provides a JUnit rule that runs a StubServer for one test and a polling helper for Robolectric
 * tests. before() must run first: it clears the cached view-model factory, starts the server on a
 * fresh copy of the data and sets the two system properties the app reads for its site and relay
 * URLs. after() closes the server. pairSession() then drives the real Api against that server and
 * stores the device credential in Session.
 */
package com.cydario.phone

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.cydario.phone.data.Session
import com.cydario.phone.net.Api
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer

/** The stand-in server from stubs/, with the app pointed at it through Config's settings. */
class StubRule(private val data: String = File("stubs/server-data.json").readText()) : ExternalResource() {
    /**
     * Set only in before(); reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var stub: StubServer

    override fun before() {
        // A phone has one Application per process; Robolectric makes one a test, so the view-model
        // factory cached with an earlier test's Application is dropped.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // StubServer takes a File, so the data string goes to a temp file that deleteOnExit
        // removes when the JVM exits.
        val file = File.createTempFile("server-data", ".json").apply { writeText(data); deleteOnExit() }
        stub = StubServer(file).apply { start() }
        // Set after start(), because site and relay read the port the server bound.
        System.setProperty("cydario.site", stub.site)
        System.setProperty("cydario.relay", stub.relay)
    }

    override fun after() = stub.close()

    /** Signs in and pairs as the app does, and stores the device as pairing would. */
    fun pairSession(): Session {
        val api = Api()
        // The login token and the server's pairing code feed pair; "test" is the device name and
        // the empty string is the push token.
        val paired = api.pair(api.login("demo@example.com", "demo1234"), stub.code, "test", "")
        // Stored as "id.key", the form later sent after "Device " in the Authorization header.
        return Session(ApplicationProvider.getApplicationContext()).apply { device = "${paired.deviceId}.${paired.deviceKey}" }
    }
}

/** Runs the main looper, its clock moving slowly, until [cond] holds (at most 10 s). */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        // Fails the test with the label once 10 s of wall time pass.
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // Each pass moves the looper clock 10 ms and sleeps 5 ms of real time, so network threads
        // can deliver meanwhile.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }
}
