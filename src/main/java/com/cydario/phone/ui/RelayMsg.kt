package com.cydario.phone.ui

import com.cydario.phone.net.Msg

// Relay callbacks
internal fun MainViewModel.relayMsg(): (Msg) -> Unit = { onMsg(it) }
