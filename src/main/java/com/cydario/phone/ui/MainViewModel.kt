package com.cydario.phone.ui

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.cydario.phone.BuildConfig
import com.cydario.phone.data.Session
import com.cydario.phone.model.Categories
import com.cydario.phone.model.CharStatus
import com.cydario.phone.model.Control
import com.cydario.phone.model.HideSwitch
import com.cydario.phone.model.Outgoing
import com.cydario.phone.model.Reducer
import com.cydario.phone.model.RoomState
import com.cydario.phone.model.Whispers
import com.cydario.phone.model.charKey
import com.cydario.phone.net.Api
import com.cydario.phone.net.Msg
import com.cydario.phone.net.Protocol
import com.cydario.phone.net.RelayClient
import com.cydario.phone.push.PushLink
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import com.cydario.phone.ui.io as runIo

/**
 * Screen navigation, account and pairing, and the room-state store: every
 * relay message is folded into [RoomState] by [Reducer.apply].
 */
open class MainViewModel(app: Application) : AndroidViewModel(app) {

    enum class Screen { Login, Pair, Home, Character, Settings }

    val session = Session(app)
    /**
     * Pings every 30 s on web socket connections made with this client.
     */
    private val http = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()
    private val api = Api(http)

    /**
     * The start screen depends only on whether a device credential is stored.
     */
    private val _screen = MutableStateFlow(if (session.device != null) Screen.Home else Screen.Login)
    val screen = _screen.asStateFlow()

    /** Account token from login, held only until pairing is done. */
    private var accountToken: String? = null

    private val _room = MutableStateFlow(RoomState())
    val room: StateFlow<RoomState> = _room.asStateFlow()

    /** True while a non-quiet request is running (login, pair, sign-out). */
    internal val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()

    /** Account-level message: login/pairing errors and one-shots. */
    internal val _message = MutableStateFlow("")
    val message: StateFlow<String> = _message.asStateFlow()
    /** On-server categories; null until the first read succeeds. */
    private val _cats = MutableStateFlow<Set<String>?>(null)
    val cats = _cats.asStateFlow()
    /** Last settings read failed: the toggles show defaults and say so. */
    private val _catsFailed = MutableStateFlow(false)
    val catsFailed = _catsFailed.asStateFlow()

    /** Set when the server reports a newer app version. */
    private val _update = MutableStateFlow<String?>(null)
    val update = _update.asStateFlow()

    private val hideSw = HideSwitch()
    private val _hide = MutableStateFlow<Boolean?>(null)  // null until the first read
    val hide = _hide.asStateFlow()

    var openKey by mutableStateOf("")
        private set
    var charTab by mutableIntStateOf(0)
        private set
    var openPeer by mutableStateOf("")  // non-empty = a conversation is open
        private set
    var openPcId by mutableStateOf("")
        private set
    /** Name of the open character; blank falls back to the live status's name. */
    var openChar by mutableStateOf("")
        private set
    internal val inFlight = AtomicInteger(0)  // non-quiet requests running
    private val pendingControl = ConcurrentHashMap<String, CompletableDeferred<Answer>>()

    /** Outcome of one typed control. */
    internal data class Answer(val ok: Boolean, val error: String)
    /**
     * One counter for all requests. The prefixes c, k and w keep status, control and whisper ids
     * apart.
     */
    private var cmdSeq = 0

    private val relay = RelayClient(
        http,
        authHeader = { session.device?.let { "Device $it" } },
        onMsg = relayMsg(),
        onState = relayConn(),
    )
    /** Bumped on unpair and sign-out; old coroutines drop their stale results against it. */
    private val gen = AtomicInteger(0)
    @Volatile
    private var visible = false

    // ---------- read bookkeeping (persists across restarts) ----------
    private val readLock = Any()
    private var lastRead = session.lastRead()
    private var baseline = session.baseline

    init {
        resyncToken()
        // Flag an update when the server's latest app version code is above this build's.
        io(quiet = true) {
            api.latestApp()?.let { (code, link) -> if (code > BuildConfig.VERSION_CODE) _update.value = link }
        }
    }

    /** The relay runs only while the app is visible and paired. */
    fun onVisible(on: Boolean) {
        visible = on
        // The relay is stopped when the app is hidden or unpaired.
        if (on && session.device != null) relay.start() else relay.stop()
    }

