/*
 * Collects an email and password and hands them to the view model's login. The view model reports
 * failures through message and moves to the next screen itself. The fields are held with
 * rememberSaveable, so typed text survives a configuration change. busy from the view model
 * disables the button while a sign-in is in flight.
 */
package com.cydario.phone.ui

import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun LoginScreen(vm: MainViewModel) {
    val busy by vm.busy.collectAsState()
    val message by vm.message.collectAsState()
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Text("CydaRio", Modifier.padding(bottom = 12.dp), color = Ob.fg,
            style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(value = email, onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        OutlinedTextField(value = password, onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp), label = { Text("Password") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        // Enabled only when not busy, with a non-blank email and a non-empty password. A password
        // of spaces is accepted but an email of spaces is not, and busy keeps a second tap from
        // sending a second login.
        Button(onClick = { vm.login(email, password) }, Modifier.fillMaxWidth().padding(top = 16.dp),
            enabled = !busy && email.isNotBlank() && password.isNotEmpty()) { Text("Sign in") }
        // An empty message shows nothing; failures such as a wrong password appear here.
        if (message.isNotEmpty()) {
            Text(message, Modifier.padding(top = 12.dp), color = Ob.warn)
        }
    }
}
