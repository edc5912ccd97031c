package com.cydario.phone

object Config {
    /**
     * Both values point at the same host, so change them together. The system properties
     * cydario.site and cydario.relay point a run at another host.
     */
    val SITE: String get() = System.getProperty("cydario.site") ?: "https://app-host.example"
    val RELAY: String get() = System.getProperty("cydario.relay") ?: "wss://app-host.example/api/relay/connect"
}