    internal fun onConn(up: Boolean, reason: String) {
        _room.update { it.copy(connected = up) }
        if (up) {
            _message.value = ""
            // Resync alarm history and the conversation store.
            relay.send(Protocol.alarmsSince(0))
            relay.send(Protocol.whispersSince(0))
            resyncToken()
        }
        when (reason) {
            "unpaired" -> {
                // Bump first, so coroutines finishing during the teardown below see a new
                // generation.
                gen.incrementAndGet()  // stale settings/prefs reads drop
                session.device = null
                relay.stop()
                resetLocal()
                _message.value = Api.reasonText("unpaired")
            }
            "no_license", "licence" -> _message.value = Api.reasonText("no_license")
            else -> Unit
        }
    }

    /** Re-registers the stored FCM token with the server until it has been
     *  acknowledged for this install. */
    private fun resyncToken() {
        val id = session.device ?: return
        val token = session.fcmToken
        // Skip when there is no token or the server already has this one.
        if (token.isEmpty() || token == session.fcmAcked) return
        val g = gen.get()
        io(quiet = true) {
            api.prefs(id, token)
            // Acknowledge only within the same generation. Otherwise the token stays unacked and
            // is sent again on the next connect.
            if (g == gen.get()) session.fcmAcked = token
        }
    }

    // ---------- events ----------

    internal fun onMsg(m: Msg) {
        // Resolve the typed control this reply answers.
        if (m is Msg.Reply) pendingControl.remove(m.id)?.complete(Answer(m.ok, m.error))
        // Close the open conversation if it was just deleted.
        if (m is Msg.WhispersDeleted) viewModelScope.launch { closeIfDeleted(m) }
        // Read the baseline and read map under the lock, and hand the reducer a consistent
        // snapshot of both.
        val (read, base) = synchronized(readLock) {
            // The baseline is set once, from the first message that yields one, and it is
            // persisted.
            Reducer.firstBaseline(m, baseline)?.let { baseline = it; session.baseline = it }
            lastRead to baseline
        }
        _room.update {
            val next = Reducer.apply(it, m, read, base)
            // A character on screen reads as read as it arrives.
            if (_screen.value == Screen.Character) Reducer.markRead(next, openKey) else next
        }
        if (_screen.value == Screen.Character) persistRead(openKey)
    }

    private fun persistRead(key: String) {
        // The mark is the highest rid among this character's alarms. It does nothing when the
        // character has none.
        val top = _room.value.alarms.filter { charKey(it.pcId, it.pid) == key }
            .maxOfOrNull { it.rid } ?: return
        synchronized(readLock) {
            // Read marks only move forward. The map is replaced, not mutated, so snapshots already
            // handed out stay unchanged.
            if (top > (lastRead[key] ?: 0L)) {
                lastRead = lastRead + (key to top)
                session.setLastRead(lastRead)
            }
        }
    }

    private fun resetLocal() {
        _room.value = RoomState()
        openKey = ""; openPeer = ""; openPcId = ""; openChar = ""; charTab = 0
        _cats.value = null; _catsFailed.value = false
        hideSw.reset(); _hide.value = null
        synchronized(catLock) { wanted = null; serverCats = null }
        synchronized(readLock) {
            lastRead = emptyMap(); baseline = null
            session.setLastRead(emptyMap()); session.baseline = null
        }
        // Forces the FCM token to be registered again after the next pairing.
        session.fcmAcked = ""
        _message.value = ""; _screen.value = Screen.Login
    }

    // ---------- input ----------

    /** Runs [block] on the IO dispatcher; unless [quiet], marks the model busy
     *  and reports failures as the account-level message. */
    private fun io(quiet: Boolean = false, block: suspend () -> Unit): Job =
        viewModelScope.launch(Dispatchers.IO) { runIo(quiet, block) }

    fun clearMessage() { _message.value = "" }

    fun login(email: String, password: String) = io {
        accountToken = api.login(email.trim(), password)
        _message.value = ""
        _screen.value = Screen.Pair
    }

