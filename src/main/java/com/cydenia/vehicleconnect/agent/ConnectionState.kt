/*
 * Lists four connection states, starting with NOT_CONFIGURED.
 */
package com.cydenia.vehicleconnect.agent

enum class ConnectionState {
    NOT_CONFIGURED,
    CONNECTING,
    ONLINE,
    OFFLINE,
}
