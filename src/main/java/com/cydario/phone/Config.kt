package com.cydario.phone

object Config {
    /**
     * Both values point at the same host, so change them together.
     */
    const val SITE = "https://app-host.example"
    const val RELAY = "wss://app-host.example/api/relay/connect"
}