    fun pair(code: String) = io {
        // The account token lives only in memory. Without it pairing cannot proceed, so the user
        // goes back to login.
        val token = accountToken ?: run { _screen.value = Screen.Login; return@io }
        // Register the current FCM token together with the pairing.
        val fcm = fcmToken()
        // Only digits are sent, so "123-456" becomes "123456".
        val paired = api.pair(token, code.filter { it.isDigit() },
            Build.MODEL ?: "Phone", fcm)
        // Stored as "id.key". The relay authenticates with "Device id.key".
        session.device = "${paired.deviceId}.${paired.deviceKey}"
        // The pair call registered this token, so it is both stored and marked acknowledged.
        if (fcm.isNotEmpty()) { session.fcmToken = fcm; session.fcmAcked = fcm }
        accountToken = null
        _message.value = ""
        _screen.value = Screen.Home
        // Start the relay only if visible, matching onVisible.
        if (visible) relay.start()
    }

    /** Current FCM token, falling back to the stored one. */
    protected open suspend fun fcmToken(): String = try {
        FirebaseMessaging.getInstance().token.await()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        session.fcmToken
    }

    /** Guards against overlapping batch controls. */
    internal var batchRunning = false

    // ---------- sub-screen navigation ----------

    fun openCharacter(key: String) {
        val c = _room.value.chars[key]
        openCharacter(key, c?.char ?: "")
    }

    /** Opens the character and conversation a notification points at. The
     *  pushed key is used only while that character is live; otherwise the
     *  live character of that name, else the pushed key. */
    fun openFromPush(p: PushLink) {
        if (session.device == null || !p.opensConversation) return
        val s = _room.value
        val key = charKey(p.pcId, p.pid).takeIf { s.chars.containsKey(it) }
            ?: Reducer.liveChar(s, p.pcId, p.char)?.key
            ?: charKey(p.pcId, p.pid)
        val char = p.char.ifBlank { s.chars[key]?.char ?: "" }
        openCharacter(key, char)
        // Set after openCharacter, which resets the tab to 0 and clears the peer.
        charTab = 2
        openPeer = p.peer
    }

    private fun openCharacter(key: String, char: String) {
        _message.value = ""  // a prior screen's error never follows the user here
        openKey = key
        // Everything before the last ':', so "a:b:7" gives "a:b".
        openPcId = key.substringBeforeLast(':')
        openChar = char
        charTab = 0  // every character opens at the first tab
        openPeer = ""  // fresh: no conversation carried over
        _room.update { Reducer.markRead(it, key) }
        persistRead(key)
        _screen.value = Screen.Character
        // A status refresh is requested only for a live character.
        val c = _room.value.chars[key] ?: return
        // Request a full status refresh.
        relay.send(Protocol.command("c${++cmdSeq}", c.pcId, c.pid, "status.full"))
    }

    /** Leaving the whispers tab (2) closes any open conversation. */
    fun selectTab(i: Int) {
        if (i != 2) leaveConversation()
        charTab = i
    }
    fun openConversation(peer: String) { openPeer = peer }
    fun closeConversation() = leaveConversation()

    /**
     * Sends one typed control to a character and reports its result.
     * Refused locally when the character isn't live.
     */
    fun control(key: String, op: String) {
        val c = _room.value.chars[key]
        if (c == null) {
            _message.value = Whispers.errorText("game not running")
            return
        }
        viewModelScope.launch {
            val result = controlRetrying(c, op)
            _message.value = Control.resultText(c.title, op, result.ok, result.error)
        }
    }

    /**
     * Applies [op] to every live character of [pcId] and reports one
     * summarized result.
     */
    fun controlAll(pcId: String, op: String) {
        // A second batch while one runs is ignored without a message.
        if (batchRunning) return
        val chars = Reducer.charsOf(_room.value, pcId)
        if (chars.isEmpty()) { _message.value = "No game running."; return }
        batchRunning = true
        viewModelScope.launch { controlAll(this, chars, op) }
    }

    /** One control, with a single retry after a rate-limit refusal. */
    internal suspend fun controlRetrying(c: CharStatus, op: String): Answer {
        val first = controlOnce(c, op)
        // Only a rate-limit refusal is retried, once, after 1.1 s. Every other failure is returned
        // as is.
        if (first.ok || first.error != "rate_limited") return first
        delay(1100)
        return controlOnce(c, op)
    }

