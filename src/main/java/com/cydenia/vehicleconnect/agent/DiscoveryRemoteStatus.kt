/*
 * Pairs two optional timestamps, for inventory and recording; either may be null.
 */
package com.cydenia.vehicleconnect.agent

import java.time.Instant

data class DiscoveryRemoteStatus(val inventory: Instant?, val recording: Instant?)
