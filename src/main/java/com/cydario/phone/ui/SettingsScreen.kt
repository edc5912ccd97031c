/*
 * Renders the settings screen from the view model's category set, hide flag, load-failure flag and
 * message, each collected as Compose state so the screen recomposes when the view model publishes
 * new values. Every user action (back, retry, toggles, sign out) goes to the view model, which
 * owns that state. The screen itself keeps only its scroll position. Each toggle stays disabled
 * while its value is null, so no change can be sent before the current preferences are known.
 */
package com.cydario.phone.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.cydario.phone.BuildConfig
import com.cydario.phone.model.Categories

// Per-category notification toggles plus the whisper-hide switch and Sign out.
@Composable
fun SettingsScreen(vm: MainViewModel) {
    // Nullable: null means the categories are still loading or failed to load, and every null
    // check below depends on that.
    val cats by vm.cats.collectAsState()
    // Nullable like cats; null disables the whisper-hide row.
    val hide by vm.hide.collectAsState()
    // True after a failed fetch — distinguishes "not loaded yet"
    // from an actual error instead of spinning forever.
    val failed by vm.catsFailed.collectAsState()
    val message by vm.message.collectAsState()

    // Routes the system back gesture through vm.back(), the same path as the on-screen Back
    // button.
    BackHandler { vm.back() }

    // Vertical scrolling keeps the Sign out button and version line reachable when the rows don't
    // fit on the screen.
    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { vm.back() }) { Text("‹ Back") }
            Text("Settings", color = Ob.fg,
                style = MaterialTheme.typography.titleLarge)
        }

        // Status of local alarm delivery: without a push token this phone
        // cannot receive notifications, while in-app alarms still work.
        Text("Alarms on this phone",
            Modifier.padding(top = 12.dp, bottom = 4.dp), color = Ob.muted)
        if (vm.session.fcmToken.isEmpty()) {
            Text("This phone cannot receive notifications (no Google Play services, or not set up yet). " +
                "Alarms still show in the app while it is open.",
                Modifier.padding(bottom = 6.dp), color = Ob.warn,
                style = MaterialTheme.typography.bodySmall)
        }
        // An empty message hides this line; Retry clears it first, so an old error disappears
        // while the reload runs.
        if (message.isNotEmpty()) {
            Text(message, Modifier.padding(vertical = 6.dp), color = Ob.warn)
        }
        if (cats == null) {
            // Null categories is the loading state; failure is the only case
            // needing explicit retry.
            if (failed) {
                // Surface the fetch error instead of spinning forever.
                TextButton(
                    onClick = {
                        vm.clearMessage(); vm.loadCats()
                    }
                ) { Text("Retry loading preferences") }
            } else {
                Text("Loading...", Modifier.padding(vertical = 6.dp), color = Ob.muted)
            }
        }
        // Rows come from Categories.ALL rather than from cats, so every category appears even
        // while loading; with cats null each row is unchecked, disabled and drawn faint.
        for (c in Categories.ALL) {
            // Making the whole row toggleable turns the label into part of the tap target. The
            // callback receives the negated current value: tapping a checked row calls
            // vm.setCat(c, false).
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)
                .toggleable(
                    value = cats?.contains(c) == true,
                    enabled = cats != null,
                    role = Role.Switch,
                    onValueChange = { enabled -> vm.setCat(c, enabled) }
                ),
                verticalAlignment = Alignment.CenterVertically) {
                Text(Categories.label(c), Modifier.weight(1f),
                    color = if (cats != null) Ob.fg else Ob.faint)
                // A null onCheckedChange leaves the Switch display-only, so a tap is handled once,
                // by the row, not twice.
                Switch(
                    checked = cats?.contains(c) == true,
                    onCheckedChange = null,
                    enabled = cats != null
                )
            }
        }

        // Comparing with true shows an unloaded (null) hide value as unchecked rather than failing
        // on null.
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .toggleable(
                value = hide == true,
                enabled = hide != null,
                role = Role.Switch,
                onValueChange = { enabled -> vm.setHide(enabled) }
            ),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Hide whisper text in notifications",
                    color = if (hide != null) Ob.fg else Ob.faint)
                Text("Notifications show only 'New whisper'. Open the app to read it.",
                    color = Ob.faint, style = MaterialTheme.typography.bodySmall)
            }
            Switch(
                checked = hide == true,
                onCheckedChange = null,
                enabled = hide != null
            )
        }

        Text("Loud alarms (GM, hit, death, disconnect) use the \"CydaRio alarms\" channel; change its sound in Android's notification settings.",
            Modifier.padding(top = 8.dp), color = Ob.faint,
            style = MaterialTheme.typography.bodySmall)

        // Sign out is always enabled, even while preferences are still loading or have failed.
        Button(onClick = { vm.signOut() },
            Modifier.fillMaxWidth().padding(top = 24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Ob.bad)
        ) { Text("Sign out") }

        // Shows the build's version name so the installed build can be identified.
        Text("CydaRio Phone ${BuildConfig.VERSION_NAME}", Modifier.padding(top = 16.dp), color = Ob.faint)
    }
}