    private suspend fun controlOnce(c: CharStatus, op: String): Answer {
        val id = "k${++cmdSeq}"
        val done = CompletableDeferred<Answer>()
        // Register before sending so a fast reply finds its waiter.
        pendingControl[id] = done
        if (!relay.send(Protocol.command(id, c.pcId, c.pid, op))) {
            pendingControl.remove(id)
            return Answer(ok = false, error = "offline")
        }
        // Wait for the reply, giving up after 15 s.
        val result = withTimeoutOrNull(Whispers.ANSWER_TIMEOUT_MS) { awaitAnswer(done) }
        // Removed after a timeout too, so a late reply finds nothing and is ignored.
        pendingControl.remove(id)
        return result ?: Answer(ok = false, error = "no_answer")
    }

    // ---------- conversations (character-wide store; see Whispers) ----------

    /** Closes the open conversation when the server reports it deleted. */
    private fun closeIfDeleted(m: Msg.WhispersDeleted) {
        if (openPeer.isNotEmpty() && m.pcId == openPcId &&
            Whispers.same(m.char, openCharName(_room.value)) &&
            Whispers.same(m.peer, openPeer)
        ) openPeer = ""
    }

    /** Removes the open conversation locally, then asks the server to
     *  delete it as well. */
    fun deleteConversation() {
        val peer = openPeer
        val char = openCharName(_room.value)
        // Nothing happens without an open conversation and a character name.
        if (peer.isEmpty() || char.isBlank()) return
        // The conversation is removed locally even if the send below fails.
        _room.update { Reducer.dropConversation(it, openPcId, char, peer) }
        openPeer = ""
        if (!relay.send(Protocol.whispersDelete(openPcId, char, peer)))
            _message.value = Whispers.errorText("offline")
    }

    fun openCharName(s: RoomState): String =
        openChar.ifBlank { s.chars[openKey]?.char ?: "" }

    /** Leaving a conversation clears its delivery-failure flags. */
    private fun leaveConversation() {
        if (openPeer.isNotEmpty())
            // This runs before openPeer is cleared, because it needs the peer.
            _room.update { Reducer.clearFailed(it, openPcId, openCharName(it), openPeer) }
        openPeer = ""
    }

    /** Sends into the open conversation. Messages must be 1 to 100
     *  characters and the character must be live; a failed send flags the
     *  queued bubble. */
    fun sendWhisper(text: String): Boolean {
        val msg = text.trim()
        val peer = openPeer
        // Length is checked after trimming, so "  hi  " counts as 2.
        if (msg.isEmpty() || msg.length > Whispers.TEXT_MAX || peer.isEmpty()) return false
        val char = openCharName(_room.value)
        val c = Reducer.liveChar(_room.value, openPcId, char) ?: return false
        val id = "w${++cmdSeq}"
        // Queued before sending, so a failed send has a bubble to flag.
        _room.update { Reducer.queue(it, Outgoing(id, openPcId, char, peer, msg)) }
        if (!relay.send(Protocol.whisperSend(id, c.pcId, c.pid, peer, msg))) {
            // Relay dropped between the gate and the send: flag the bubble.
            _room.update { Reducer.failOutgoing(it, id, "offline") }
            // True because the bubble is shown, flagged as failed.
            return true
        }
        // Flag the bubble if no answer arrives within 15 s.
        viewModelScope.launch {
            delay(Whispers.ANSWER_TIMEOUT_MS)
            _room.update { Reducer.failOutgoing(it, id, "no_answer") }
        }
        return true
    }

    // ---------- settings ----------

    fun openSettings() {
        _message.value = ""
        _screen.value = Screen.Settings
        loadCats()
    }

