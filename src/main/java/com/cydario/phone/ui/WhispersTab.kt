/*
 * Shows the whisper conversations for a room state, either as a list of peers or as the thread
 * with one open peer. WhispersTab picks between the two screens from vm.openPeer. The list opens a
 * peer through vm.openConversation, and the thread view returns to the list through
 * vm.closeConversation. Both screens read their data from Reducer queries on the RoomState, keyed
 * by vm.openPcId and the open character name. Drafts go out through vm.sendWhisper, and messages
 * still pending are drawn from the outbox next to the delivered thread.
 */
package com.cydario.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cydario.phone.model.Outgoing
import com.cydario.phone.model.Reducer
import com.cydario.phone.model.RoomState
import com.cydario.phone.model.Whispers
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun WhispersTab(vm: MainViewModel, s: RoomState) {
    // An empty openPeer string is the only signal for the list screen, so clearing it on the view
    // model is what returns the user to the list.
    if (vm.openPeer.isEmpty()) ConversationList(vm, s)
    else ConversationView(vm, s)
}

@Composable
private fun ConversationList(vm: MainViewModel, state: RoomState) {
    // When Reducer.conversations returns no rows, the placeholder text is shown and the function
    // returns before any list is built.
    val rows = Reducer.conversations(state, vm.openPcId, vm.openCharName(state))
    if (rows.isEmpty()) {
        Text(
            "No whispers in the last 24 hours.",
            color = Ob.muted,
            modifier = Modifier.padding(16.dp),
        )
        return
    }
    LazyColumn(contentPadding = PaddingValues(vertical = 8.dp)) {
        // Each row is keyed by its peer trimmed and lowercased, for example " Ann" becomes "ann".
        // LazyColumn requires keys to be unique, so the rows must not contain two peers that
        // normalise to the same key.
        items(rows.size, key = { rows[it].peer.trim().lowercase() }) { i ->
            val row = rows[i]
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { vm.openConversation(row.peer) }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        row.peer,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = Ob.fg,
                    )
                    Spacer(Modifier.height(2.dp))
                    // The preview follows a fixed priority: a failed outgoing message first, then
                    // one still sending, then the last message's text. A row with none of these
                    // shows an empty string, so a Failed send hides the last message even if one
                    // exists.
                    val preview = when {
                        row.outgoing?.state == Outgoing.State.Failed ->
                            "Not sent. Tap to retry."
                        row.outgoing?.state == Outgoing.State.Sending -> "Sending..."
                        row.last != null -> row.last.text
                        else -> ""
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The spinner uses the same Sending test as the "Sending..." preview, so
                        // the two always appear together.
                        if (row.outgoing?.state == Outgoing.State.Sending) {
                            CircularProgressIndicator(Modifier.padding(end = 4.dp), strokeWidth = 1.5.dp)
                        }
                        Text(
                            preview,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            color = if (row.outgoing?.state == Outgoing.State.Failed) Ob.bad
                                else Ob.faint,
                        )
                    }
                }
                // The age label is shown only when a last message exists, so a row with only an
                // outgoing message has no time.
                if (row.last != null) {
                    Text(
                        relTime(row.last.ts),
                        color = Ob.faint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun ConversationView(vm: MainViewModel, state: RoomState) {
    val peer = vm.openPeer
    val name = vm.openCharName(state)
    val thread = Reducer.conversation(state, vm.openPcId, name, peer)
    val outbox = Reducer.outboxOf(state, vm.openPcId, name, peer)
    // The character counts as live when Reducer.liveChar finds it. This flag alone decides whether
    // the reply box or the "cannot reply" notice is shown.
    val live = Reducer.liveChar(state, vm.openPcId, name) != null
    // Keying the saved draft by peer means that opening another peer starts with an empty draft.
    // The draft also survives configuration changes.
    var draft by rememberSaveable(peer) { mutableStateOf("") }
    // The delete-confirmation flag uses plain remember, so a recreated activity drops an open
    // dialog.
    var askDelete by remember { mutableStateOf(false) }
    if (askDelete) {
        AlertDialog(
            onDismissRequest = { askDelete = false },
            confirmButton = {
                TextButton(onClick = { askDelete = false; vm.deleteConversation() }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { askDelete = false }) { Text("Cancel") } },
            title = { Text("Delete the conversation with $peer?") },
        )
    }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Stay pinned to the newest entry unless the user has scrolled up into history.
    LaunchedEffect(thread.size, outbox.size) {
        // A first visible index of 0 or 1 still counts as "at the bottom". A new entry that shifts
        // the view by one therefore snaps back to 0, while a user who is further up, for example
        // at index 5, keeps their position.
        if (listState.firstVisibleItemIndex <= 1) listState.scrollToItem(0)
    }

    // The draft is cleared only when sendWhisper returns true, so a rejected send keeps the text
    // for editing. scrollToItem suspends, so it runs in the composition's coroutine scope.
    fun send() {
        if (vm.sendWhisper(draft)) {
            draft = ""
            scope.launch { listState.scrollToItem(0) }
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton({ vm.closeConversation() }) { Text("Back") }
            Text(peer, style = MaterialTheme.typography.titleMedium, color = Ob.fg,
                modifier = Modifier.weight(1f))
            // The Delete action appears only when the open character name is not blank. It shows
            // the confirmation dialog, and only the dialog's confirm button calls
            // vm.deleteConversation.
            if (name.isNotBlank()) {
                TextButton({ askDelete = true }) { Text("Delete") }
            }
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            reverseLayout = true,
        ) {
            // Reversed layout: list index 0 is the bottom.
            val out = outbox.reversed()
            // Outbox items are emitted before the thread, so in the reversed layout pending sends
            // sit below the delivered messages. The "o" and "w" key prefixes keep an outbox id
            // from clashing with a whisper wid of the same value. Tapping a failed bubble copies
            // its text back into the draft.
            items(out.size, key = { "o" + out[it].id }) { i ->
                val o = out[i]
                Bubble(
                    o.text,
                    true,
                    noteOf(o),
                    bad = o.state == Outgoing.State.Failed,
                    onClick = if (o.state == Outgoing.State.Failed) {
                        { draft = o.text }
                    } else null,
                )
            }
            val rev = thread.reversed()
            // Built once over the reversed thread, this item renderer is then called for each
            // index with the current item scope.
            val item = ConversationItemContent(rev)
            items(rev.size, key = { "w" + rev[it].wid }) { i -> item(this, i) }
        }
        // With a blank name, the notice falls back to "This character".
        if (!live) {
            Text(
                "${if (name.isBlank()) "This character" else name} is not in the game, so you cannot reply now.",
                modifier = Modifier.padding(16.dp),
                color = Ob.muted,
            )
        } else {
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Every edit replaces newlines with spaces and then cuts the text to
                // Whispers.TEXT_MAX. For example, pasting "a\nb" gives "a b", and the counter
                // below never shows more than the maximum.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it.replace('\n', ' ').take(Whispers.TEXT_MAX) },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Whisper to $peer") },
                    supportingText = { Text("${draft.length} / ${Whispers.TEXT_MAX}") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { send() }),
                    singleLine = true,
                )
                // The button is enabled only for a non-blank draft. The keyboard's Send action
                // calls the same send() without this check, so sendWhisper has the final say.
                TextButton(
                    onClick = { send() },
                    enabled = draft.isNotBlank(),
                ) { Text("Send") }
            }
        }
    }
}

/**
 * The when covers every Outgoing.State. A failed message's note embeds the text from
 * Whispers.errorText for its error.
 */
private fun noteOf(o: Outgoing): String =
    when (o.state) {
        Outgoing.State.Sending -> "Sending..."
        Outgoing.State.Sent -> "Sent"
        Outgoing.State.Failed -> "Not sent: ${Whispers.errorText(o.error)} Tap to edit."
    }

@Composable
internal fun Bubble(text: String, mine: Boolean, note: String, bad: Boolean = false, onClick: (() -> Unit)? = null) {
    // The click modifier is added only when a handler is passed, so bubbles that are not failed
    // have no click behaviour.
    Column(
        modifier = Modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }.padding(vertical = 4.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        // Bubbles are capped at 300dp wide. The user's own messages are tinted with the accent
        // colour at 22% alpha, and the peer's use the card colour.
        Box(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .background(
                    if (mine) Ob.accent.copy(alpha = 0.22f) else Ob.card,
                    RoundedCornerShape(12.dp),
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) { Text(text, color = Ob.fg) }
        Text(
            note,
            color = if (bad) Ob.bad else Ob.faint,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
        )
    }
}

/** A short age of an epoch-millisecond time: "now", "5m", "3h", "2d". */
fun relTime(ts: Long): String {
    // Minutes come from integer division, and each unit truncates. For example, 59 seconds gives
    // 0, which shows "now"; 90 minutes shows "1h"; and 2000 minutes is 2000/1440, which shows
    // "1d". A timestamp in the future gives a negative count and also shows "now".
    val minutes = (System.currentTimeMillis() - ts) / 60_000
    return when {
        minutes < 1 -> "now"
        minutes < 60 -> "${minutes}m"
        minutes < 24 * 60 -> "${minutes / 60}h"
        else -> "${minutes / (24 * 60)}d"
    }
}

/** The local "HH:mm" of an epoch-millisecond time. */
fun clock(ts: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))
