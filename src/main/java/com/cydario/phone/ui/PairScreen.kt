/*
 * Takes a pairing code from the user and hands it to the view model's pair. On success the view
 * model changes screen, and a wrong code is reported through message. Back, from the button or
 * from the system, goes through vm.back(), which leads to sign-in. The code is kept with
 * rememberSaveable, so it survives a configuration change.
 */
package com.cydario.phone.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
fun PairScreen(vm: MainViewModel) {
    val busy by vm.busy.collectAsState()
    val message by vm.message.collectAsState()
    var code by rememberSaveable { mutableStateOf("") }

    BackHandler { vm.back() }

    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { vm.back() }) { Text("‹ Back") }
            Text("Pair this phone", color = Ob.fg, style = MaterialTheme.typography.titleLarge)
        }
        Text("On your PC, press the Phone button in the CydaRio launcher to make a code, then enter it here.",
            Modifier.padding(vertical = 12.dp), color = Ob.muted)
        // The number keyboard is only a hint. The field accepts any text, so a pasted code with
        // other characters reaches pair unchanged.
        OutlinedTextField(value = code, onValueChange = { code = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Code") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        // A blank code keeps the button disabled, and so does a request that is still in flight.
        Button(onClick = { vm.pair(code) }, Modifier.fillMaxWidth().padding(top = 16.dp),
            enabled = !busy && code.isNotBlank()) { Text("Pair") }
        if (message.isNotEmpty()) {
            Text(message, Modifier.padding(top = 12.dp), color = Ob.warn)
        }
    }
}
