/*
 * Shows one opened character on three tabs: Status with its live values and bot controls, Alarms
 * with its alarm history, and Whispers. The view model owns which character is open (openKey),
 * which tab is chosen (charTab) and the status line (message). The tabs only read room state and
 * send actions back. A character that leaves the game keeps this screen open, and the Status tab
 * says it is not in the game.
 */
package com.cydario.phone.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cydario.phone.model.Categories
import com.cydario.phone.model.Control
import com.cydario.phone.model.Reducer
import com.cydario.phone.model.RoomState

@Composable
fun CharacterScreen(vm: MainViewModel) {
    val room by vm.room.collectAsState()
    val message by vm.message.collectAsState()

    // vm.back() first closes an open conversation, then returns Home.
    BackHandler { vm.back() }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { vm.back() }) { Text("‹ Back") }
            // The header prefers the view model's name for the open character, falls back to the
            // live status title, and shows an empty string when the character is gone.
            Text(vm.openCharName(room).ifBlank { room.chars[vm.openKey]?.title ?: "" },
                color = Ob.fg, style = MaterialTheme.typography.titleLarge,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (message.isNotEmpty()) {
            Text(message, Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = Ob.warn)
        }
        // Tab indices 0, 1 and 2 follow the order of these labels and the branches of the when
        // below. Any index past 1 shows Whispers.
        TabRow(selectedTabIndex = vm.charTab) {
            listOf("Status", "Alarms", "Whispers").forEachIndexed { i, t ->
                Tab(selected = vm.charTab == i, onClick = { vm.selectTab(i) }, text = { Text(t) })
            }
        }
        // weight(1f) gives the tab content the height left under the header and tabs, and the
        // scrolling columns inside need that bounded height.
        Column(Modifier.weight(1f).fillMaxWidth()) {
            when (vm.charTab) {
                0 -> StatusTab(vm, room)
                1 -> AlarmsTab(vm, room)
                else -> WhispersTab(vm, room)
            }
        }
    }
}

@Composable
private fun StatusTab(vm: MainViewModel, room: RoomState) {
    val c = room.chars[vm.openKey]
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        // c is null when the open key is no longer in room.chars, for example after the game has
        // closed.
        if (c == null) {
            Text("This character is not in the game now.", color = Ob.muted)
        } else {
            Line("Level", "${c.level}")
            Line("Map", "${c.map} · ch ${c.channel}")
            Line("HP · SP", "${c.hp}/${c.hpMax} · ${c.sp}/${c.spMax}")
            if (c.dead) Text("dead", Modifier.padding(vertical = 3.dp), color = Ob.bad)
            for (b in c.bots) {
                Line(b.name, if (b.running) "running" else "stopped", if (b.running) Ob.good else Ob.faint)
            }
            Line("Anti-ban", if (c.antiban.on) "on" else "off")
            if (c.antiban.threat.isNotBlank()) Line("Threat", c.antiban.threat)
            if (c.antiban.held) {
                Text("held: ${c.antiban.holdWhy}", Modifier.padding(vertical = 3.dp), color = Ob.warn)
            }
            // One full-width button per op, in Control.OPS order, each sending that op for the
            // open character only.
            for (op in Control.OPS) {
                Button({ vm.control(vm.openKey, op) }, Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Text(Control.label(op))
                }
            }
        }
    }
}

@Composable
private fun AlarmsTab(vm: MainViewModel, room: RoomState) {
    // An empty list shows the "No alarms." line, and the loop below then draws nothing.
    val alarms = Reducer.alarmsOf(room, vm.openKey)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        if (alarms.isEmpty()) Text("No alarms.", color = Ob.muted)
        for (a in alarms) {
            Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An unknown category code shows as the raw code, through the fallback in
                    // Categories.label.
                    Text(Categories.label(a.cat), Modifier.weight(1f), color = Ob.accent,
                        fontWeight = FontWeight.SemiBold)
                    Text("${clock(a.ts)} · ${relTime(a.ts)}", color = Ob.faint,
                        style = MaterialTheme.typography.bodySmall)
                }
                Text(a.text, color = Ob.fg)
                // The sender line appears only for alarms that carry one.
                if (a.from.isNotBlank()) {
                    Text("from ${a.from}", color = Ob.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * The label takes the spare width, so every value lines up at the right edge.
 */
@Composable
private fun Line(label: String, value: String, color: Color = Ob.fg) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, Modifier.weight(1f), color = Ob.muted)
        Text(value, color = color)
    }
}