    /** Read the on-server notification categories and the hide flag. */
    fun loadCats() {
        val id = session.device ?: return
        _catsFailed.value = false
        val g = gen.get()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val state = api.prefsState(id)
                val cats = state.cats.toSet()
                // The generation is checked after the request returns, because the unpair can
                // happen while it is in flight.
                if (g != gen.get()) return@launch  // unpaired mid-flight: drop, never resurrect
                hideSw.loaded(state.hide)
                _hide.value = hideSw.value
                // A toggle being saved owns the view; this read only updates
                // the confirmed set.
                val owned = synchronized(catLock) { serverCats = cats; saving }
                if (!owned) _cats.value = cats
            } catch (e: CancellationException) {
                throw e
            } catch (e: Api.ApiException) {
                if (g != gen.get()) return@launch
                _catsFailed.value = true
                _message.value = Api.reasonText(e.reason)
            } catch (e: Exception) {
                if (g != gen.get()) return@launch
                _catsFailed.value = true
                _message.value = "No connection to the CydaRio server."
            }
        }
    }

    // Every write sends the whole desired set. A single saver coroutine per
    // generation sends the newest wanted set, re-reading it between requests
    // so rapid toggles never interleave. _cats holds the user's intent; a
    // failed write reverts to the last server-confirmed set.
    private val catLock = Any()
    private var wanted: Set<String>? = null     // queued desired set; null = idle
    private var serverCats: Set<String>? = null // last server-confirmed set
    private var saving = false                  // a saver coroutine is running

    fun setCat(cat: String, on: Boolean) {
        // Toggles do nothing until the first read has loaded the set.
        val current = _cats.value ?: return
        val id = session.device ?: return
        val desired = if (on) current + cat else current - cat
        _cats.value = desired
        synchronized(catLock) {
            wanted = desired
            // Only one saver runs. The running saver picks up this set on its next pass.
            if (saving) return
            saving = true
        }
        val g = gen.get()
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                val next: Set<String>
                synchronized(catLock) {
                    // Taking wanted and clearing saving happen under one lock, so a set queued by
                    // setCat either gets sent by this loop or starts a new saver. It is never left
                    // stranded.
                    next = wanted ?: run { saving = false; return@launch }
                    wanted = null
                }
                try {
                    // Sent in Categories order.
                    val stored = api.prefs(id, cats = Categories.ALL.filter { it in next })
                        .toSet()
                    // The device changed mid-request. Clear both fields so the next generation can
                    // start its own saver, and don't touch the view.
                    if (g != gen.get()) { synchronized(catLock) { wanted = null; saving = false }; return@launch }
                    // Another toggle arrived during the request. Keep showing the user's newer
                    // intent rather than the stored set, because the next pass sends that newer
                    // set.
                    val moved = synchronized(catLock) { serverCats = stored; wanted != null }
                    if (!moved) _cats.value = stored
                } catch (e: Exception) {
                    // Both fields are cleared before a cancellation is rethrown, so saving never
                    // stays true. A failure also drops any toggle queued meanwhile and reverts to
                    // the last confirmed set.
                    val confirmed = synchronized(catLock) { wanted = null; saving = false; serverCats }
                    if (e is CancellationException) throw e
                    if (g != gen.get()) return@launch
                    if (confirmed != null) _cats.value = confirmed
                    _message.value = if (e is Api.ApiException) Api.reasonText(e.reason)
                    else "No connection to the CydaRio server."
                    return@launch
                }
            }
        }
    }

    /** Sets the server-side hide flag. [HideSwitch] tracks the request so
     *  that only its matching answer or failure settles the switch. */
    fun setHide(on: Boolean) {
        val id = session.device ?: return
        // Show the new value at once; the server's answer settles it.
        val ticket = hideSw.toggle(on) ?: return
        _hide.value = hideSw.value
        val g = gen.get()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val applied = api.prefsState(id, hide = on).hide
                if (g != gen.get()) return@launch
                hideSw.answered(ticket, applied)
                _hide.value = hideSw.value
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (g != gen.get()) return@launch  // unpaired: no resurrection
                hideSw.failed(ticket)
                _hide.value = hideSw.value
                _message.value = if (e is Api.ApiException) Api.reasonText(e.reason)
                    else "No connection to the CydaRio server."
            }
        }
    }

    fun signOut() = io {
        gen.incrementAndGet()  // drop in-flight results scoped to this device
        // A failed clear does not stop sign-out.
        session.device?.let { runCatching { api.prefs(it, unpair = true) } }
        session.device = null
        relay.stop()
        resetLocal()
    }

    fun back() {
        _message.value = ""
        // Back first closes an open conversation and stays on the character.
        if (_screen.value == Screen.Character && openPeer.isNotEmpty()) {
            leaveConversation(); return
        }
        _screen.value = when (_screen.value) {
            Screen.Character, Screen.Settings -> Screen.Home
            Screen.Pair -> Screen.Login
            else -> _screen.value
        }
    }

    /**
     * The relay is stopped when the view model is cleared.
     */
    override fun onCleared() { relay.stop() }
}
