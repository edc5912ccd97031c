/*
 * Lists every known PC and its characters from the room state, together with the connection state,
 * any message from the view model and an update link. Each PC shows its characters through
 * Reducer.charsOf, with a per-character unread count, and offers batch controls while it is
 * online. Tapping a character row asks the view model to open it, and the screen switch itself
 * happens there.
 */
package com.cydario.phone.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cydario.phone.model.CharStatus
import com.cydario.phone.model.Control
import com.cydario.phone.model.Reducer

@Composable
fun HomeScreen(vm: MainViewModel) {
    val room by vm.room.collectAsState()
    val message by vm.message.collectAsState()
    val update by vm.update.collectAsState()
    val context = LocalContext.current

    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("CydaRio", Modifier.weight(1f), color = Ob.fg,
                style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = { vm.openSettings() }) { Text("Settings") }
        }
        Text(if (room.connected) "Connected" else "Connecting...",
            color = if (room.connected) Ob.good else Ob.muted)
        if (message.isNotEmpty()) {
            Text(message, Modifier.padding(vertical = 6.dp), color = Ob.warn)
        }
        // update holds the download link when a newer build is offered and is null otherwise.
        // Tapping hands the link to whatever app handles ACTION_VIEW.
        update?.let { link ->
            Text("Update available", Modifier.padding(vertical = 6.dp).clickable {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            }, color = Ob.accent)
        }

        // Sorted by name, so the list order does not follow map order. An empty list shows the
        // launcher hint instead.
        val pcs = room.pcs.values.sortedBy { it.name }
        if (pcs.isEmpty()) {
            Text("No PC yet. Start the CydaRio launcher on your PC.",
                Modifier.padding(top = 16.dp), color = Ob.muted)
        }
        for (pc in pcs) {
            val chars = Reducer.charsOf(room, pc.pcId)
            // A PC with a blank name falls back to its id.
            Text(pc.name.ifBlank { pc.pcId }, Modifier.padding(top = 16.dp), color = Ob.fg,
                style = MaterialTheme.typography.titleMedium)
            Text(if (pc.online) "online" else "last seen ${relTime(pc.lastSeen)}",
                color = if (pc.online) Ob.good else Ob.faint,
                style = MaterialTheme.typography.bodySmall)
            for (c in chars) {
                // A character with no unread entry counts as 0, which CharRow hides.
                CharRow(c, room.unread[c.key] ?: 0) { vm.openCharacter(c.key) }
            }
            // Start all and Stop all appear only for an online PC that has characters. Each one
            // sends its op for the whole PC through controlAll.
            if (pc.online && chars.isNotEmpty()) {
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { vm.controlAll(pc.pcId, Control.START) }) { Text("Start all") }
                    OutlinedButton(onClick = { vm.controlAll(pc.pcId, Control.STOP) }) { Text("Stop all") }
                }
            }
        }
    }
}

@Composable
private fun CharRow(c: CharStatus, unread: Int, onClick: () -> Unit) {
    // Modifier order matters here. The outer vertical padding stays outside the card as spacing.
    // clip comes before background and clickable, so both take the rounded shape. The inner 12dp
    // padding sits inside the clickable area.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp))
        .background(Ob.card).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(c.title, color = Ob.fg, fontWeight = FontWeight.SemiBold)
            Text("Lv ${c.level} · ${c.map}", color = Ob.muted,
                style = MaterialTheme.typography.bodySmall)
            Text("HP ${c.hp}/${c.hpMax} · SP ${c.sp}/${c.spMax}", color = Ob.muted,
                style = MaterialTheme.typography.bodySmall)
            if (c.dead) Text("dead", color = Ob.bad)
            // Only running bots are named, joined as "a, b". With none running, the line is left
            // out.
            val running = c.bots.filter { it.running }.map { it.name }
            if (running.isNotEmpty()) {
                Text(running.joinToString(", "), color = Ob.good,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
        // Shows "1 new" for one unread alarm; zero shows nothing.
        if (unread > 0) Text("$unread new", color = Ob.accent)
    }
}
